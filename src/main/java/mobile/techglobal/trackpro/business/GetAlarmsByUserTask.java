/*
 * Loads the alarm list for the user who owns a device from the server's GetAlarmsByUser endpoint
 * and passes it to the listener as a List of Warning. The username is resolved in the constructor
 * from the application's product data, and the uin itself is not sent. The server address and
 * token come from the caller. Gson parses the reply with CammelCaseFieldNamingStrategy and
 * yyyy-MM-dd'T'HH:mm:ss dates.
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

public class GetAlarmsByUserTask extends AsyncTask<String, Integer, Object> {
    private TrackProApplication _app;
    private AsyncTaskComplete _listener;
    private String _url;
    private String _token;
    private String _uin;
    private String _username;

    public GetAlarmsByUserTask(TrackProApplication app, AsyncTaskComplete listener, String uin, String url, String token) {
        _app = app;
        _listener = listener;
        _url = url;
        _token = token;
        // A non-empty uin must be a key of DataItems, or the lookup below throws
        // NullPointerException on the caller's thread. An empty uin with no products gives an
        // empty username.
        _uin = uin;
        // Without a device, fall back to the owner of the first product
        if ("".equals(uin))
            _username = app.Products.size() > 0 ? _app.Products.get(0).gp_belong : "";
        else
            _username = _app.DataItems.get(_uin).Product.gp_belong;
    }

    @Override
    protected Object doInBackground(String... urls) {

        List<Warning> warnings = null;
        try {
            WebClient webClient = new WebClient(_url);
            String data = webClient.get(String.format("/%s/home/GetAlarmsByUser?username=%s", _app.Settings.ApiArea, _username), _token);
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

        // Null when the request or the parsing throws.
        return warnings;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_listener != null) {
            _listener.onTaskCompleted(result);
        }
    }
}
