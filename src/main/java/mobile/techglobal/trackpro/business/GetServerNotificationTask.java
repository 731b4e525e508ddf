/*
 * Fetches the server notification for a named user from GetServerNotificationByUser and passes it
 * to an AsyncTaskComplete listener. The server address is taken from Settings at construction, but
 * the access token is read from the application only when doInBackground runs. The raw reply is
 * parsed with camel-case field naming and the yyyy-MM-dd'T'HH:mm:ss date layout. onPostExecute,
 * typed to ServerNotification, delivers the result or null on the UI thread.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ServerNotification;

/**
 * Loads the server notification of a user asynchronously.
 *
 * @see AsyncTask
 */
public class GetServerNotificationTask extends AsyncTask<String, Integer, ServerNotification> {

    private AsyncTaskComplete _listener;

    private TrackProApplication _app;

    private String _url;
    private String _username;

    public GetServerNotificationTask(TrackProApplication application,
                                     AsyncTaskComplete listener, String username) {

        this._app = application;
        this._listener = listener;
        this._url = application.Settings.ServerAddress;
        this._username = username;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected ServerNotification doInBackground(String... args) {

        ServerNotification notification = null;
        try {
            WebClient client = new WebClient(_url);
            String result = client.get(String.format("/%1s/home/GetServerNotificationByUser?userName=%2s",
                    _app.Settings.ApiArea,
                    _username), _app.AccessToken);
            // Writes the raw JSON to the debug log under the tag "result" before parsing, so the
            // reply can be inspected even when parsing then fails.
            Log.d("result", result);
            Type notificationType = new TypeToken<ServerNotification>() {
            }.getType();
            notification = new GsonBuilder()
                    .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()
                    .fromJson(result.toString(), notificationType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

    @Override
    protected void onPostExecute(ServerNotification result) {
        if(_listener != null)
            _listener.onTaskCompleted(result);
    }
}
