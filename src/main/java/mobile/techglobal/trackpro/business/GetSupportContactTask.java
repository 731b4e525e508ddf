/*
 * Fetches the server's support-contact page as HTML on a background thread, sending the stored
 * access token as a bearer header. The parsed Jsoup document, or null on failure, is then handed
 * to the optional listener on the UI thread.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import mobile.techglobal.trackpro.TrackProApplication;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class GetSupportContactTask extends AsyncTask<String, Integer, Object> {

    private TrackProApplication  _app;
    private String _url;
    private String _token;
    private AsyncTaskComplete _listener;

    public GetSupportContactTask(
            TrackProApplication application,
            AsyncTaskComplete listener) {
        this._app = application;
        this._url = application.Settings.ServerAddress;
        if(!_url.startsWith("http://") && !_url.startsWith("https://"))
            this._url = "http://" + this._url;
        this._token = application.AccessToken;
        this._listener = listener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(String... params) {
        Document document = null;
        try {
            String path = String.format("%1s/%2s/home/SupportContact", _url, _app.Settings.ApiArea);
            document = Jsoup.connect(path)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Authorization", "Bearer " + _token)
                    .get();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Any network or parse error leaves this null, so listeners must handle a null result.
        return document;
    }

    @Override
    protected void onPostExecute(Object response) {
        if (_listener != null) {
            _listener.onTaskCompleted(response);
        }
    }

}
