/*
 * Shows the application's camera-capable products in a ListView: onCreateView keeps only Products
 * whose gp_channels is above zero and hands that list to a MyArrayAdapterDeviceCamera with the
 * device-camera row layout.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.Product;

public class CameraFragment extends FragmentBase {

    ListView mDeviceCameraLv;
    TrackProApplication mApp;
    MyArrayAdapterDeviceCamera mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);

        mApp = (TrackProApplication) getActivity().getApplication();

        mDeviceCameraLv = (ListView) view.findViewById(R.id.device_camera_lv);

        ArrayList<Product> data = new ArrayList<>();
        // Products with gp_channels of zero or less are left out, so if none qualify the list is
        // empty.
        for (Product product : mApp.Products) {
            if (product.gp_channels > 0) {
                data.add(product);
            }
        }
        mAdapter = new MyArrayAdapterDeviceCamera(this.getActivity(),
                mApp, R.layout.custom_item_device_camera_layout, data);
        mDeviceCameraLv.setAdapter(mAdapter);

        return view;
    }
}
