/*
 * Sends a user's notification configuration, given as a JSON string, to SetNotificationConfig in
 * the background. It passes the server's reply, or null on failure, to the listener. The base
 * address comes from the caller, while the API area and the access token come from the
 * application.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;

public class RegisterConfigNotificationTask extends AsyncTask<String,Integer,Object>{

	private TrackProApplication _app;
	private String _url;
	private String _username;
	private String _json;
	private AsyncTaskComplete _listener;
	
	public RegisterConfigNotificationTask(TrackProApplication app,
			String url,
			String userName, 
			String json, 
			AsyncTaskComplete listener){
		
		_app = app;
		_url = url;
		_listener = listener;
		_username = userName;
		_json = json;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		String result = null;
		try{
			WebClient webClient = new WebClient(_url);
			// Uses the NotificationConfig controller path rather than home.
			String uri = String.format("/%s/NotificationConfig/SetNotificationConfig?username=%s&json=%s", _app.Settings.ApiArea, _username, _json);
			result = webClient.get(uri, _app.AccessToken);
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if(_listener != null)
			_listener.onTaskCompleted(result);
	}

}
