/*
 * Turns the anti-thief setting of one tracker on or off through the server's ToggleAntiThief
 * endpoint in the background. It then hands the reply, or null on failure, to the listener.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;

public class ToggleAntiThiefTask  extends AsyncTask<String,Integer,Object>{
	private TrackProApplication _app;
	private String _url;
	private String _uin;
	private AsyncTaskComplete _listener;
	private boolean _activate;
	
	public ToggleAntiThiefTask(TrackProApplication app, 
			String url, 
			String uin,
			boolean activate,
			AsyncTaskComplete listener){
		_app = app;
		// The base address is supplied by the caller, while the area and the token come from the
		// application.
		_url = url;
		_listener = listener;
		_activate = activate;
		_uin = uin;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		String result = null;
		try{
			WebClient webClient = new WebClient(_url);
			// %s prints the boolean as true or false, so activating gives activate=true.
			String uri = String.format("/%s/NotificationConfig/ToggleAntiThief?uin=%s&activate=%s", _app.Settings.ApiArea, _uin, _activate);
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
