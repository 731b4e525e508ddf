/*
 * Lets the user create or edit a circular alarm area (fence) for a device on a Google map, then
 * register or delete it on the server. onCreate binds the views, takes the area from the "area"
 * intent extra or builds a new one with getArea, and hands it to Initialize. Initialize copies the
 * area into shared fields (_areaRadius, _in, _out, _fenceId) and wires the listeners; the map
 * callback creates _marker and _circle. The seek bar, the map taps and the flag icons change those
 * fields. Save reads the circle's centre and the fields; Delete uses only _fenceId.
 */
package mobile.techglobal.trackpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobile.techglobal.trackpro.business.DeleteAlarmAreaTask;
import mobile.techglobal.trackpro.business.RegisterAlarmAreaTask;
import mobile.techglobal.trackpro.models.Area;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;

public class AddAreaActivity extends BaseActivity {
    private RelativeLayout _addDeviceLayout;
    private TrackProApplication _app;
    private MyArrayAddapterAddDevice _adapter = null;
    private GoogleMap _googleMap;
    private ListView _lvDevice = null;
    private TextView _areaName;
    private RelativeLayout _btnBack;
    private RelativeLayout _editAreaNameLayout;
    private RelativeLayout _btnCancleEditName;
    private MapView _mMapView;
    private RelativeLayout _btnSave;
    private RelativeLayout _btnDelete;
    private SeekBar _seekBar;
    /**
     * Radius in metres. getArea uses it as the radius of a new area, Initialize replaces it with
     * the area's stored radius, and the seek bar rewrites it as progress × 5.
     */
    private Double _areaRadius = (double) 200;
    private ImageView _alertOnIn;
    private ImageView _alertOnOut;
    private TextView _addressSearch;
    /**
     * Alert flags for entering (_in) and leaving (_out) the area; the icons toggle them and Save
     * sends both to the server.
     */
    private boolean _in;
    private boolean _out;
    private Circle _circle;
    private TextView _openAddDevice;
    private EditText _editAreaName;
    /**
     * Taken from the area in Initialize, so it is a fresh UUID for a new area and the existing id
     * when editing; both Save and Delete send it.
     */
    private String _fenceId;
    private Marker _marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_area);
        _app = (TrackProApplication) getApplication();
        _lvDevice = (ListView) findViewById(R.id.device_listview);
        _addressSearch = (EditText) findViewById(R.id.addressSearch);
        // The same product list goes to the device-picker adapter on every Initialize call.
        ArrayList<Product> products = (ArrayList<Product>) _app.Products;
        _openAddDevice = (TextView) findViewById(R.id.add_device);
        _areaName = (TextView) findViewById(R.id.area_name);
        _addDeviceLayout = (RelativeLayout) findViewById(R.id.add_device_layout);
        _btnBack = (RelativeLayout) findViewById(R.id.btn_back);
        _editAreaNameLayout = (RelativeLayout)findViewById(R.id.edit_area_name_layout);
        _btnCancleEditName = (RelativeLayout) findViewById(R.id.btn_cancel_edit_name);
        _btnSave = (RelativeLayout) findViewById(R.id.btn_save);
        _btnDelete = (RelativeLayout)findViewById(R.id.btn_delete_area);

        _seekBar = (SeekBar) findViewById(R.id.edit_radius_seekbar);
        _alertOnIn = (ImageView) findViewById(R.id.alertOnIn);
        _alertOnOut = (ImageView) findViewById(R.id.alertOnOut);
        _editAreaName = (EditText)findViewById(R.id.ed_area_name);


        _addressSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                // Only the search action is consumed; returning false lets other editor actions
                // keep their default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        //init google map
        _mMapView = (MapView) findViewById(R.id.mapView);
        // MapView needs the activity's lifecycle calls forwarded; onResume is called at once so
        // the map can render before getMapAsync is used.
        _mMapView.onCreate(savedInstanceState);
        _mMapView.onResume();

        RelativeLayout dialog = _addDeviceLayout;
        RelativeLayout btnFinish = (RelativeLayout)dialog.findViewById(R.id.btnFinish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing DataItems entry gives null, which getArea turns into a default area.
                // Initialize then runs again, so choosing another device starts a new fence with a
                // new UUID rather than editing the current one.
                dialog.setVisibility(View.GONE);
                DataItemViewModel dataItem = _app.DataItems.get(_adapter.SelectedDeviceUin);
                Area area = getArea(dataItem, _adapter.SelectedDeviceName);
                Initialize(area, products);
            }
        });

        Area area = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            area = (Area) bundle.getSerializable("area");
        }
        // With no area passed in, a new area is built from the app's current item and its product
        // name.
        if (area == null) {
            area = getArea(_app.CurrentItem, _app.CurrentItem.Product.gp_name);
        }
        Initialize(area, products);
    }

    /**
     * Moves only the camera to the first geocoder match, at zoom 15. The marker and circle stay
     * where they were, so the saved position changes only when the map is tapped. Any exception,
     * such as a failed lookup, is printed and the camera does not move.
     */
    private void performSearch(String address) {
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

        try {
            // at most 5 results are requested
            List<Address> addressList = geocoder.getFromLocationName(address, 5);

            if (addressList.size() > 0) {
                Double lat = addressList.get(0).getLatitude();
                Double lng = addressList.get(0).getLongitude();
                LatLng latLng = new LatLng(lat, lng); // these are the coordinates of the location you want
                _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f)); // move to the location with zoom 15

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call makes a new UUID, so every area built here is a new fence. With no data item, it
     * uses the fixed fallback coordinates, radius "200", and the alias as both name and device
     * name. Otherwise it takes the device's last GPS report if there is one, and its uin and name;
     * Name is not set in that branch.
     */
    private Area getArea(DataItemViewModel dataItem, String alias) {
        Area area = new Area();
        area.Id = UUID.randomUUID().toString();
        double InitialLatitude = 21.046369;
        double InitialLongitude = 105.805487;

        if (dataItem == null) {
            area.Lat = InitialLatitude;
            area.Lng = InitialLongitude;
            area.Radius = "200";
            area.Name = alias;
            area.DeviceName = alias;
            return area;
        }
        area.Lat = dataItem.GpsReport != null ? dataItem.GpsReport.Lat : InitialLatitude;
        area.Lng = dataItem.GpsReport != null ? dataItem.GpsReport.Lng : InitialLongitude;
        // Stored as a whole-number string because Initialize parses it with Integer.parseInt. For
        // example, 200.0 → intValue 200 → "200".
        area.Radius = String.format("%1s", _areaRadius.intValue());
        area.DeviceUin = dataItem.Product.gp_uin;
        area.DeviceName = dataItem.Product.gp_name;

        return area;
    }

    /**
     * Binds an area to the screen. It rebuilds the device adapter with the area's device selected,
     * restores the radius and the flags, positions the seek bar, registers every listener, and
     * asks for the map asynchronously. A second call replaces all listeners and, through
     * _googleMap.clear(), the old marker and circle.
     */
    private void Initialize(Area area, ArrayList<Product> products) {
        _adapter = new MyArrayAddapterAddDevice(this, R.layout.custom_item_add_device_layout, products, area.DeviceName);
        _lvDevice.setAdapter(_adapter);

        // Radius must be an integer string, or parseInt throws here before anything is drawn.
        _areaRadius = (double) Integer.parseInt(area.Radius);
        _in = area.In;
        _alertOnIn.setImageResource(_in ? R.drawable.fill_selected : R.drawable.fill_normal);
        _out = area.Out;
        _alertOnOut.setImageResource(_out ? R.drawable.fill_selected : R.drawable.fill_normal);
        double radius = 500;
        // Maps metres to seek-bar progress at 5 m per step. For example, 200 / 500 × 100 = 40, and
        // the listener maps 40 back to 200.0. intValue truncates, so a radius of 203 becomes 40
        // and then 200 m once the listener runs.
        double progressValue = (Double.parseDouble(area.Radius) / radius) * 100;
        // On the first call the seek-bar listener is not set yet, so _areaRadius keeps the parsed
        // value. On later calls the earlier listener fires and recomputes it from the truncated
        // progress.
        _seekBar.setProgress(new Double(progressValue).intValue());

        _alertOnIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _in = !_in;
                _alertOnIn.setImageResource(_in ? R.drawable.fill_selected : R.drawable.fill_normal);
            }
        });
        _alertOnOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _out = !_out;
                _alertOnOut.setImageResource(_out ? R.drawable.fill_selected : R.drawable.fill_normal);
            }
        });

        _areaName.setText(area.DeviceName);
        _editAreaName.setText(area.Name);
        _fenceId = area.Id;
        LatLng postion = new LatLng(area.Lat, area.Lng);

        // The callback runs after Initialize has returned. Until then _googleMap, _marker and
        // _circle are unset, which is why the seek-bar listener checks _circle for null.
        _mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                _googleMap = googleMap;
                // Clearing first means a repeated Initialize leaves only one marker and one circle
                // on the map.
                _googleMap.clear();
                MarkerOptions options = new MarkerOptions()
                        .position(postion)
                        .anchor(0.5f, 0.5f)
                        .title("Bán kính")
                        .snippet(String.valueOf(_areaRadius) + "m");

                _marker = _googleMap.addMarker(options);

                // drawMarker works on _marker, so it must come after addMarker has assigned it.
                drawMarker(postion);
                _marker.showInfoWindow();
                _circle = _googleMap.addCircle(new CircleOptions()
                        .center(postion)
                        .radius(_areaRadius)
                        .strokeWidth(1)
                        .strokeColor(Color.parseColor("#80e75b5b"))
                        .fillColor(Color.parseColor("#80e75b5b")));

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(postion)      // Sets the center of the map to the area position
                        .zoom(16)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                // A tap moves both the marker and the circle. The circle's centre is the position
                // Save stores, so this is how the user places the fence.
                _googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        _marker.setPosition(latLng);
                        drawMarker(latLng);
                        _circle.setCenter(latLng);
                        _circle.setRadius(_areaRadius);
                    }
                });
            }
        });

        _openAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _addDeviceLayout.setVisibility(View.VISIBLE);
            }
        });
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _addDeviceLayout.setVisibility(View.GONE);
            }
        });
        _btnCancleEditName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _editAreaNameLayout.setVisibility(View.GONE);
            }
        });
        // The device uin is fixed when Initialize runs. Save sends the device chosen then, even if
        // the picker selection changes later without pressing Finish.
        final String uin = area.DeviceUin;
        _btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from _circle, so the map callback must have run first.
                // Before that, this throws, the outer catch prints it, and the screen stays open
                // with nothing sent.
                try {
                    double lat = _circle.getCenter().latitude;
                    double lng = _circle.getCenter().longitude;
                    Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                    // Reverse geocoding only supplies a display address; with no result, or when
                    // the lookup fails, the address stays empty and the fence is still saved.
                    String address = "";
                    // Reverse geocoding is only used for a display address. With no result, or
                    // when the lookup fails, the address stays empty and the fence is still saved.
                    try {
                        List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);
                        if (addressList != null && addressList.size() > 0) {
                            address = String.format("%s, %s, %s, %s", addressList.get(0).getAddressLine(0), addressList.get(0).getLocality(), addressList.get(0).getAdminArea(), addressList.get(0).getCountryName());

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String fenceName = _editAreaName.getText().toString();
                    // get() waits for the task to finish, so the screen closes only after
                    // registration returns. A failure in the task lands in the outer catch and
                    // keeps the screen open.
                    new RegisterAlarmAreaTask(_app, _app.Settings.ServerAddress, _fenceId, fenceName, uin, lat, lng, new Double(_areaRadius).intValue(), address, _in, _out).execute().get();

                    // onOff is "ON" if either flag is set. inOutText is "IN" or "OUT" only when
                    // exactly one flag is set, and stays empty when both or neither are set.
                    String inOutText = "";
                    String onOff = _in || _out ? "ON" : "OFF";
                    if(_in && !_out)
                        inOutText = "IN";
                    if(_out && !_in)
                        inOutText = "OUT";

                    // The command text is only written to the log here; nothing else in this
                    // method uses it.
                    String message = String.format("{ command: 'fence', uin: '%s', onOrOff: '%s', lat: %s, lng: %s, radius: %s, inOut: '%s' }", uin, onOff, lat, lng, new Double(_areaRadius).intValue(), inOutText);

                    Log.i("message-------", message);

                    onBackPressed();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        _btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Deletes under the user picked in ActivitySwitchUser when there is one,
                    // otherwise under the logged-in user. get() waits for the task, so the screen
                    // closes only after it finishes.
                    new DeleteAlarmAreaTask(_app, _app.Settings.ServerAddress, (ActivitySwitchUser.SelectedUser == null ? _app.CurrentUser : ActivitySwitchUser.SelectedUser).gu_userid, _fenceId).execute().get();
                    onBackPressed();
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Converts progress to metres. For example, 41 × 500 / 100 = 205.0. The field
                // updates even before the map is ready, so the circle drawn later starts with the
                // latest radius.
                _areaRadius = (i * 500) / 100d;
                if (_circle == null) {
                    return;
                }
                _circle.setRadius(_areaRadius);
                _marker.setTitle("Bán kính");
                _marker.setSnippet(String.valueOf(_areaRadius) + "m");
                _marker.showInfoWindow();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Each button moves the bar one step, which is 5 m. setProgress fires onProgressChanged,
        // which redraws the circle and the marker snippet.
        findViewById(R.id.btn_down_radius).setOnClickListener(c -> _seekBar.setProgress(_seekBar.getProgress() - 1));
        findViewById(R.id.btn_up_radius).setOnClickListener(c -> _seekBar.setProgress(_seekBar.getProgress() + 1));
    }

    /**
     * Builds a square icon from the device drawable at 1.2 × normalMarkerWidth on both sides. The
     * bitmap is decoded and scaled again on every call. The matrix is the identity, so
     * createBitmap makes an untransformed copy, and the marker is also moved to latLng.
     */
    public void drawMarker(LatLng latLng) {
        int mCarHeight = (int) Math.round(getResources().getDimension(R.dimen.normalMarkerWidth) * 1.2);
        int mCarWidth = (int) Math.round(getResources().getDimension(R.dimen.normalMarkerWidth) * 1.2);

        Matrix matrix = new Matrix();
        Bitmap bitmapMarker = BitmapFactory.decodeResource(getResources(), R.drawable.device_list_icon);

        bitmapMarker = Bitmap.createScaledBitmap(bitmapMarker, mCarWidth, mCarHeight, false);
        bitmapMarker = Bitmap.createBitmap(bitmapMarker, 0, 0, bitmapMarker.getWidth(), bitmapMarker.getHeight(), matrix, true);

        _marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapMarker));
        _marker.setPosition(latLng);
    }
}
