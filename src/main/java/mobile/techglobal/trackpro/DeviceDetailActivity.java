/*
 * Shows the full detail of one tracker, chosen by the "uin" intent extra and read from the
 * application's shared DataItems map. onCreate binds the views and then fills them from that
 * item's GpsReport, Tracker, Product and Driver parts, with the status text coming from
 * TrackerStatusProcessor. When no address is stored, the address view becomes a button that
 * reverse-geocodes the coordinates and writes the result back into the shared item. A tapped
 * driver phone number places a call or asks for the CALL_PHONE permission, and convertTime turns
 * the product's end date into a day/month/year string.
 */
package mobile.techglobal.trackpro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.DataItemViewModel;

import org.jsoup.helper.StringUtil;

public class DeviceDetailActivity extends BaseActivity {
    /**
     * Although it is initialised here, onCreate replaces it with the application's own map, so
     * afterwards it refers to the shared map and not to a private copy.
     */
    public HashMap<String, DataItemViewModel> _dataItems = new HashMap<String, DataItemViewModel>();

    private DataItemViewModel _currentItem;

    private TrackProApplication _app;

    private String _uin = "";
    private TextView _deviceImei, _deviceName,
            _deviceSignal, _speed,
            _address,  _endDate, _driverName, _driverLicense, _driverPhone, _lastTime, _locationTime, _acc, _plateNumber,
            _deviceDoor, _deviceAirCondition;

    private RelativeLayout _btnBackPage;
    private View _currentLayout;
    private Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);

        Intent intent = getIntent();

        if (intent.getExtras() != null) {
            // Without extras _uin stays "", and that empty key is what gets looked up in the map
            // below.
            _uin = (String) intent.getExtras().get("uin");
        }

        _app = (TrackProApplication) getApplication();
        this._dataItems = _app.DataItems;

        // Every field shown on this screen is read from this one item, so it must be present in
        // the map under the uin.
        this._currentItem = this._dataItems.get(_uin);

        this._context = this;

        _deviceImei = findViewById(R.id.tv_device_imei);
        _deviceName = findViewById(R.id.tv_device_name);
        _deviceSignal  = findViewById(R.id.tv_device_signal);
        _speed = findViewById(R.id.tv_device_speed);
        _address = findViewById(R.id.tv_device_address);
        _lastTime = findViewById(R.id.tv_last_time);
        _endDate = findViewById(R.id.tv_device_end_date);

        _driverName = findViewById(R.id.tv_driver_name);
        _driverLicense = findViewById(R.id.tv_driver_license);
        _driverPhone = findViewById(R.id.tv_driver_phone);
        _locationTime = findViewById(R.id.tv_location_time);
        _acc = findViewById(R.id.acc);
        _plateNumber = findViewById(R.id.tv_plate_number);
        _btnBackPage = findViewById(R.id.btn_back_page);

        _deviceDoor = findViewById(R.id.tv_device_door);
        _deviceAirCondition = findViewById(R.id.tv_device_aircondition);

        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A null or empty address gets the green prompt text and a click handler, so the
        // reverse-geocoding only happens when the user asks for it.
        if (_currentItem.GpsReport.Address == null || _currentItem.GpsReport.Address.isEmpty()) {
            _address.setText(getString("realtime_view_address"));
            _address.setTextColor(Color.parseColor("#4CAF50"));
            _address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Geocoder geocoder = new Geocoder(v.getContext(), Locale.getDefault());
                    try {
                        // Asks for at most one result for the report's latitude and longitude, so
                        // only index 0 is ever read below.
                        List<Address> addresses = geocoder.getFromLocation(_currentItem.GpsReport.Lat,
                                _currentItem.GpsReport.Lng, 1);
                        // With no match the handler returns early, leaving the prompt text and the
                        // click handler in place for another try.
                        if (addresses == null || addresses.size() <= 0) return;

                        // Joins the address line, locality, admin area and country with commas; a
                        // missing part is printed as "null" by String.format.
                        String add = String.format("%1s, %2s, %3s, %4s",
                                addresses.get(0).getAddressLine(0),
                                addresses.get(0).getLocality(),
                                addresses.get(0).getAdminArea(),
                                addresses.get(0).getCountryName());

                        _address.setText(add);

                        _address.setTextColor(Color.parseColor("#808080"));
                        // Storing the text back into the shared GpsReport means the next visit
                        // takes the else branch and shows it without geocoding.
                        _currentItem.GpsReport.Address = add;

                        String knownName = addresses.get(0).getPostalCode();
                        String apartment = addresses.get(0).getFeatureName();
                    } catch (IOException ex) {
                        // A geocoder I/O failure is only logged; the view keeps its prompt text.
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            _address.setText(_currentItem.GpsReport.Address);
            _address.setTextColor(Color.parseColor("#808080"));
        }

        _plateNumber.setText(_currentItem.Tracker.Name);
        _deviceImei.setText(_uin);
        _deviceName.setText(_currentItem.Tracker.Model);

        TrackerStatusProcessor trackerStatusProcessor =
                new TrackerStatusProcessor(_currentItem, getBaseContext());

        _deviceSignal.setText(trackerStatusProcessor.getTrackerStatusString());
        // The unit is appended with no space, so a speed of 42 shows as "42km/h".
        _speed.setText(String.valueOf(_currentItem.GpsReport.Speed) + "km/h");
        _lastTime.setText(CommonHelper.formateDate(_currentItem.GpsReport.GpsTime));
        _endDate.setText(convertTime(_currentItem.Product.gp_enddate));
        _locationTime.setText(CommonHelper.formateDate(_currentItem.GpsReport.HandleTime));

        // A missing Driver leaves all three driver fields blank instead of hiding them.
        _driverName.setText(_currentItem.Driver != null ? _currentItem.Driver.FullName : "");
        _driverLicense.setText(_currentItem.Driver != null ? _currentItem.Driver.LicenseNumber : "");
        _driverPhone.setText(_currentItem.Driver != null ? _currentItem.Driver.Phone : "");

        // Only the value 1 counts as on or open; 0 or any other value shows off or closed.
        _acc.setText(_currentItem.GpsReport.Ignition == 1 ? getString("common_on") : getString("common_off"));
        _deviceDoor.setText(_currentItem.GpsReport.Door == 1 ? getString("common_open") : getString("common_close"));
        _deviceAirCondition.setText(_currentItem.GpsReport.AirCondition == 1 ? getString("common_on") : getString("common_off"));

        // The call handler is attached only when a driver exists and the phone number is not
        // blank.
        if (_currentItem.Driver != null && !StringUtil.isBlank(_currentItem.Driver.Phone)) {
            _driverPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + _currentItem.Driver.Phone));
                    // The permission check runs only on API 23 and later, where permissions are
                    // granted at runtime.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (_context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                                == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callIntent);
                        } else {
                            // Request code 1 is used; the call is not placed from here after the
                            // grant, so the user must tap again.
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Parses a "yyyy-MM-dd'T'HH:mm:ss" string and returns only its date as "dd/MM/yyyy"; text
     * after the seconds, such as fractions or a zone, is ignored by parse. A null or unparsable
     * input throws inside the try, so the method returns "".
     */
    public String convertTime(String date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
        Date data = new Date();
        try {
            data = simpleDateFormat.parse(date);
            return sdf2.format(data);
        } catch (Exception ex){
            return "";
        }

    }
}
