/*
 * Fetches a BriefInfo summary for a tracker and a user list over a date and time range, then
 * passes it to a GetBriefTaskComplete listener. The constructor only stores the query values.
 * doInBackground builds the GetBriefInfo path under the configured ApiArea, sends it with the
 * bearer token through WebClient and parses the reply with a plain Gson. onPostExecute then hands
 * the object, or null after any failure, to the listener on the UI thread.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.Gson;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.BriefInfo;

public class GetBriefInfoTask extends AsyncTask<String, Integer, Object> {

	private TrackProApplication _app;
	private GetBriefTaskComplete _listener;
    private String _uin;
    private String _userList;
    private String _fromDate;
    private String _fromTime;
    private String _toDate;
    private String _toTime;
	private String _url;
	private String _token;

	public GetBriefInfoTask(TrackProApplication application, 
			String url, 
			String uin, 
			String userList,
			String fromDate,
			String fromTime, 
			String toDate,
			String toTime,
			String token,
			GetBriefTaskComplete listener) {
	
		this._listener = listener;
		this._app = application;
		this._url = url;
		this._token = token;
		this._uin = uin;
		this._userList = userList;
		this._fromDate = fromDate;
		this._toDate = toDate;
		this._fromTime = fromTime;
        this._toTime = toTime;

	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Object result) {
		if (_listener != null) {
			_listener.onGetBriefTaskCompleted(result);
		}
	}

	@Override
	protected Object doInBackground(String... arg0) {
		// Stays null when the request or parsing throws, so the listener receives null instead of
		// an exception.
		BriefInfo result = null;
		try {
			WebClient client = new WebClient(_url);
			String json = client.get(String
					.format("/%1s/home/GetBriefInfo?uin=%2s&userList=%3s&fromDate=%4s&fromTime=%5s&toDate=%6s&toTime=" + _toTime,
							_app.Settings.ApiArea, _uin, _userList, _fromDate, _fromTime, _toDate), _token);
			
			result = new Gson().fromJson(json.toString(),BriefInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
