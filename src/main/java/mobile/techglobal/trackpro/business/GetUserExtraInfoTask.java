/*
 * Loads one UserExtraInfo object for a given user name from GetUserExtraInfo in the background and
 * passes it, or null after any exception, to the listener. Unlike the list-fetching tasks, it
 * parses a single object rather than a list. It also reads the access token from the application
 * at request time rather than in the constructor.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.UserExtraInfo;

public class GetUserExtraInfoTask  extends AsyncTask<String,Integer,Object> {
	private TrackProApplication _app;
	private String _url;
	private String _username;
	private AsyncTaskComplete _listener;
	
	public GetUserExtraInfoTask(TrackProApplication app, 
			AsyncTaskComplete listener, String userName){
		_app = app;
		_url = _app.Settings.ServerAddress;
		_username = userName;
		_listener = listener;
	}

	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected Object doInBackground(String... arg0) {
		UserExtraInfo result = null;
		try{
			WebClient webClient = new WebClient(_url);
			// The token is read when doInBackground runs, so a token refreshed after construction
			// is still the one sent.
			String content = webClient.get(String.format("/%1s/home/GetUserExtraInfo?username=%2s", _app.Settings.ApiArea, _username), _app.AccessToken);
			Type listType = new TypeToken<UserExtraInfo>(){}.getType();
			Gson gson = new GsonBuilder()
							.setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
							.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
							.create();
			result = gson.fromJson(content.toString(), listType);
		}
		catch(Exception exp){ exp.printStackTrace(); }
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if(_listener != null)
			_listener.onTaskCompleted(result);
	}

	
}
