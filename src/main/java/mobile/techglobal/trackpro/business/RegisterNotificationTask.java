/*
 * Registers or unregisters this phone for push notifications on the server in the background,
 * depending on the flag given to the constructor. It then hands the reply, or null on failure, to
 * the listener.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;

public class RegisterNotificationTask extends AsyncTask<String, Integer, Object>{

	private TrackProApplication _app;
	private String _url;
	private boolean _subcrible;
	private AsyncTaskComplete _listener;
	private String _phoneImei;
	/**
	 * Notification token sent in the register query; the requests themselves are authorised with
	 * the application's access token instead.
	 */
	private String _token;
	
	public RegisterNotificationTask(TrackProApplication app, String url, String phoneImei, String token, boolean isSubcrible, AsyncTaskComplete listener){
		_app = app;
		_url = url;
		_listener = listener;
		_phoneImei = phoneImei;
		_token = token;
		_subcrible = isSubcrible;
	}
	
	@Override
	protected Object doInBackground(String... arg0) {
		String result = null;
		try{
			WebClient webClient = new WebClient(_url);
			String uri = null;
			// Registering sends the IMEI and the notification token, while unregistering sends
			// only the IMEI. Both fix osType at 0.
			if(_subcrible)
				uri = String.format("/%1s/home/RegisterUserForNotification?phoneImei=%2s&notificationToken=%3s&osType=0", _app.Settings.ApiArea, _phoneImei, _token);
			else
				uri = String.format("/%1s/home/UnregisterUserForNotification?phoneImei=%2s&osType=0", _app.Settings.ApiArea, _phoneImei);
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
