/*
 * Sends a user id and new password to the server's ChangePassword endpoint in the background and
 * hands the listener a Boolean. The password is URL-encoded as UTF-8 before it goes into the form
 * body. The token is read from the application when the task is built.
 */
package mobile.techglobal.trackpro.business;

import java.net.URLEncoder;
import android.os.AsyncTask;
import android.util.Log;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;

public class ChangePasswordTask extends AsyncTask<String, Integer, Object> {
    private AsyncTaskComplete _listener;
    private TrackProApplication _app;
    private long _userId;
    private String _newPassword;
    private String _token = "";

    public ChangePasswordTask(TrackProApplication app, long userId, String newPassword, AsyncTaskComplete listener) {
        _app = app;
        _listener = listener;
        _userId = userId;
        _newPassword = newPassword;
        _token = app.AccessToken;

    }

    @Override
    protected Object doInBackground(String... urls) {

        Boolean result = false;
        String rs = null;
        try {
            // The digits in %1s and %2s are minimum widths, so a one-character encoded password is
            // sent with a leading space.
            String data = String.format("userId=%1s&newPassword=%2s", _userId, URLEncoder.encode(_newPassword, "UTF-8"));
            WebClient wCLient = new WebClient(_app.Settings.ServerAddress);
            rs = wCLient.post(String.format("/%1s/home/ChangePassword", _app.Settings.ApiArea), data, _token);
            Log.v("result", rs);
            // Only a body reading true, in any letter case, gives true; any exception leaves the
            // result false.
            result = Boolean.valueOf(rs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_listener != null) {
            _listener.onTaskCompleted(result);
        }
    }

}
