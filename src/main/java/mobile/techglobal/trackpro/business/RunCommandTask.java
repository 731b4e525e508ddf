/*
 * Sends one command string through CommandInterfaceHelper off the UI thread, then notifies the
 * listener.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CommandInterfaceHelper;

public class RunCommandTask extends AsyncTask<String,Integer,Object> {
	
	private AsyncTaskComplete _listener;
	private TrackProApplication _app;
	private String _command;
	
	public RunCommandTask(TrackProApplication app, AsyncTaskComplete listener, String command){
		_app = app;
		_listener = listener;
		_command = command;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		try
		{
			CommandInterfaceHelper.sendCommand(_app, _command);
		}
		catch(Exception exp) { exp.printStackTrace(); }
		// Always null, whether the command succeeded or threw, so listeners learn only that the
		// attempt finished.
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if(_listener != null)
			_listener.onTaskCompleted(result);
	}
}
