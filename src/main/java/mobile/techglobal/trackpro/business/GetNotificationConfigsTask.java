/*
 * Loads a user's NotificationConfig from the notificationconfig GetNotificationConfig endpoint and
 * passes it to an AsyncTaskComplete listener. The server address is copied from Settings when the
 * task is built. The access token, however, is read from the application only when doInBackground
 * runs, so a token replaced in between is the one that gets sent. The reply is parsed with
 * camel-case field naming and the yyyy-MM-dd'T'HH:mm:ss date layout. onPostExecute then delivers
 * the config, or null after any failure, on the UI thread.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.NotificationConfig;

/**
 * Loads the notification config of a user asynchronously.
 *
 * @see AsyncTask
 */
public class GetNotificationConfigsTask extends AsyncTask<String, Integer, Object> {

    private AsyncTaskComplete _listener;


    private TrackProApplication _app;

    private String _url;
    private String _username;

    public GetNotificationConfigsTask(TrackProApplication application,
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
    protected Object doInBackground(String... args) {

        NotificationConfig config = null;
        try {
            WebClient client = new WebClient(_url);
            String json = client.get(String.format("/%s/notificationconfig/GetNotificationConfig?username=%s",
                    _app.Settings.ApiArea, _username), _app.AccessToken);
            // Despite the name listType, this token describes a single NotificationConfig object,
            // not a list.
            Type listType = new TypeToken<NotificationConfig>() {
            }.getType();
            config = new GsonBuilder()
                    .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()
                    .fromJson(json.toString(), listType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_listener != null) {
            _listener.onTaskCompleted(result);
        }
    }
}
