/*
 * Downloads the list of users visible to the signed-in account from GetUserAndDescendants and
 * parses it into User objects off the UI thread. Address and token are copied from the application
 * in the constructor. The list reaches the listener in onPostExecute, or null when the request,
 * the logging or the parsing throws.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.User;

public class GetUserAndDescendantsTask extends AsyncTask<String, Integer, Object>{

	private String _url;
	private AsyncTaskComplete _listener;
	private TrackProApplication _app;
	private String _token;
	
	public GetUserAndDescendantsTask(TrackProApplication app, AsyncTaskComplete listener){
		_listener = listener;
		_app = app;
		_url = _app.Settings.ServerAddress;
		_token = _app.AccessToken;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if(_listener != null){
			_listener.onTaskCompleted(result);
		}
	}

	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected Object doInBackground(String... params) {
		List<User> result = null;
		try{
			WebClient webClient = new WebClient(_url);
			String content = webClient.get(String.format("/%1s/home/GetUserAndDescendants", _app.Settings.ApiArea), _token);
			// Logs the raw response body; a null body throws here, so the task yields null.
			Log.i("result---", content.toString() + "---");
			Type listType = new TypeToken<List<User>>(){}.getType();
			Gson gson = new GsonBuilder()
			.setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
			.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
			.create();
			// Dates in the body must match the pattern set above, with a literal T and no zone
			// part, or parsing throws and null is returned.
			result = gson.fromJson(content.toString(), listType);
		}
		catch(Exception exp) { exp.printStackTrace();}
        return result;
	}
}
