/*
 * Saves one geofence setting for a tracker to the server's UpdateUserFenceSetting endpoint in the
 * background. The constructor copies the fence id, area name, uin, centre, radius, address and
 * in/out alert flags, and it picks the user whose id is sent. The server's reply string is the
 * task's result. No onPostExecute is defined, so no listener is notified.
 */
package mobile.techglobal.trackpro.business;

import java.net.URLEncoder;
import android.os.AsyncTask;

import mobile.techglobal.trackpro.ActivitySwitchUser;
import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.User;

public class RegisterAlarmAreaTask  extends AsyncTask<String,Integer,Object> {

	private TrackProApplication _app;
	private String _url;
	private User _user;
	private String _uin;
	private double _lat;
	private double _lng;
	private int _radius;
	private String _address;
	private String _areName;
	private String _fenceId;
	private boolean _alertOnIn;
	private boolean _alertOnOut;
	
	public RegisterAlarmAreaTask(TrackProApplication app,
			String userName,
			String fenceId,
			String areaName,
			String uin,
			double lat,
			double lng,
			int radius,
			String address,
			boolean alertOnIn,
			boolean alertOnOut
			){
		
		_app = app;
		_url = _app.Settings.ServerAddress;
		// The user is fixed here: the one chosen in ActivitySwitchUser if any, otherwise the
		// signed-in user, so a switch after construction does not change this request.
		_user = ActivitySwitchUser.SelectedUser == null ? _app.CurrentUser : ActivitySwitchUser.SelectedUser;
		_uin = uin;
		_lat = lat;
		_lng = lng;
		_radius = radius;
		_address = address;
		_alertOnIn = alertOnIn;
		_alertOnOut = alertOnOut;
		_areName = areaName;
		_fenceId = fenceId;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		String result = null;
		try{
			WebClient webClient = new WebClient(_url);
			// username= carries the chosen user's gu_userid. Name and address are URL-encoded.
			// %s prints doubles with toString and booleans as true or false, so radius 200 gives
			// radius=200.
			String url = String.format("/%s/home/UpdateUserFenceSetting?username=%s&fenceId=%s&areaName=%s&uin=%s&lat=%s&lng=%s&radius=%s&address=%s&alertOnIn=%s&alertOnOut=%s", 
					_app.Settings.ApiArea,
					_user.gu_userid,
					_fenceId,
					URLEncoder.encode(_areName, "UTF-8"),
					_uin,
					_lat,
					_lng,
					_radius,
					URLEncoder.encode(_address, "UTF-8"),
					_alertOnIn,
					_alertOnOut);
			
			// Any failure, including a null name or address reaching URLEncoder, leaves result
			// null.
			result = webClient.get(url, _app.AccessToken);
		}
		catch(Exception exp) { exp.printStackTrace(); }
        return result;
	}
	
}
