/*
 * Turns a tracker's status into display text without any network call. doInBackground looks up the
 * uin's DataItemViewModel in the application's DataItems map, lets a TrackerStatusProcessor derive
 * the status, and formats it with CommonHelper.getStatusString. No onPostExecute is overridden, so
 * callers get the text only through get() or a subclass.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.DataItemViewModel;

public class GetStatusStringTask extends AsyncTask<String, Integer, Object> {

	private TrackProApplication _app;

	private String _url;
	private String _token;
    private String _uin;
	
	public GetStatusStringTask(
			String uin,
			TrackProApplication application,
			String url, 
			String token) {
		this._uin = uin;
		this._app = application;
		this._url = url;
		this._token = token;
	}
	
	@Override
	protected Object doInBackground(String... arg0) {
		DataItemViewModel dataItem = this._app.DataItems.get(_uin);
		TrackerStatusProcessor proc = new TrackerStatusProcessor(dataItem);
		return CommonHelper.getStatusString(proc.getTrackerStatus());
	}
	
}
