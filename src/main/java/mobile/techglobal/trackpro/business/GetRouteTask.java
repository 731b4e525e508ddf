/*
 * Requests directions between two map points and returns the raw JSON reply as text. The URL is
 * the directions_url string resource plus the /maps/api/directions/json path, with origin and
 * destination each given as a "lat,lng" pair, and it is sent through WebClient.callAPI with _key.
 * onPostExecute does nothing, so callers get the text through get() or a subclass.
 */
package mobile.techglobal.trackpro.business;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import mobile.techglobal.trackpro.R;
import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;

public class GetRouteTask extends AsyncTask<String, Integer, String> {

    private String _key = "YOUR_GOOGLE_MAPS_API_KEY";
    private TrackProApplication _app;
    private double _startLat;
    private double _startLng;
    private double _endLat;
    private double _endLng;

    public GetRouteTask(TrackProApplication application, LatLng start, LatLng end) {

        this._app = application;
        this._startLat = start.latitude;
        this._startLng = start.longitude;
        this._endLat = end.latitude;
        this._endLng = end.longitude;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {
        // Starts as an empty string instead of null, so a failed call still returns a non-null
        // string.
        String data = "";
        try {
            WebClient client = new WebClient("");
            data = client.callAPI(_app.getString(R.string.directions_url) + "/maps/api/directions/json?" +
                    "origin=" + _startLat + "," + _startLng + "&destination=" + _endLat + "," + _endLng, _key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
