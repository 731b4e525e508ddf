/*
 * Loads the alarm list for one device, by uin, from the server's GetAlarmsByUin endpoint and
 * passes it to the listener as a List of Warning. The server address and token come from the
 * caller, while ApiArea is read from the application when the request runs. Gson parses the JSON
 * array with CammelCaseFieldNamingStrategy and the yyyy-MM-dd'T'HH:mm:ss date pattern.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.Warning;

public class GetAlarmsByUinTask extends AsyncTask<String, Integer, Object> {
    private TrackProApplication _app;
    private AsyncTaskComplete _listener;
    private String _url;
    private String _token;
    private String _uin;

    public GetAlarmsByUinTask(TrackProApplication app, AsyncTaskComplete listener, String uin, String url, String token) {
        _app = app;
        _listener = listener;
        _url = url;
        _token = token;
        _uin = uin;
    }

    @Override
    protected Object doInBackground(String... urls) {

        List<Warning> warnings = null;
        try {
            WebClient webClient = new WebClient(_url);
            String data = webClient.get(String.format("/%s/home/GetAlarmsByUin?uin=%s", _app.Settings.ApiArea, _uin), _token);
            Type type = new TypeToken<List<Warning>>() {
            }.getType();
            warnings = new GsonBuilder()
                    .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()
                    .fromJson(data.toString(), type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null reaches the listener when the request or the parsing throws, or when the body is
        // the JSON literal null.
        return warnings;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_listener != null) {
            _listener.onTaskCompleted(result);
        }
    }
}
