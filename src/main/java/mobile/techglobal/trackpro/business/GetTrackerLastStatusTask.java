/*
 * Fetches the last known status list for one user from the server's GetTrackerLastStatus endpoint
 * on a background thread and parses it into DataItemViewModel objects. Server address, API area
 * and access token are read from the application when the task is built. doInBackground does the
 * request and the parsing. onPostExecute then hands the list, or null after any failure, to the
 * listener on the UI thread.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.DataItemViewModel;

public class GetTrackerLastStatusTask extends AsyncTask<String,Integer,Object> {

	private String _url;
	private AsyncTaskComplete _listener;
	private TrackProApplication _app;
	private String _token;
	private String _userName;
	
	public GetTrackerLastStatusTask(TrackProApplication app, AsyncTaskComplete listener, String userName){
		_app = app;
		// Address and token are copied once here, so later changes on the application do not reach
		// a task already built.
		_url = _app.Settings.ServerAddress;
		_token = _app.AccessToken;
		_listener = listener;
		_userName = userName;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		List<DataItemViewModel> result = null;
		try
		{
			WebClient webClient = new WebClient(_url);
			// %1s and %2s are minimum-width specifiers, not argument indexes, so the area and the
			// user name fill in order.
			String content = webClient.get(String.format("/%1s/home/GetTrackerLastStatus?username=%2s", _app.Settings.ApiArea, _userName), _token);
			Type listType = new TypeToken<List<DataItemViewModel>>(){}.getType();
			Gson gson = new GsonBuilder()
			.setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
			.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
			.create();
			result = gson.fromJson(content.toString(), listType);
		}
		catch(Exception exp)
		{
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
