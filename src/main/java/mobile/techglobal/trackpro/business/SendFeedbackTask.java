/*
 * Sends a user feedback report to SendFeedback in the background, using a base address and token
 * supplied by the caller. The server reply, or null on failure, is the task's result. There is no
 * listener, so a caller that needs the reply must read it through AsyncTask's get.
 */
package mobile.techglobal.trackpro.business;

import java.net.URLEncoder;
import android.os.AsyncTask;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;

public class SendFeedbackTask extends AsyncTask<String, Integer, String>{

	private TrackProApplication _app;
	private String _token;
	private String _url;
	private String _error;
	private String _status;
	private String _description;
	
	public SendFeedbackTask(TrackProApplication app, String url, String error, String status, String description, String token){
		_app = app;
		_url = url;
		_token = token;
		_error = error;
		_status = status;
		_description = description;
	}

	@Override
	protected String doInBackground(String... params) {
		// Stays null if formatting, encoding or the request throws.
		String result = null;
        try{
        	WebClient webClient = new WebClient(_url);
        	// The three text fields go into the query in this order; the typed description URL-encoded.
        	String uri = String.format("/%1s/home/SendFeedback?error=%2s&status=%3s&description=%4s", _app.Settings.ApiArea, _error, _status, URLEncoder.encode(_description, "UTF-8"));
			result = webClient.get(uri, _token);
        }
        catch(Exception exp){
        	exp.printStackTrace();
        }
        return result;
	}
	
}
