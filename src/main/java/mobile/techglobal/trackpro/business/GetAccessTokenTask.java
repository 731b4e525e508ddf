/*
 * Requests an access token by posting a password-grant form to the server's token path, with the
 * url passed in rather than read from application state. The value returned by
 * CommonHelper.toMD5String is sent in place of the password. An empty bearer token is passed.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.WebClient;

public class GetAccessTokenTask extends AsyncTask<String, Integer, Object> {
    private AsyncTaskComplete _listener;
    private String _url;
    private String _username;
    private String _password;

    public GetAccessTokenTask(String url, String username, String password, AsyncTaskComplete listener) {
        _listener = listener;
        _url = url;
        _username = username;
        _password = password;
    }

    @Override
    protected Object doInBackground(String... urls) {
        String result = "";
        try {
            String encodedPassword = CommonHelper.toMD5String(_password);
            // %1s and %2s are minimum widths, so an empty username is sent as a single space.
            String data = String.format("grant_type=password&username=%1s&password=%2s", _username, encodedPassword);
            WebClient wCLient = new WebClient(_url);
            // On any exception the listener receives the initial empty string.
            result = wCLient.post("token", data, "");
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
