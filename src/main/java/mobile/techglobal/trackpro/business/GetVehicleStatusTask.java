/*
 * Requests the status list for one user's vehicles from GetVehicleStatus and parses it into
 * VehicleStatus objects on a background thread. Server address and token are taken from the
 * application at construction. The result goes to a GetVehicleStatusTaskComplete listener rather
 * than the shared AsyncTaskComplete callback, so callers implement
 * onGetVehicleStatusTaskCompleted. A failed request or parse delivers null.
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
import mobile.techglobal.trackpro.models.VehicleStatus;

public class GetVehicleStatusTask extends AsyncTask<String, Integer, Object> {
	private TrackProApplication _app;
	private String _url;
	private String _userName;
	private GetVehicleStatusTaskComplete _listener;
	private String _token;

	public GetVehicleStatusTask(TrackProApplication app, String userName, GetVehicleStatusTaskComplete listener) {
		_app = app;
		_url = _app.Settings.ServerAddress;
		_token = _app.AccessToken;
		_userName = userName;
		_listener = listener;
	}

	@Override
	protected Object doInBackground(String... arg0) {
		List<VehicleStatus> result = null;
		try {
			WebClient webClient = new WebClient(_url);
			// The query key here is userName with a capital N, unlike the username key in the
			// sibling tasks.
			String content = webClient.get(String.format("/%1s/home/GetVehicleStatus?userName=%2s", _app.Settings.ApiArea, _userName), _token);
			Log.d("==================", content);
			Type listType = new TypeToken<List<VehicleStatus>>() {
			}.getType();
			Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
			result = gson.fromJson(content.toString(), listType);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread; result is the parsed List<VehicleStatus> or null.
		if (_listener != null)
			_listener.onGetVehicleStatusTaskCompleted(result);
	}

}
