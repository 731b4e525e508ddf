/*
 * Fetches the advertisement for a user from the server's GetAdvertiseByUser endpoint and passes
 * the parsed Advertise, or null, to the listener. The token is copied from the application when
 * the task is built; the server address and ApiArea are read at request time. The raw body is
 * logged at debug level before Gson parses it with CammelCaseFieldNamingStrategy and the
 * yyyy-MM-dd'T'HH:mm:ss date pattern.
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
import mobile.techglobal.trackpro.models.Advertise;

public class GetAdvertiseTask extends AsyncTask<String, Integer, Object> {
    private TrackProApplication _app;
    private AsyncTaskComplete _listener;
    private String _url;
    private String _token;
    private String _uin;
    private String _username;

    public GetAdvertiseTask(TrackProApplication app, AsyncTaskComplete listener, final String username) {
        _app = app;
        _listener = listener;
        _token = app.AccessToken;
        _username = username;
    }

    @Override
    protected Object doInBackground(String... urls) {

        Advertise detail = null;
        try {
            WebClient wCLient = new WebClient(_app.Settings.ServerAddress);
            // %1s takes ApiArea and the plain %s takes the next argument, the username, so the
            // mixed styles still fill in order.
            String data = wCLient.get(String.format("/%1s/home/GetAdvertiseByUser?userName=%s", _app.Settings.ApiArea, _username), _token);
            Log.d("GetAdvertiseTask", data);
            Type type = new TypeToken<Advertise>() {
            }.getType();
            detail = new GsonBuilder()
                    .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()
                    .fromJson(data.toString(), type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the request or the parsing throws.
        return detail;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_listener != null) {
            _listener.onTaskCompleted(result);
        }
    }
}
