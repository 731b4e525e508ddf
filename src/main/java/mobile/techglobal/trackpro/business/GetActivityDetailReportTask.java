/*
 * Fetches one device's activity detail report for a user over a date and time range and passes the
 * parsed ActivityDetailReport to the listener. Server address and token are copied from the
 * application in the constructor, while ApiArea is read when the request runs. Gson parses the
 * JSON reply with CammelCaseFieldNamingStrategy and yyyy-MM-dd'T'HH:mm:ss dates. Any failure,
 * including a parse error, yields null.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ActivityDetailReport;

public class GetActivityDetailReportTask extends AsyncTask<String, Integer, Object>{
    private TrackProApplication _app;
    private String _uin;
    private String _user;
    private String _url;
    private AsyncTaskComplete _listener;
    private String _token;
    private String _fromDate;
    private String _fromTime;
    private String _toDate;
    private String _toTime;

    public GetActivityDetailReportTask(TrackProApplication app, String uin, String user, String fromDate,
                                       String fromTime, String toDate, String toTime,
                                       AsyncTaskComplete listener){
        _listener = listener;
        _app = app;
        _url = _app.Settings.ServerAddress;
        _token = _app.AccessToken;
        _uin = uin;
        _user = user;
        _fromDate = fromDate;
        _toDate = toDate;
        _fromTime = fromTime;
        _toTime = toTime;
    }

    @Override
    protected void onPreExecute(){

    }

    @Override
    protected void onPostExecute(Object result) {
        if(_listener != null){
            _listener.onTaskCompleted(result);
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        ActivityDetailReport activityDetailReport = null;
        try{
            WebClient client = new WebClient(_url);
            // Numbers after % are widths, not positions, so short values are left-padded with
            // spaces. For example, uin "7" becomes " 7" under %2s. toTime is joined into the
            // pattern itself, so a % inside it would be read as a format specifier.
            String path = String.format("/%1s/home/GetActivityDetailReport?uin=%2s&user=%3s&fromDate=%4s&fromTime=%5s" +
                            "&toDate=%6s&toTime=" + _toTime, _app.Settings.ApiArea, _uin, _user,
                    _fromDate, _fromTime, _toDate);
            Log.i("path", path + "");
            String result = client.get(path, _token);
            Type type = new TypeToken<ActivityDetailReport>() {}.getType();
            activityDetailReport = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()
                    .fromJson(result.toString(), type);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return activityDetailReport;
    }
}
