/*
 * Shows, for one tracked device, a map route from the phone's last known location to the device,
 * plus a panel with the device's name, status, speed, acc flag, address and last report time.
 * onCreate takes the device uin from the intent, fills the panel from the application's DataItems
 * entry and, once location permission is granted and a phone location exists, calls initialize.
 * initialize fetches the route JSON, fills the route labels, and in the map-ready callback draws
 * the route, its end markers and the device marker. As an observer of that device, update moves
 * the marker and refreshes the panel.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;

import mobile.techglobal.trackpro.business.GetRouteTask;
import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.DataItemViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindCarActivity extends BaseActivity implements Observer {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location request made
     * in onCreate.
     */
    private static final int REQUEST_PERMISSION_CODE = 11;

    private RelativeLayout _btnBackPage;
    private ImageView _btnOpenOrClose;
    private LinearLayout _layoutInfo;

    private TextView _tvStartAddress;
    private TextView _tvEndAddress;
    private TextView _tvDeviceName;
    private TextView _tvDeviceStatus;
    private TextView _tvDeviceAddress;
    private TextView _tvAcc;
    private TextView _tvDistance;
    private TextView _tvDeviceSpeed;
    private TextView _tvDeviceLastTimeUpdate;
    private TextView _tvRefreshRoute;

    /**
     * Key into the application's DataItems; stays empty when the intent carries no extras.
     */
    private String _uin = "";
    /**
     * Raw route response from GetRouteTask, written in initialize before getMapAsync so the map
     * callback can draw it.
     */
    private String _result = "";
    /**
     * True while the info panel is shown; it starts shown and each tap on the arrow flips it.
     */
    private boolean _opening = true;
    private MapView _mMapView;
    private TrackProApplication _app;

    private LocationManager _locationManager;
    private GoogleMap _googleMap;
    /**
     * Replaced by the observed item in update; its Marker field is set when the map draws the
     * device.
     */
    private DataItemViewModel _currentItem;

    private RelativeLayout _btnMapType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_car);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            _uin = (String) intent.getExtras().get("uin");
        }

        _app = (TrackProApplication) getApplication();

        // Every later step reads GpsReport from this entry, so the uin must be present in
        // DataItems.
        _currentItem = _app.DataItems.get(_uin);

        _mMapView = findViewById(R.id.mapView);
        _mMapView.onCreate(savedInstanceState);

        // MapView needs the activity's lifecycle calls forwarded by hand; onResume is sent here
        // right after its onCreate, and again from this activity's onResume.
        _mMapView.onResume();

        _tvStartAddress = findViewById(R.id.tv_start_address);
        _tvEndAddress = findViewById(R.id.tv_end_Address);
        _tvDeviceName = findViewById(R.id.device_name);
        _tvDeviceStatus = findViewById(R.id.device_status);
        _tvDeviceAddress = findViewById(R.id.tv_address);
        _tvAcc = findViewById(R.id.tv_acc);
        _tvDeviceSpeed = findViewById(R.id.tv_speed);
        _tvDistance = findViewById(R.id.tv_distance);
        _tvRefreshRoute = findViewById(R.id.tv_refresh_route);

        _tvDeviceLastTimeUpdate = findViewById(R.id.tv_last_time_update);

        _btnOpenOrClose = findViewById(R.id.iv_open_close);
        _btnBackPage = findViewById(R.id.btn_back_page);
        _layoutInfo = findViewById(R.id.layout_info);

        _btnMapType = findViewById(R.id.btn_maptype);

        try {
            updateDeviceInfo(_currentItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both coarse and fine location are needed; if either is missing, both are requested and
        // the route is drawn from onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSION_CODE);

        } else {
            // The phone location is only checked for null here; initialize fetches it again to use
            // as the route origin.
            Location location = CommonHelper.getLastBestLocation(this);

            if (location != null) {
                // The route destination is the device's last reported GPS position.
                LatLng position = new LatLng(_currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng);
                initialize(position);
            } else {
                Toast.makeText(this,
                        FindCarActivity.this.getString("find_car_alert"),
                        Toast.LENGTH_LONG).show();
            }
        }


        // Redraws the route from a freshly read phone location, with the same null check as
        // onCreate.
        _tvRefreshRoute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Location location = CommonHelper.getLastBestLocation(FindCarActivity.this);
                if (location != null) {
                    LatLng position = new LatLng(_currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng);
                    initialize(position);
                } else {
                    Toast.makeText(getApplicationContext(),
                            FindCarActivity.this.getString("find_car_alert"),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        _btnOpenOrClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips before applying, so the first tap hides the panel and shows the up arrow.
                _opening = !_opening;
                if (_opening) {
                    _layoutInfo.setVisibility(View.VISIBLE);
                    _btnOpenOrClose.setBackgroundResource(R.drawable.main_home_foot_arrow_down);

                } else {
                    _layoutInfo.setVisibility(View.GONE);
                    _btnOpenOrClose.setBackgroundResource(R.drawable.main_home_foot_arrow_up);

                }
            }
        });

        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        _btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // _googleMap is set only once initialize() has run, which needs the phone's location.
                if (_googleMap == null) return;
                if (_googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    _googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    _btnMapType.setBackgroundResource(R.drawable.main_home_map_pressed);
                } else {
                    _googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    _btnMapType.setBackgroundResource(R.drawable.main_home_map_normal);
                }
            }
        });

        // Registers this activity for updates to its one device; onDestroy removes it with
        // deleteObserver.
        _app.registerObserverOneItem(this, _currentItem);
    }

    /**
     * Sends a broadcast to the Settings app's widget provider, but only when the allowed location
     * providers string does not contain "gps".
     */
    private void turnGPSOn() {
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (!provider.contains("gps")) { //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    /**
     * Scales the drawable to width by height pixels without filtering and adds it to the map at
     * once; drawRoute uses it for the start and end markers.
     */
    public Marker drawMarker(GoogleMap map, int srcId, LatLng latLng, int width, int height) {
        Bitmap iconSrc = BitmapFactory.decodeResource(getResources(), srcId);
        Bitmap iconRes = Bitmap.createScaledBitmap(iconSrc, width, height, false);

        return map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(iconRes)));
    }

    /**
     * Callers check first that a phone location exists; the argument is the destination, and the
     * phone location is read again as the origin.
     */
    public void initialize(LatLng latLng) {

        _result = "";
        Location location = CommonHelper.getLastBestLocation(this);
        try {
            GetRouteTask rt = new GetRouteTask(_app,
                    new LatLng(location.getLatitude(), location.getLongitude()),
                    latLng);
            // get() waits for the task on the calling thread, so _result and the route labels are
            // filled before the map callback runs; any failure is only logged and leaves _result
            // empty.
            _result = rt.execute().get();
            getInfoRoute(_result);

        } catch (Exception e) {
            e.printStackTrace();
        }


        _mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                _googleMap = googleMap;
                // Clears the earlier route and markers, so a refresh replaces them instead of
                // adding more.
                _googleMap.clear();

                // For showing a move to my location button
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without either location permission nothing is drawn, not even the route.
                    return;
                }

                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);

                // draw new route
                drawRoute(_result);

                // Stored on the shared item so update can move the device marker without redrawing
                // the map.
                _currentItem.Marker = _googleMap.addMarker(createMarkerOption(_googleMap,
                        R.drawable.moto_moving,
                        new LatLng(_currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng),
                        Math.round(FindCarActivity.this.getResources().getDimension(R.dimen.normalMarkerWidth)),
                        Math.round(FindCarActivity.this.getResources().getDimension(R.dimen.normalMarkerHeight))));

                // Zoom to the current location of the phone
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(),
                        location.getLongitude())).zoom(18).build();

                // The camera centres on the phone, not the device, at zoom 18 and animates over
                // 150 ms.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 150, null);
            }
        });

    }

    /**
     * Same scaling as drawMarker but returns the options, so the caller can keep the marker that
     * addMarker gives back.
     */
    public MarkerOptions createMarkerOption(GoogleMap map, int srcId, LatLng latLng, int width, int height) {
        Bitmap iconSrc = BitmapFactory.decodeResource(getResources(), srcId);
        Bitmap iconRes = Bitmap.createScaledBitmap(iconSrc, width, height, false);

        return new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(iconRes));
    }


    /**
     * Fills the panel from item; update calls it again on the UI thread each time the device
     * reports.
     */
    public void updateDeviceInfo(final DataItemViewModel item) throws ExecutionException, InterruptedException {

        _tvDeviceName.setText(item.Tracker.Name);
        _tvDeviceSpeed.setText(getString("common_speed") + ": " + item.GpsReport.Speed + " km/h");

        TrackerStatusProcessor trackerStatusProcessor = new TrackerStatusProcessor(item, getBaseContext());
        String status = trackerStatusProcessor.getTrackerStatusString();
        _tvDeviceStatus.setText(status);
        // Any Power above zero counts as yes; zero or below counts as no.
        _tvAcc.setText(getString("realtime_acc") + ": " + (item.GpsReport.Power > 0 ? getString("common_yes") : getString("common_no")));
        // Only the hour, minute and second of the GPS time are shown, for example 14:05:09, with
        // no date.
        _tvDeviceLastTimeUpdate.setText(getString("find_car_last_time_at") + " " + formateDate(item.GpsReport.GpsTime));

        // With no stored address, the address line becomes a green link that looks the address up
        // on tap rather than at once.
        if (item.GpsReport.Address == null || item.GpsReport.Address.isEmpty()) {
            _tvDeviceAddress.setText(getString("realtime_view_address"));
            _tvDeviceAddress.setTextColor(Color.parseColor("#4CAF50"));
            _tvDeviceAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Geocoder geocoder;
                    List<Address> addresses;
                    geocoder = new Geocoder(view.getContext(), Locale.getDefault());

                    try {
                        // Reverse geocodes the device position, asking for at most one match; no
                        // match leaves the link as it was.
                        addresses = geocoder.getFromLocation(item.GpsReport.Lat, item.GpsReport.Lng, 1);
                        if (addresses == null || addresses.size() <= 0)
                            return;
                        // Joins street line, locality, admin area and country with commas; each
                        // "%Ns" only sets a minimum width, and a missing part prints as "null".
                        String fullAddress = String.format("%1s, %2s, %3s, %4s",
                                addresses.get(0).getAddressLine(0),
                                addresses.get(0).getLocality(),
                                addresses.get(0).getAdminArea(),
                                addresses.get(0).getCountryName());
                        _tvDeviceAddress.setText(fullAddress);
                        _tvDeviceAddress.setTextColor(Color.parseColor("#808080"));
                        // Saved on the item, so the next refresh shows the address directly
                        // instead of the link.
                        item.GpsReport.Address = fullAddress;


                        String postalCode = addresses.get(0).getPostalCode();
                        String knownName = addresses.get(0).getFeatureName();
                    } catch (IOException e) {
                        // A lookup failure is only logged; the link stays, so the user can tap
                        // again.
                        e.printStackTrace();
                    }


                }
            });
        } else {
            _tvDeviceAddress.setText(item.GpsReport.Address);
            _tvDeviceAddress.setTextColor(Color.parseColor("#808080"));
        }
    }

    /**
     * Runs inside onMapReady, where _googleMap is set. Reads routes[0].overview_polyline.points,
     * decodes it, draws it as a 12-pixel geodesic line and puts start and end markers on its first
     * and last points; a JSON shape error is logged and drawing stops there.
     */
    public void drawRoute(String result) {
        try {
            JSONObject jo = new JSONObject(result);
            JSONArray jArray = jo.getJSONArray("routes");
            JSONObject oneObject = jArray.getJSONObject(0);
            JSONObject jObjectOverViewPolyLines = oneObject.getJSONObject("overview_polyline");
            String encodedString = jObjectOverViewPolyLines.getString("points");

            Log.v("encodedString", encodedString);

            List<LatLng> list = decodePoly(encodedString);
            _googleMap.addPolyline(new PolylineOptions()
                    .addAll(list)
                    .width(12).color(Color.parseColor("#05b1fb"))
                    .geodesic(true)
            );

            drawMarker(_googleMap,
                    R.drawable.track_marker_start,
                    list.get(0),
                    Math.round(FindCarActivity.this.getResources().getDimension(R.dimen.normalMarkerWidth)),
                    Math.round(FindCarActivity.this.getResources().getDimension(R.dimen.normalMarkerHeight)));

            drawMarker(_googleMap,
                    R.drawable.track_marker_end,
                    list.get(list.size() - 1),
                    Math.round(FindCarActivity.this.getResources().getDimension(R.dimen.normalMarkerWidth)),
                    Math.round(FindCarActivity.this.getResources().getDimension(R.dimen.normalMarkerHeight)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first leg of the first route for the start address, end address and distance text;
     * a missing key stops parsing there and leaves the remaining labels unchanged.
     */
    private void getInfoRoute(String result) {
        JSONObject jRoot;
        try {
            jRoot = new JSONObject(result);
            JSONArray jRoutes = jRoot.getJSONArray("routes");
            JSONObject jLeg = jRoutes.getJSONObject(0).getJSONArray("legs").getJSONObject(0);
            JSONObject jDistant = jLeg.getJSONObject("distance");

            _tvStartAddress.setText(jLeg.getString("start_address"));
            _tvEndAddress.setText(jLeg.getString("end_address"));
            _tvDistance.setText(FindCarActivity.this.getString("find_car_distance_route_about") + " " + jDistant.getString("text"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the encoded polyline format: each point is stored as a difference from the previous
     * one, each coordinate times 1E5, with its sign folded into the lowest bit and split into
     * 5-bit chunks offset by 63.
     */
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();

        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 is one chunk; bit 0x20 marks that more chunks follow,
                // and the low five bits are OR-ed in at rising 5-bit shifts, so '`' (33) then 'A'
                // (2) give 1 | 2<<5 = 65.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);
            // The lowest bit carries the sign: 65 is odd, so dLat = ~(65>>1) = ~32 = -33, while
            // 'A' alone gives 2 and dLat = 1.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Running sums turn the stored differences back into absolute values.
            lat += dLat;

            shift = 0;
            result = 0;

            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Longitude is decoded the same way, from the chunks right after the latitude.
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            // Dividing by 1E5 restores degrees, so a running total of -33 becomes -0.00033.
            LatLng p = new LatLng(lat / 1E5, lng / 1E5);
            poly.add(p);
        }

        return poly;
    }

    public String formateDate(Date date) {
        // A new formatter is built on each call, using the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        String strTime = simpleDateFormat.format(date);
        return strTime;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // Only the first result is checked, which is coarse location, given the order of
                // the request made in onCreate.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Location location = CommonHelper.getLastBestLocation(this);
                    if (location != null) {

                        LatLng position = new LatLng(_currentItem.GpsReport.Lat,
                                _currentItem.GpsReport.Lng);
                        initialize(position);

                    } else {
                        Toast.makeText(getApplicationContext(),
                                FindCarActivity.this.getString("find_car_alert"),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the activity's lifecycle to MapView, as it does not track it by itself.
        _mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the registration made in onCreate, so the application stops notifying this
        // activity.
        _app.deleteObserver(this, _currentItem);

        _mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        _mMapView.onLowMemory();
    }

    @Override
    public void update(Observable o, Object arg) {
        // The observable is the device item itself, and it replaces _currentItem.
        DataItemViewModel item = (DataItemViewModel) o;
        this._currentItem = item;

        final LatLng position = new LatLng(this._currentItem.GpsReport.Lat, this._currentItem.GpsReport.Lng);
        // The marker and the panel views are changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Before onMapReady has set Marker this throws; the catch swallows it, so
                    // updateDeviceInfo is skipped for that update too.
                    _currentItem.Marker.setPosition(position);
                    updateDeviceInfo(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
