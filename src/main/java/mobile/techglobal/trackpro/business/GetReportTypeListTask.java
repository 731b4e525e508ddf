/*
 * Fetches the available report types from the Report GetReportList endpoint under ApiArea, using
 * the server address and access token captured at construction. The JSON array is read into
 * ReportType objects through a TypeToken, with camel-case field naming and the
 * yyyy-MM-dd'T'HH:mm:ss date layout. onPostExecute passes the list, or null when the request or
 * parsing threw, to the AsyncTaskComplete listener on the UI thread.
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
import mobile.techglobal.trackpro.models.ReportType;

public class GetReportTypeListTask extends AsyncTask<String, Integer, Object> {

    private AsyncTaskComplete _listener;
    private TrackProApplication _app;
    private String _url;
    private String _token;

    public GetReportTypeListTask(TrackProApplication application, AsyncTaskComplete listener) {

        this._app = application;
        this._listener = listener;
        this._url = application.Settings.ServerAddress;
        this._token = _app.AccessToken;
    }

    @Override
    protected Object doInBackground(String... args) {
        List<ReportType> reportTypes = null;
        try {
            WebClient client = new WebClient(_url);
            String result = client.get(String.format("/%s/Report/GetReportList", _app.Settings.ApiArea), _token);
            Type listType = new TypeToken<List<ReportType>>() {
            }.getType();

            // An empty reply makes Gson return null, so the listener can receive null even when no
            // exception was thrown.
            reportTypes = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).
                    setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(result, listType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportTypes;
    }

    @Override
    protected void onPostExecute(Object result) {
        if(_listener!=null)
            _listener.onTaskCompleted(result);
    }
}
