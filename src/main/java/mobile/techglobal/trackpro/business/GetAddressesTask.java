/*
 * Fetches a string-to-string map of device addresses for a user from the server's
 * GetDeviceAddresses endpoint and hands it to the listener. The token is taken from the
 * application at construction, while the server address and ApiArea are read when the request
 * runs. Gson parses the JSON object into a HashMap. Any exception, such as a failed request or a
 * body that is not a JSON object, gives the listener null.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;

public class GetAddressesTask extends AsyncTask<String, Integer, HashMap<String, String>> {
    private TrackProApplication _app;
    private AsyncTaskComplete _listener;
    private String _url;
    private String _token;
    private String _uin;
    private String _username;

    public GetAddressesTask(TrackProApplication app, AsyncTaskComplete listener, final String username) {
        _app = app;
        _listener = listener;
        _token = app.AccessToken;
        _username = username;
    }

    @Override
    protected HashMap<String, String> doInBackground(String... urls) {

        HashMap<String, String> location = null;
        try {
            WebClient web = new WebClient(_app.Settings.ServerAddress);
            // This %s has no width, so an empty username gives an empty query parameter.
            String data = web.get(String.format("/%s/home/GetDeviceAddresses?username=%s", _app.Settings.ApiArea, _username), _token);
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            location = new GsonBuilder()
                    .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()
                    .fromJson(data.toString(), type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        if (_listener != null) {
            _listener.onTaskCompleted(result);
        }
    }
}
