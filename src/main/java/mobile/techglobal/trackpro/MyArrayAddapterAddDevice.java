/*
 * Lists products as selectable devices and marks the one whose name equals SelectedDeviceName.
 * Tapping a row stores that row's name and calls notifyDataSetChanged. The redraw runs getView
 * again, and the row whose name matches gets the selected image and copies its gp_uin into
 * SelectedDeviceUin. Callers read the two public fields to learn the choice.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.Product;

public class MyArrayAddapterAddDevice extends ArrayAdapter<Product> {

	Activity context;
	int layoutId;
	ArrayList<Product> myArray;
	public String SelectedDeviceName;
	/**
	 * Stays null until a row whose name matches SelectedDeviceName is drawn. If several products
	 * share that name, each of them is marked, and the uin of the last one drawn is kept.
	 */
	public String SelectedDeviceUin;

	public MyArrayAddapterAddDevice(Activity context, int layoutId, ArrayList<Product> myArray, String SelectedDeviceName) {
		super(context, layoutId, myArray);

		this.context = context;
		this.layoutId = layoutId;
		this.myArray = myArray;
		this.SelectedDeviceName = SelectedDeviceName;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final LayoutInflater inflater = context.getLayoutInflater();
		view = inflater.inflate(layoutId, null);
		if (myArray.size() > 0 && position >= 0) {
			final Product product = myArray.get(position);

			TextView deviceNameTv = (TextView) view.findViewById(R.id.device_name);
			deviceNameTv.setText(product.gp_name);

			final ImageView mark = (ImageView) view.findViewById(R.id.chkDevice);
			// The match is by name, not uin, so the initial selection passed to the constructor
			// must be a device name.
			if (product.gp_name.equals(SelectedDeviceName)) {
				SelectedDeviceUin = product.gp_uin;
				mark.setImageResource(R.drawable.sub_group_selected);
			} else mark.setImageResource(R.drawable.sub_group_unselected);
		}

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Product selectedDevice = myArray.get(position);

				SelectedDeviceName = selectedDevice.gp_name;
				// Only the name is stored here. The uin is filled in by getView while the list
				// redraws after this call, not at the moment of the tap.
				notifyDataSetChanged();
			}

		});

		return view;
	}

}
