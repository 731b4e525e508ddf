/*
 * Fills the vehicle status page from two sources. The application's shared DataItems map, looked
 * up by the activity's "uin" extra, supplies the item behind the signal line through
 * TrackerStatusProcessor. The VehicleInfo given to the constructor fills every other field. When
 * that record has an empty address, the address line becomes a tappable prompt. Tapping it
 * reverse-geocodes the record's coordinates and writes the result back into the shared item.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.VehicleInfo;

public class DeviceStatusFragment extends FragmentBase {
    TextView _addressTv;
    TrackProApplication _app;
    FrameLayout _loading;
    private Context _context;
    private String _uin;

    /**
     * onCreateView replaces this with the application's own map. Changes made through _currentItem
     * are therefore seen by any code reading TrackProApplication.DataItems.
     */
    public HashMap<String, DataItemViewModel> _dataItems = new HashMap<>();
    private DataItemViewModel _currentItem;

    VehicleInfo _model;

    /**
     * Used when the system re-creates the fragment. _model is then null, so onCreateView returns
     * right after filling the signal line.
     */
    public DeviceStatusFragment() {
    }

    public DeviceStatusFragment(VehicleInfo model) {
        this._model = model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_status, container, false);
        _app = (TrackProApplication) getActivity().getApplication();
        _uin = getActivity().getIntent().getExtras().getString("uin");
        _dataItems = _app.DataItems;
        // Null when the map has no entry for this uin, and that null is passed to
        // TrackerStatusProcessor unchanged.
        _currentItem = _dataItems.get(_uin);

        _context = getContext();

        _loading = (FrameLayout) view.findViewById(R.id.ly_loading);
        _addressTv = (TextView) view.findViewById(R.id.tv_device_address);

        BaseActivity activity = ((BaseActivity) getActivity());
        TrackerStatusProcessor trackerStatusProcessor = new TrackerStatusProcessor(_currentItem, getActivity().getBaseContext());
        TextView signalTxt = (TextView) view.findViewById(R.id.tv_device_signal);
        // Filled before the _model check so the signal status appears even when no vehicle record
        // was supplied.
        signalTxt.setText(trackerStatusProcessor.getTrackerStatusString());

        if (_model == null) return view;

        // One try block covers every field. The first exception leaves all later views with their
        // layout defaults and is only printed.
        try {
            TextView tvDeviceNumber = (TextView) view.findViewById(R.id.tv_device_name);
            tvDeviceNumber.setText(_model.plateNumber);

            TextView acc = (TextView) view.findViewById(R.id.acc);
            acc.setText(_model.ignition);

            TextView tvDeviceSpeed = (TextView) view.findViewById(R.id.tv_device_speed);
            // Appends the unit with no space, so a speed of 45 shows as 45km/h.
            tvDeviceSpeed.setText(_model.speed + "km/h");

            _addressTv.setText(_model.address);
            // Only an exactly empty string counts as no address. A null address throws at equals
            // and lands in the catch below, so the address and all fields after it stay unfilled.
            if (_model.address.equals("")) {
                _addressTv.setText(activity.getString("realtime_view_address"));
                // The green colour marks the prompt. A supplied or resolved address is shown in
                // gray instead.
                _addressTv.setTextColor(Color.parseColor("#4CAF50"));
                // No address yet: resolve it from the coordinates when tapped
                _addressTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for at most one match for the record's latitude and longitude. An
                        // IOException is only printed and leaves the prompt in place.
                        Geocoder geocoder = new Geocoder(v.getContext(), Locale.getDefault());
                        try {
                            List<Address> addresses = geocoder.getFromLocation(_model.lat, _model.lng, 1);
                            // With no match the prompt stays unchanged, so a later tap tries the
                            // lookup again.
                            if (addresses == null || addresses.size() <= 0) {
                                return;
                            }
                            // Joins address line, locality, admin area and country with commas.
                            // %1s is only a minimum width of one, so each part prints like %s, and
                            // a missing part prints as null.
                            String result = String.format("%1s, %2s, %3s, %4s", addresses.get(0).getAddressLine(0), addresses.get(0).getLocality(), addresses.get(0).getAdminArea(), addresses.get(0).getCountryName());
                            _addressTv.setText(result);
                            _addressTv.setTextColor(Color.parseColor("#808080"));
                            // Stores the text in the shared item, not in _model.address. A new
                            // fragment built from the same record shows the prompt again.
                            _currentItem.GpsReport.Address = result;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {

                _addressTv.setText(_model.address);
                _addressTv.setTextColor(Color.parseColor("#808080"));
            }

            TextView lastTime = (TextView) view.findViewById(R.id.tv_last_time);
            lastTime.setText(_model.gpsTime);

            TextView locationTime = (TextView) view.findViewById(R.id.tv_location_time);
            locationTime.setText(_model.handleTime);

            TextView lat = (TextView) view.findViewById(R.id.tv_lat);
            // String concatenation turns the number into text, so 10.5 shows as 10.5.
            lat.setText(_model.lat + "");

            TextView lng = (TextView) view.findViewById(R.id.tv_lng);
            lng.setText(_model.lng + "");

            TextView doors = (TextView) view.findViewById(R.id.tv_device_door);
            doors.setText(_model.door);

            TextView airCondition = (TextView) view.findViewById(R.id.tv_device_aircondition);
            airCondition.setText(_model.airCondition);

            TextView driverName = (TextView) view.findViewById(R.id.tv_driver_name);
            driverName.setText(_model.driverName);

            TextView driverLicense = (TextView) view.findViewById(R.id.tv_driver_license);
            driverLicense.setText(_model.driverLicense);

            TextView driverPhone = (TextView) view.findViewById(R.id.tv_driver_phone);
            driverPhone.setText(_model.phone);

            TextView drivingTime = (TextView) view.findViewById(R.id.tv_driving_time);
            drivingTime.setText(_model.continuousDrivingDuration);

            TextView dayDrivingTime = (TextView) view.findViewById(R.id.tv_day_driving_time);
            dayDrivingTime.setText(_model.drivingTimeInDay);

            TextView overSpeed = (TextView) view.findViewById(R.id.tv_over_speed);
            overSpeed.setText(_model.numberOfOverSpeed + "");

            TextView managerUnit = (TextView) view.findViewById(R.id.tv_manager_unit);
            managerUnit.setText(_model.province);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Brings the overlay to the front, then shows or hides it. Does nothing when the inflated
     * layout has no ly_loading view.
     */
    protected void showLoading(boolean isShown) {
        if (_loading == null)
            return;
        _loading.bringToFront();
        if (isShown)
            _loading.setVisibility(View.VISIBLE);
        else
            _loading.setVisibility(View.GONE);
    }
}
