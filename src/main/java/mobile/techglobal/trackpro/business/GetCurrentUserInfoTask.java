/*
 * Requests the signed-in user's details from the GetCurrentUserInfo endpoint with the given token
 * and parses them into a User with a plain Gson. No onPostExecute is overridden, so callers get
 * the result only through get() or a subclass. Any failure yields null.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.gson.Gson;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.User;

public class GetCurrentUserInfoTask extends AsyncTask<String, Integer, User> {

	private TrackProApplication _app;

	private String _url;
	private String _token;

	public GetCurrentUserInfoTask(TrackProApplication application,
			String url, String token) {

		this._app = application;
		this._url = url;
		this._token = token;

	}

	@Override
	protected User doInBackground(String... args) {

		User user = null;
		try {
			WebClient client = new WebClient(_url);

			String result = client.get(String.format(
					"/%1s/home/GetCurrentUserInfo", _app.Settings.ApiArea),
					_token);
			user = new Gson().fromJson(result.toString(),
					User.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

}
