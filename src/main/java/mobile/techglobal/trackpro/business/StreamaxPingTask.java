/*
 * Timer job that calls CommandInterfaceHelper.streamaxPing for one session id on each run.
 */
package mobile.techglobal.trackpro.business;

import java.util.TimerTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CommandInterfaceHelper;

public class StreamaxPingTask extends TimerTask {

	private TrackProApplication _app;
	private String _sessionId;
	
	public StreamaxPingTask(TrackProApplication app, String sessionId){
		_app = app;
		_sessionId = sessionId;
	}
	
	@Override
	public void run() {
		// Exceptions are swallowed so that a failed ping cannot terminate the Timer's thread and
		// stop later runs.
		try{
			CommandInterfaceHelper.streamaxPing(_app, _sessionId);	
		}
		catch(Exception exp){}
	}
	
	
	
}
