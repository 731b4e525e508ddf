/*
 * Timer job that sends one ping through CommandInterfaceHelper each time it runs.
 */
package mobile.techglobal.trackpro.business;

import java.util.TimerTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CommandInterfaceHelper;

public class PingTask extends TimerTask {

	private TrackProApplication _app;
	private String _url;
	
	public PingTask(TrackProApplication app){
		_app = app;
	}
	
	@Override
	public void run() {
		// Exceptions are swallowed because one escaping a TimerTask ends the Timer's thread and
		// cancels all later pings.
		try{
			CommandInterfaceHelper.ping(_app);	
		}
		catch(Exception exp){}
	}

}
