/*
 * Loads one page of history messages for a tracker and a user list over a date and time range. The
 * constructor stores the query values and the page number. doInBackground builds the
 * GetHistoryMessages path under ApiArea, logs it, fetches it with the bearer token and parses a
 * HistoryPage. onPostExecute passes that page, or null after any failure, to the AsyncTaskComplete
 * listener on the UI thread.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.GsonBuilder;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.HistoryPage;

public class GetHistoryTask extends AsyncTask<String, Integer, Object> {

    private TrackProApplication _app;
    private AsyncTaskComplete _listener;
    private String _uin;
    private String _userList;
    private String _fromDate;
    private String _fromTime;
    private String _toDate;
    private String _toTime;
    private String _url;
    private String _token;
    /**
     * Sent as the page query parameter. Each further page needs a new task, because an AsyncTask
     * instance can be executed only once.
     */
    private int _page;

    public GetHistoryTask(TrackProApplication application,
                          String url,
                          String uin,
                          String userList,
                          String fromDate,
                          String fromTime,
                          String toDate,
                          String toTime,
                          String token,
                          int page,
                          AsyncTaskComplete listener) {

        this._app = application;
        this._url = url;
        this._token = token;
        this._uin = uin;
        this._userList = userList;
        this._fromDate = fromDate;
        this._toDate = toDate;
        this._fromTime = fromTime;
        this._toTime = toTime;
        this._page = page;
        this._listener = listener;

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Object result) {
        if (_listener != null) {
            _listener.onTaskCompleted(result);
        }
    }

    @Override
    protected Object doInBackground(String... arg0) {
        HistoryPage historyPage = null;
        try {
            WebClient client = new WebClient(_url);
            // _toTime is joined into the format string itself, so the seven arguments fill ApiArea
            // through toDate and then the page. For page 3 the path ends in "&page=3".
            String path = String
                    .format("/%1s/home/GetHistoryMessages?uin=%2s&userList=%3s&fromDate=%4s&fromTime=%5s&toDate=%6s&toTime=" + _toTime
                                    + "&page=%7s",
                            _app.Settings.ApiArea, _uin, _userList, _fromDate, _fromTime, _toDate, _page);
            Log.v("PATH", path);
            String json = client.get(path, _token);
            // Gson maps fields through the camel-case naming strategy and accepts dates only in
            // the yyyy-MM-dd'T'HH:mm:ss layout. A date string in any other layout makes fromJson
            // throw, which leaves historyPage null.
            historyPage = new GsonBuilder()
                    .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()
                    .fromJson(json.toString(), HistoryPage.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return historyPage;
    }
}
