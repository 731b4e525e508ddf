/*
 * Posts the uins value to the server's ActivateByUins endpoint in the background, using the access
 * token the application held when the task was built. The response text is only logged. On
 * completion the application is reinitialized when a listener was given; the listener itself is
 * not called.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;
import android.util.Log;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;

public class ActivateDeviceTask extends AsyncTask<String, Integer, Object> {
    private AsyncTaskComplete _listener;
    private TrackProApplication _app;
    private String _uins;
    private String _token = "";

    public ActivateDeviceTask(TrackProApplication app, String uins, AsyncTaskComplete listener) {
        _app = app;
        _listener = listener;
        _uins = uins;
        _token = app.AccessToken;

    }

    @Override
    protected Object doInBackground(String... urls) {

        String rs = null;
        try {
            // The 1 in %1s is a minimum width, so an empty uins is sent as a single space.
            String data = String.format("uins=%1s", _uins);
            WebClient wCLient = new WebClient(_app.Settings.ServerAddress);
            rs = wCLient.post(String.format("/%1s/home/ActivateByUins", _app.Settings.ApiArea), data, _token);
            Log.v("IsSuccess", rs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_listener != null) {
            _app.ReInitialize();
        }
    }

}
