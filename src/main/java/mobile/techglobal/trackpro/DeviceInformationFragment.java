/*
 * Fills the seven text views of its layout from a VehicleInfo given to its constructor, with no
 * further lookup or formatting.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobile.techglobal.trackpro.models.VehicleInfo;

/**
 * A simple {@link Fragment} subclass.
 */
public class DeviceInformationFragment extends FragmentBase {

    TrackProApplication _app;
    VehicleInfo _model;

    /**
     * A fragment rebuilt through this constructor has no model, so onCreateView returns the layout
     * unfilled.
     */
    public DeviceInformationFragment() {
    }

    public DeviceInformationFragment(VehicleInfo model) {
        this._model = model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_information, container, false);

        _app = (TrackProApplication)getActivity().getApplication();

        // Returning early with no model leaves the inflated layout's default texts on screen.
        if (this._model == null) return view;

        // Any exception while filling, such as a missing view id, is printed, and the partly
        // filled view is still returned.
        try {
            TextView plateNumber  = view.findViewById(R.id.tv_plate_number);
            plateNumber.setText(_model.plateNumber);

            TextView deviceName = view.findViewById(R.id.tv_device_name);
            deviceName.setText(_model.model);

            TextView imei = view.findViewById(R.id.tv_device_imei);
            imei.setText(_model.imei);

            TextView simNumber = view.findViewById(R.id.tv_sim_number);
            simNumber.setText(_model.simNumber);

            TextView simType = view.findViewById(R.id.tv_sim_type);
            simType.setText(_model.simType);

            TextView gprs = view.findViewById(R.id.tv_device_gprs);
            gprs.setText(_model.gprs);

            TextView endDate = view.findViewById(R.id.tv_end_date);
            endDate.setText(_model.expiredDate);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }
}
