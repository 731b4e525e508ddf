/*
 * Asks the server, through a GET to DeleteFenceSetting, to delete a user's fence setting in the
 * background. The server address is captured at construction, while the token and ApiArea are read
 * from the application when the request runs. The response, or null on failure, stays the task's
 * own result; no listener is told of it.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;

public class DeleteAlarmAreaTask extends AsyncTask<String, Integer, Object> {
    private TrackProApplication _app;
    private String _fenceId;
    private String _url;
    private String _username;

    public DeleteAlarmAreaTask(TrackProApplication app, String token, String username, String fenceId) {
        _app = app;
        _url = app.Settings.ServerAddress;
        _fenceId = fenceId;
        _username = username;
    }

    @Override
    protected Object doInBackground(String... urls) {

        Object result = null;
        try {
            WebClient client = new WebClient(_url);
            String path = String.format("/%s/home/DeleteFenceSetting?username=%s&fenceId=%s", _app.Settings.ApiArea, _username, _fenceId);
            result = client.get(path, _app.AccessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
