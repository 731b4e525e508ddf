package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.Alarm;

/**
 * Loads the alarms of the current day for a tracker.
 * 
 * @see AsyncTask
 */
public class GetAlarmsTask extends AsyncTask<String, Integer, Object> {
	
	private TrackProApplication _app;
	private AsyncTaskComplete   _listener;
	private String              _url;
	private String              _token;
	private String              _uin;       /*Current Tracker's uin*/
	private String              _username;  /*device belongs to*/
	
	/**
	 * Constructor
	 * 
	 * @param application TrackProApplication
	 * @param listener    AsyncTaskComplete
	 * @param uin         tracker uin, empty to use the first product's owner
	 * @param url         server address
	 * @param token       access token
	 */
	public GetAlarmsTask(TrackProApplication application, 
			AsyncTaskComplete listener, 
			String uin,String url, String token) {
			
		this._app = application;
		this._listener = listener;
		this._url = url;
		this._token = token;
		this._uin = uin;
		if("".equals(uin))
		{
			this._username=application.Products.size()>0?_app.Products.get(0).gp_belong:"";	
		}
		else
		{
			this._username=application.DataItems.get(uin).Product.gp_belong;
		}

	}

	@Override
	protected Object doInBackground(String... args) {

		List<Alarm> alarms = null;
		try {
			WebClient client = new WebClient(_url);
			
			String result = client.get(String.format("/%1s/home/GetAlarmsInCurrentDay?uin=%s&username=%s", _app.Settings.ApiArea,_uin,_username), _token);						
			Type listType = new TypeToken<List<Alarm>>() {
			}.getType();
			alarms=new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).
					setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(result.toString(), listType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return alarms;
	}

	@Override
	protected void onPostExecute(Object result) {
		if(_listener!=null)
			_listener.onTaskCompleted(result);
	}
}
