/*
 * Entry screen that loads saved credentials from the Settings preferences and tries to log in
 * without user input. With no network it opens SettingActivity at once. Otherwise it shows a
 * notification and calls autoLogin, which either starts a GetAccessTokenTask with this activity as
 * callback or opens SettingActivity when a credential is empty. onTaskCompleted initializes the
 * application and opens MainActivity for a non-empty token, and opens SettingActivity on any other
 * outcome. _settings, set in onCreate, is reused in onTaskCompleted.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.ObjectMapper;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAccessTokenTask;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.NotificationUtils;
import mobile.techglobal.trackpro.models.AccessToken;

import org.json.JSONException;

public class StartActivity extends AppCompatActivity implements AsyncTaskComplete {
	private Settings _settings;
	private TrackProApplication _app;
	private Intent _service;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		_settings = getSettingData(((TrackProApplication)getApplication()));

		if (!CommonHelper.isNetworkAvailable(this)) {
			Toast.makeText(this, Constants.NoNetworkMessage, Toast.LENGTH_LONG).show();
			Intent intent = new Intent(StartActivity.this, SettingActivity.class);
			// The saved password travels to SettingActivity as the password extra.
			intent.putExtra("password", _settings.Password);
			startActivity(intent);
			return;
		}
		
		try {
			NotificationUtils.displayNotification(this);
			// Any exception from the notification or from autoLogin, including JSONException,
			// sends the user to SettingActivity.
			autoLogin(_settings);
		} catch(Exception ex) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			ex.printStackTrace();
		}
	}
	
	public Settings getSettingData(TrackProApplication app) {
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
    	String userName = settings.getString("username", "");
    	String password = settings.getString("password", "");
    	String server = settings.getString("server", "");
    	// subscribe defaults to false, and SettingActivity.SaveSettings writes only username,
    	// password and server.
    	boolean subscribe = settings.getBoolean("subscribe", false);
    	return new Settings(server, userName, password, subscribe);
	}
	
	public void autoLogin(Settings settings) throws JSONException {
		if (!CommonHelper.isNetworkAvailable(this)) {
			Toast.makeText(this, Constants.NoNetworkMessage, Toast.LENGTH_LONG).show();
			return;
		}

		// Missing keys read as empty strings, so any empty credential opens the login form instead
		// of contacting the server.
		if (!"".equals(settings.Username) && !"".equals(settings.Password) && !"".equals(settings.ServerAddress)) {
        	GetAccessTokenTask task = new GetAccessTokenTask(settings.ServerAddress, settings.Username, settings.Password, this);
        	task.execute();
    	} else {
    		Intent viewIntent = new Intent(this, SettingActivity.class);
    		startActivity(viewIntent);
    	}
	}
	
	@Override
	public void onTaskCompleted(Object result) {
        Log.v("AccessToken", "Access token response received");
		try {
			ObjectMapper mapper = new ObjectMapper();
	    	final AccessToken token = mapper.readValue(result.toString(), AccessToken.class);
	    	_app = (TrackProApplication)getApplication();
    		if (token.access_token != null && !token.access_token.isEmpty()) {
	    		// Runs synchronously on the calling thread. Nothing is saved here, because the
	    		// credentials already came from preferences.
	    		Runnable myRunnable = new Runnable(){
	    		   public void run(){
	    			   try {
	    				   _app.initialize(_settings, token.access_token);
		    			   Intent intent = new Intent(StartActivity.this, MainActivity.class);
	    				   startActivity(intent);
	    			   } catch(Exception e) {
	    				   e.printStackTrace();
	    			   }
	    		   }
	    		};
	    		myRunnable.run();
	    	} else {
	    		Intent viewIntent = new Intent(this, SettingActivity.class);
	    		startActivity(viewIntent);
	    	}
    	}
    	
    	catch (Exception e) {
    		// A response that cannot be parsed also falls back to the login form.
    		Intent viewIntent = new Intent(this, SettingActivity.class);
    		startActivity(viewIntent);
    		e.printStackTrace();
	    }
    }
}
