/*
 * Shows each product as a list row with its name and its gp_uin behind an "IMEI: " label, with no
 * click handling. getView inflates a new row on every call, reads the product at the position from
 * the list shared with the superclass, and fills two text views. On an empty list the row comes
 * back unfilled.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.Product;

public class MyArrayAdapterSearchProduct extends ArrayAdapter<Product> {

	Activity context;
	int layoutId;
	ArrayList<Product> myArray;

	public MyArrayAdapterSearchProduct(Activity context, int layoutId, ArrayList<Product> myArray) {
		super(context, layoutId, myArray);

		this.context = context;
		this.layoutId = layoutId;
		this.myArray = myArray;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final LayoutInflater inflater = context.getLayoutInflater();
		view = inflater.inflate(layoutId, null);
		if (myArray.size() > 0 && position >= 0) {
			final Product product = myArray.get(position);

			TextView productNameTv = (TextView) view.findViewById(R.id.tv_product_name);
			productNameTv.setText(product.gp_name);

			TextView productUinTv = (TextView) view.findViewById(R.id.tv_product_uin);
			// String concatenation turns a null gp_uin into the text "IMEI: null".
			productUinTv.setText("IMEI: " + product.gp_uin);
		}

		return view;
	}

}
