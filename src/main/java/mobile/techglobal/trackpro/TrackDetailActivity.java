/*
 * Shows one tracked device on a map with an info pane, and lets the user switch devices through a
 * searchable list or previous/next buttons. The activity reads the shared device map and product
 * list from the application object, draws the selected item's marker once the map is ready, and
 * registers itself as observer of that one item. Each notification refreshes the pane and animates
 * the marker toward the reported position while drawing a red trail behind it. Switching devices
 * unregisters the observer from the old item, redraws the marker and registers on the new item, so
 * the observer follows whichever device is shown.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;

import mobile.techglobal.trackpro.business.GetAddressTask;
import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.RunnableWithCancelFlag;
import mobile.techglobal.trackpro.maputils.CustomIconGenerator;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;

/**
 * Observes DataItemViewModel instances; update casts every Observable it receives to that type.
 */
public class TrackDetailActivity extends BaseActivity implements Observer {

    private GoogleMap _googleMap;
    /**
     * Replaced in onCreate by the application's own map object, so lookups here see the same
     * entries the application keeps updated.
     */
    public HashMap<String, DataItemViewModel> _dataItems = new HashMap<>();
    private MapView _mMapView;
    private MapUtils _mapUtils = null;
    private MyArrayAdapterSearchProduct _adapter = null;
    private ListView _lvSearchProduct = null;
    private FrameLayout _loading;
    /**
     * UIN of the device on screen; it starts from the "uin" intent extra and is changed by the
     * search list and the back/next buttons.
     */
    private String _uin = "";
    private TrackProApplication _app;
    private Observer _observer;
    private ArrayList<Product> _products;
    private Activity _activity;
    private DataItemViewModel _currentItem;
    private LinearLayout _layoutSearchProduct;
    private EditText _edtSearch;
    private ImageView _btnSelectDevice;
    private RelativeLayout _btnBack, _btnNext, _btnOpenDetail,
            _btnBackPage, _layoutDetail, _btnMapType;
    private int _deviceIndex = 0;
    /**
     * Expanded state of the detail pane, shared by _btnOpenDetail and _btnUpOrDown so either
     * button toggles from the same state.
     */
    private boolean _opening = false;
    private TextView _tvDeviceName, _tvDeviceStatus, _tvSpeed, _tvLocationTime, _tvLastestUpdate,
            _tvDevicesCount;
    private TextView _tvAddress;
    private TextView _tvAcc;
    private Button _btnUpOrDown;
    private Button _btnClose;
    /**
     * Latest animation per marker, kept so a running animation can be flagged to stop when a newer
     * one starts for the same marker.
     */
    private HashMap<Marker, RunnableWithCancelFlag> _animateMarkers = new HashMap<>();
    /**
     * Most recent animation runnable and the handler it was posted on; changeTrackingDevice
     * removes its pending frames before switching.
     */
    private RunnableWithCancelFlag _runnable;
    private Handler _handler;
    private Thread _thread;
    private List<LatLng> _points;
    /**
     * Marker for _currentItem; it stays null until the map callback runs createMapItems, and
     * update checks for that.
     */
    private Marker _currentMarker = null;
    /**
     * Search results; when empty, list positions refer to the full _products list instead.
     */
    private ArrayList<Product> _ps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_detail);

        _observer = this;
        _activity = this;
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // Without extras _uin keeps its initial value.
            _uin = (String) intent.getExtras().get("uin");
        }
        _app = (TrackProApplication) getApplication();
        // These are the application's objects, not copies, so the adapter and the back/next key
        // order reflect its current contents.
        _dataItems = _app.DataItems;
        _currentItem = _dataItems.get(_uin);
        _products = (ArrayList<Product>) _app.Products;
        _points = new ArrayList<>();
        _ps = new ArrayList<>();

        _btnSelectDevice = (ImageView) findViewById(R.id.iv_select_device);
        _btnBackPage = (RelativeLayout) findViewById(R.id.btn_back_page);
        _btnBack = (RelativeLayout) findViewById(R.id.btn_back);
        _btnNext = (RelativeLayout) findViewById(R.id.btn_next);
        _btnOpenDetail = (RelativeLayout) findViewById(R.id.btn_open_detail);
        _layoutDetail = (RelativeLayout) findViewById(R.id.layout_detail);
        _btnClose = (Button) findViewById(R.id.btn_close_search);
        _btnUpOrDown = (Button) findViewById(R.id.btn_up_or_down);
        _tvDeviceName = (TextView) findViewById(R.id.device_name);
        _tvDeviceStatus = (TextView) findViewById(R.id.device_status);
        _tvSpeed = (TextView) findViewById(R.id.tv_speed);
        _tvLocationTime = (TextView) findViewById(R.id.tv_location_time);
        _tvLastestUpdate = (TextView) findViewById(R.id.tv_lastes_update);
        _tvAddress = (TextView) findViewById(R.id.tv_address);
        _tvAcc = (TextView) findViewById(R.id.tv_acc);
        _tvDevicesCount = (TextView) findViewById(R.id.tv_devices_count);
        _edtSearch = (EditText) findViewById(R.id.edt_search);
        _layoutSearchProduct = (LinearLayout) findViewById(R.id.layout_search_product);
        _lvSearchProduct = (ListView) findViewById(R.id.lv_search_product);

        _btnMapType = (RelativeLayout) findViewById(R.id.btn_maptype);
        _loading = (FrameLayout) findViewById(R.id.layout_loadding);
        ImageView loadingImage = (ImageView) findViewById(R.id.loadding_image);
        // Loading spinner: one full turn per second around the image centre, repeated forever at
        // constant speed.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(rotateAnimation);

        // Gets the MapView from the XML layout and creates it
        _mMapView = (MapView) findViewById(R.id.mapView1);
        // A MapView gets no lifecycle calls on its own; onCreate and onResume are forwarded here,
        // and the overrides below forward the rest.
        _mMapView.onCreate(savedInstanceState);
        _mMapView.onResume();

        try {
            // A failure here is only printed; setup carries on.
            MapsInitializer.initialize(this.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The count comes from the full product list, not from the devices in _dataItems.
        _tvDevicesCount.setText("(" + _app.Products.size() + ")");
        _adapter = new MyArrayAdapterSearchProduct(this, R.layout.custom_item_product_layout, _products);
        _lvSearchProduct.setAdapter(_adapter);

        _mapUtils = new MapUtils(this);
        // The map arrives asynchronously, so the marker and pane are filled only in this callback;
        // until then _googleMap and _currentMarker are null.
        _mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap mMap) {

                try {
                    _googleMap = mMap;
                    createMapItems();
                    updateInfoPane(_currentItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        _loading.setVisibility(View.VISIBLE);

        // Starts notifications for the initial device; changeTrackingDevice and onDestroy undo
        // this registration.
        _app.registerObserverOneItem(_observer, _currentItem);


        _lvSearchProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ArrayList<Product> list;
                Product product;
                // Positions map into whichever list afterTextChanged last gave the adapter: _ps
                // after a search, otherwise the full list. Tapping the no-result placeholder sets
                // _uin to its message text, which changeTrackingDevice ignores because no item has
                // that key.
                if (_ps.size() > 0) {
                    list = _ps;
                    product = list.get(position);
                }else {
                    list = _products;
                    product = list.get(position);
                }
                _uin = product.gp_uin;


                changeTrackingDevice(_uin);

                _layoutSearchProduct.setVisibility(View.GONE);
            }
        });

        _edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

                // Results are rebuilt from scratch on every text change.
                _ps = new ArrayList<Product>();

                if (cs == ""){
                    _adapter = new MyArrayAdapterSearchProduct(TrackDetailActivity.this, R.layout.custom_item_product_layout, _products);
                    _lvSearchProduct.setAdapter(_adapter);
                }

                // Case-insensitive substring match on name or UIN; typing "ab" matches a UIN
                // "XAB12" as well as a name "Cab".
                for (Product p : _products) {
                    if (p.gp_name.toLowerCase().contains(cs.toString().toLowerCase()) || p.gp_uin.toLowerCase().contains(cs.toString().toLowerCase())) {
                        _ps.add(p);
                    }
                }
                Log.v("_PSSIZE", "" + _ps.size());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // afterTextChanged runs after onTextChanged, so _ps already holds this keystroke's
                // matches. With no match, a placeholder product whose name and UIN are the
                // no-result text is added so the list shows a message.
                if (_ps.size() > 0){
                    _adapter = new MyArrayAdapterSearchProduct(TrackDetailActivity.this, R.layout.custom_item_product_layout, _ps);
                    _lvSearchProduct.setAdapter(_adapter);
                }else {
                    Product p = new Product();
                    p.gp_name = getString("common_no_result_alert");
                    p.gp_uin = getString("common_no_result_alert");

                    _ps.add(p);

                    _adapter = new MyArrayAdapterSearchProduct(TrackDetailActivity.this, R.layout.custom_item_product_layout, _ps);
                    _lvSearchProduct.setAdapter(_adapter);
                }
            }
        });

        _btnSelectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _layoutSearchProduct.setVisibility(View.VISIBLE);
            }
        });

        _btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _layoutSearchProduct.setVisibility(View.GONE);
            }
        });

        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keys come in HashMap iteration order, which is not sorted, so previous/next
                // follow that order. With keys [a, b, c] and current a at index 0, i becomes -1
                // and wraps to 2, giving c; if the current UIN is not a key, i stays 0 and the
                // first key is chosen.
                List<String> keys = new ArrayList<String>(_dataItems.keySet());
                int i = 0;
                for (int h = 0; h < keys.size(); h++) {
                    if (keys.get(h).equals(_uin)) {
                        i = h - 1;
                    }
                }
                i = (i < 0) ? keys.size() - 1 : i;
                _uin = keys.get(i);
                changeTrackingDevice(_uin);
            }
        });

        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With keys [a, b, c] and current c at index 2, i becomes 3 and wraps to 0, giving
                // a; an unknown current UIN also leads to the first key.
                List<String> keys = new ArrayList<String>(_dataItems.keySet());
                int i = 0;
                for (int h = 0; h < keys.size(); h++) {
                    if (keys.get(h).equals(_uin)) {
                        i = h + 1;
                    }
                }
                i = (i < keys.size()) ? i : 0;
                _uin = keys.get(i);

                changeTrackingDevice(_uin);
            }
        });

        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        _btnOpenDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as _btnUpOrDown below; both flip the shared _opening flag, so the
                // arrow always matches the pane.
                _opening = !_opening;
                if (_opening) {
                    _layoutDetail.setVisibility(View.VISIBLE);
                    _btnUpOrDown.setBackgroundResource(R.drawable.main_home_foot_arrow_down);
                } else {
                    _layoutDetail.setVisibility(View.GONE);
                    _btnUpOrDown.setBackgroundResource(R.drawable.main_home_foot_arrow_up);
                }
            }
        });

        _btnUpOrDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _opening = !_opening;
                if (_opening) {
                    _layoutDetail.setVisibility(View.VISIBLE);
                    _btnUpOrDown.setBackgroundResource(R.drawable.main_home_foot_arrow_down);
                } else {
                    _layoutDetail.setVisibility(View.GONE);
                    _btnUpOrDown.setBackgroundResource(R.drawable.main_home_foot_arrow_up);
                }
            }
        });

        _btnMapType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips between normal and hybrid; any other type goes back to normal. It needs
                // _googleMap, which exists only after the map callback has run.
                if (_googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {

                    _googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    _btnMapType.setBackgroundResource(R.drawable.main_home_map_pressed);

                } else {

                    _googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    _btnMapType.setBackgroundResource(R.drawable.main_home_map_normal);
                }
            }
        });

        _loading.setVisibility(View.GONE);
    }

    /**
     * Makes item current, redraws its marker icon and fills the pane from its GpsReport and
     * tracker status. ACC reads on only when Ignition equals 1. It calls setIcon on
     * _currentMarker, so the marker must already exist. Thrown exceptions go to the callers, which
     * catch them.
     */
    public void updateInfoPane(DataItemViewModel item) throws ExecutionException, InterruptedException {
        _currentItem = item;
        setMarkerIcon(_currentItem, _currentMarker);
        _tvDeviceName.setText(_currentItem.Tracker.Name);
        _tvSpeed.setText(getString("common_speed") + ": " + Float.toString(_currentItem.GpsReport.Speed) + " km/h");
        _tvLocationTime.setText(getString("track_detail_gps_time") + " " + CommonHelper.formateDate(_currentItem.GpsReport.GpsTime));
        _tvLastestUpdate.setText(getString("track_detail_handle_time") + " " + (CommonHelper.formateDate(_currentItem.GpsReport.HandleTime)));
        String accText = "ACC: " + ((_currentItem.GpsReport.Ignition) == 1 ? getString("common_on") : getString("common_off"));
        _tvAcc.setText(accText);
        TrackerStatusProcessor tracker = new TrackerStatusProcessor(_currentItem, getBaseContext());
        String status = tracker.getTrackerStatusString();
        _tvDeviceStatus.setText(status);

        // With no stored address the view shows a green prompt, and tapping it starts
        // GetAddressTask with the item's coordinates and this view; otherwise the stored address
        // is shown in grey.
        if (_currentItem.GpsReport.Address == null || _currentItem.GpsReport.Address.isEmpty()) {
            _tvAddress.setText(getString("realtime_view_address"));
            _tvAddress.setTextColor(Color.parseColor("#4CAF50"));
            _tvAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new GetAddressTask(_app, _activity, view, _currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng, _tvAddress);
                }
            });
        } else {
            _tvAddress.setText(_currentItem.GpsReport.Address);
            _tvAddress.setTextColor(Color.parseColor("#808080"));
        }
    }

    /**
     * Clears the map, removing the old marker and every trail polyline, then adds a marker at the
     * current item's position and animates the camera there at zoom 16 over 200 ms.
     */
    public void createMapItems() {
        _googleMap.clear();

        int deviceIcon = _mapUtils.getTrackerResourceId2(_currentItem);
        Matrix matrix = _mapUtils.getMatrix(_currentItem);
        // The icon is decoded, scaled to the default marker size and rotated by the item's matrix;
        // here the result feeds only the icon generator, which supplies the anchor values.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), deviceIcon);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);

        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

        IconGenerator iconGen = new CustomIconGenerator(getApplicationContext(), rotatedBitmap);

        MarkerOptions markerOptions = new MarkerOptions().
                position(new LatLng(_currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng));
        // The anchor is the generator's anchor moved left by 0.13 and up by 0.35 of the icon size.
        markerOptions.anchor(iconGen.getAnchorU() - (float) .13, iconGen.getAnchorV() - (float) .35);

        _currentMarker = _googleMap.addMarker(markerOptions);

        // The visible icon is set by setMarkerIcon, which is also what updateInfoPane uses on each
        // refresh.
        setMarkerIcon(_currentItem, _currentMarker);

        CameraPosition cameraPosition = new CameraPosition.Builder().target(_currentMarker.getPosition()).zoom(16).build();
        _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200, null);

    }

    /**
     * The icon resource is chosen from item, while the rotation matrix is read from _currentItem;
     * all shown callers pass _currentItem, so both come from the same item. The bitmap is scaled
     * without filtering, then rotated with filtering.
     */
    public void setMarkerIcon(DataItemViewModel item, Marker marker) {
        int deviceIcon = _mapUtils.getTrackerResourceId2(item);
        Matrix matrix = _mapUtils.getMatrix(_currentItem);
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), deviceIcon);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);

        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(rotatedBitmap));
    }

    /**
     * Unknown or expired UINs are ignored and the current device stays shown.
     */
    public void changeTrackingDevice(String uin) {

        if (_app.DataItems.get(uin) != null && _app.DataItems.get(uin).Tracker.Expired) {
            return;
        } else if (_app.DataItems.get(uin) == null) {
            return;
        }

        _loading.setVisibility(View.VISIBLE);

        if (_runnable != null) {
            // _handler is never null here, because animateMarkerAndLine sets it before it sets
            // _runnable.
            _handler.removeCallbacks(_runnable);
        }

        // Must run before _currentItem is reassigned, or the observer would stay attached to the
        // old item and keep moving the new marker.
        _app.deleteObserver(_observer, _currentItem);

        _currentItem = _dataItems.get(uin);
        // The new marker has to exist before updateInfoPane, which sets the icon on
        // _currentMarker. If updateInfoPane throws, the observer is not registered for the new
        // item and the loading overlay stays visible.
        createMapItems();
        try {
            updateInfoPane(_currentItem);

            _app.registerObserverOneItem(_observer, _currentItem);

            _loading.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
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
        // Detaches from the current item so the application stops notifying this destroyed
        // activity.
        _app.deleteObserver(_observer, _currentItem);
        _mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        _mMapView.onLowMemory();
    }

    /**
     * Notifications are handled on the UI thread through runOnUiThread, because they touch views
     * and the map. data, when present, is the animation duration in milliseconds as a Long; null
     * gives 20000 ms.
     */
    @Override
    public void update(Observable observable, Object data) {

        final DataItemViewModel item = (DataItemViewModel) observable;
        // The target position is read now, before the UI work is posted.
        final LatLng position = new LatLng(item.GpsReport.Lat, item.GpsReport.Lng);

        final long milis = (data != null) ? (Long) data : 20000;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Failures refreshing the pane are dropped so the marker still moves.
                try {
                    updateInfoPane(item);
                } catch (Exception e) {
                }

                // Before the map is ready there is no map or marker to move yet.
                if (_googleMap == null || _currentMarker == null) return;

                // Each notification adds a new red polyline, so every move draws its own trail
                // segment; createMapItems clears them all.
                PolylineOptions rectOptions = new PolylineOptions();
                Polyline polyline = _googleMap.addPolyline(rectOptions.color(Color.RED));

                animateMarkerAndLine(_googleMap, _currentMarker, position, milis, polyline);
            }
        });
    }

    /**
     * Moves marker from its current position to toPosition in linear steps about 16 ms apart,
     * adding each step to polyline. start and startLatLng are fixed once, so every frame
     * interpolates from the same origin. The new Handler is bound to the calling thread's looper,
     * which is the UI thread when called from update.
     */
    public void animateMarkerAndLine(final GoogleMap map, final Marker marker, final LatLng toPosition, final long durationInMs,
                                     final Polyline polyline) {
        _handler = new Handler();
        final long start = SystemClock.uptimeMillis();

        final LatLng startLatLng = marker.getPosition();

        final Interpolator interpolator = new LinearInterpolator();

        // The older animation for this marker sees its flag on its next frame, snaps to its own
        // target and stops posting.
        if (_animateMarkers.containsKey(marker)) {
            _animateMarkers.get(marker).CancelFlag = true;
        }

        _runnable = new RunnableWithCancelFlag() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Linear, so t is just the elapsed fraction. Example: start latitude 10, target
                // 11, duration 20000 ms, elapsed 5000 ms gives t = 0.25 and latitude 0.25·11 +
                // 0.75·10 = 10.25.
                float t = interpolator.getInterpolation((float) elapsed / durationInMs);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;

                // A NaN frame returns without reposting, which ends the animation; a zero duration
                // on a frame with zero elapsed time gives 0/0 and ends here.
                if (Double.isNaN(lat) || Double.isNaN(lng)) {
                    Log.w("RealTime", "invalid lat lng");
                    return;
                }
                marker.setPosition(new LatLng(lat, lng));
                if (polyline != null) {
                    // Each frame appends its interpolated point to the trail and writes the whole
                    // list back to the polyline.
                    List<LatLng> pts = polyline.getPoints();
                    pts.add(new LatLng(lat, lng));
                    Log.v("PointsSize", "" + pts.size());
                    polyline.setPoints(pts);
                }

                // Frames keep coming until t reaches 1 or a newer animation sets the cancel flag.
                if (CancelFlag) {
                    marker.setPosition(toPosition);
                } else if (t < 1.0) {
                    // Post again 16ms later.
                    _handler.postDelayed(this, 16);
                }
            }
        };

        // Recorded before posting so a later call can find and cancel this runnable.
        _animateMarkers.put(marker, _runnable);
        _handler.post(_runnable);
    }

}
