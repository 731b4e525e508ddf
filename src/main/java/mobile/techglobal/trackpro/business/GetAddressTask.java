/*
 * Turns a latitude and longitude into address text and delivers it to a marker, a text view or a
 * callback, depending on the constructor. Each constructor starts GetAddressFromGoogle at once,
 * which asks the server and reports back through onTaskCompleted. If that answer is empty,
 * onTaskCompleted starts GetAddressFromGeo, which uses the device Geocoder and reports through the
 * same method. The final text is then written on the UI thread to whichever targets are set.
 */
package mobile.techglobal.trackpro.business;

import android.app.Activity;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.MarkerData;

public class GetAddressTask implements AsyncTaskComplete {
    private TrackProApplication _app;
    private Activity _activity;
    private View _view;
    private double _lat;
    private double _lng;
    /**
     * Counts geocoder fallbacks, so each task falls back at most once.
     */
    private int _dem = 0;
    private MarkerData _markerData = null;
    private Marker _marker = null;
    private TextView _addressTv;
    private AsyncTaskComplete _callback;

    public GetAddressTask(TrackProApplication app, Activity activity,View v, double lat, double lng, TextView addressTextView) {
        _app = app;
        _activity = activity;
        _view = v;
        _lat = lat;
        _lng = lng;
        _dem = 0;
        _addressTv = addressTextView;
        new GetAddressFromGoogle(_app, this,  _lat, _lng).execute();
    }

    /**
     * Sets neither a text view nor a marker, so the address reaches the caller only through the
     * callback.
     */
    public GetAddressTask(TrackProApplication app, Activity activity,View v, double lat, double lng, AsyncTaskComplete callback) {
        _app = app;
        _activity = activity;
        _view = v;
        _lat = lat;
        _lng = lng;
        _dem = 0;
        _callback = callback;
        new GetAddressFromGoogle(_app, this,  _lat, _lng).execute();
    }

    /**
     * Needs a positioned marker; its coordinates are read here, and the resolved address is stored
     * into markerData.
     */
    public GetAddressTask(TrackProApplication app, Activity activity,View v, Marker marker, MarkerData markerData) {
        _app = app;
        _activity = activity;
        _view = v;
        _markerData = markerData;
        _marker = marker;
        _lat = _marker.getPosition().latitude;
        _lng = _marker.getPosition().longitude;
        _dem = 0;
        new GetAddressFromGoogle(_app, this,  _marker.getPosition().latitude, _marker.getPosition().longitude).execute();
    }

    @Override
    public void onTaskCompleted(Object result) {
        // An empty server answer falls back once to the device geocoder
        if (((String)result).equals("") && _dem == 0) {
            // Raising the count sends a second empty answer to the targets instead of starting the
            // geocoder again.
            _dem++;
            new GetAddressFromGeo(_app, this, _view, _lat, _lng).execute();
            return;
        }

        // All view and marker updates happen inside this runnable, so they run on the activity's
        // UI thread.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_markerData != null) {
                    _markerData.Address = (String) result;
                }
                if (_addressTv != null) {
                    _addressTv.setText((String) result);
                    _addressTv.setTextColor(Color.parseColor("#808080"));
                }

                if (_marker != null) {
                    // Hiding and re-showing the info window makes the map draw it again with the
                    // new address.
                    _marker.hideInfoWindow();
                    _marker.showInfoWindow();
                }

                if (_callback != null) {
                    _callback.onTaskCompleted(result);
                }
            }
        });
    }

    /**
     * Device-side fallback. It asks Geocoder for one address at the point and joins its first
     * line, locality, admin area and country with commas. On IOException or no match it returns a
     * fixed error message, so its result is never empty.
     */
    class GetAddressFromGeo extends AsyncTask<String, Integer, Object> {
        private TrackProApplication _app;
        private AsyncTaskComplete _listener;
        private View _view;
        private Double _lng;
        private Double _lat = 0.0;

        public GetAddressFromGeo(TrackProApplication app, AsyncTaskComplete listener, View view, final Double lat, final Double lng) {
            _app = app;
            _listener = listener;
            _view = view;
            _lat = lat;
            _lng = lng;
        }

        @Override
        protected Object doInBackground(String... params) {
            String strReturnedAddress = "Xảy ra lỗi.";
            // Geocoder needs a context, which is taken from the view passed in.
            Geocoder geocoder = new Geocoder(_view.getContext(), Locale.getDefault());
            try {
                List<Address> listAddress = geocoder.getFromLocation(_lat, _lng, 1);
                if (listAddress != null && listAddress.size() > 0)
                    strReturnedAddress = String.format("%1s, %2s, %3s, %4s", listAddress.get(0).getAddressLine(0),
                            listAddress.get(0).getLocality(), listAddress.get(0).getAdminArea(),
                            listAddress.get(0).getCountryName());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return strReturnedAddress;

        }

        @Override
        protected void onPostExecute(Object result) {
            if (_listener != null) {
                _listener.onTaskCompleted(result);
            }
        }
    }

    class GetAddressFromGoogle extends AsyncTask<String, Integer, Object> {
        private TrackProApplication _app;
        private AsyncTaskComplete _listener;
        private Double _lat = 0.0;
        private Double _lng;

        public GetAddressFromGoogle(TrackProApplication app, AsyncTaskComplete listener, final Double lat, final Double lng) {
            _app = app;
            _listener = listener;
            _lat = lat;
            _lng = lng;
        }

        @Override
        protected Object doInBackground(String... params) {
            String address = "Xảy ra lỗi.";
            try {
                WebClient web = new WebClient(_app.Settings.ServerAddress);
                // An empty body makes the substring below throw after address was already set to
                // "", and a body of two quotes also gives "". Both cases make onTaskCompleted fall
                // back to the geocoder. A failed request keeps the error message, which does not
                // trigger the fallback.
                address = web.get(String.format("/%1s/home/GetAddressProvideByGoogle?lat=%2s&lng=%3s", _app.Settings.ApiArea, _lat, _lng), _app.AccessToken);
                // Strip the surrounding quotes of the JSON string
                address = address.substring(1, address.length() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return address;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (_listener != null) {
                _listener.onTaskCompleted(result);
            }
        }
    }
}
