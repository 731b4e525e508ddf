/*
 * Loads a ReportDetail for one tracker and time range from a report endpoint whose path the caller
 * supplies. The constructor captures the server address, the access token and the Settings
 * username. doInBackground appends user, uin and the from/to date and time values to that path as
 * query parameters, fetches it with the bearer token, and parses the reply with camel-case field
 * naming and the yyyy-MM-dd'T'HH:mm:ss date layout. onPostExecute hands the detail, or null after
 * any failure, to the listener on the UI thread.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ReportDetail;
import mobile.techglobal.trackpro.models.Warning;

public class GetReportDetailTask extends AsyncTask<String, Integer, Object> {

    private AsyncTaskComplete _listener;

    private TrackProApplication _app;

    private String _url;

    /**
     * Used as given, with no ApiArea prefix added, so the caller must pass the complete path that
     * follows the server address.
     */
    private String _path;
    private String _token;
    private String _user;

    private String _uin;
    private String _fromDate;
    private String _toDate;
    private String _fromTime;
    private String _toTime;


    public GetReportDetailTask(TrackProApplication application,
                               AsyncTaskComplete listener, String path,
                               String uin, String fromDate, String fromTime, String toDate, String toTime) {

        this._app = application;
        this._listener = listener;
        this._url = application.Settings.ServerAddress;

        this._path = path;
        this._token = _app.AccessToken;
        this._user = _app.Settings.Username;

        this._uin = uin;
        this._fromDate = fromDate;
        this._fromTime = fromTime;
        this._toDate = toDate;
        this._toTime = toTime;
    }

    @Override
    protected Object doInBackground(String... args) {
        ReportDetail detail = null;
        try {
            WebClient client = new WebClient(_url);

            // For path "/r" and uin "7" the request starts "/r?user=", followed by the username
            // and then "&uin=7&fromDate=".
            String json = client.get(String.format("%s?user=%s&uin=%s&fromDate=%s&fromTime=%s&toDate=%s&toTime=%s", _path, _user, _uin, _fromDate, _fromTime, _toDate, _toTime), _token);

            new TypeToken<List<Warning>>() {
            }.getType();

            detail = new GsonBuilder()
                    .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()
                    .fromJson(json.toString(), ReportDetail.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return detail;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_listener != null) {
            _listener.onTaskCompleted(result);
        }
    }
}
