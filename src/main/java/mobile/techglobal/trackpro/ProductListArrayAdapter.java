/*
 * Shows each product as a display-only list row with its name, its gp_uin behind an "IMEI: "
 * label, and its gp_model. getView inflates a new row on every call, takes the product at the
 * position from the list shared with the superclass, and fills three text views. An empty list or
 * a negative position yields an unfilled row.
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

public class ProductListArrayAdapter extends ArrayAdapter<Product> {
	Activity context;
	int layoutId;
	ArrayList<Product> products;

	public ProductListArrayAdapter(Activity context, int layoutId, ArrayList<Product> products) {
		super(context, layoutId, products);

		this.context = context;
		this.layoutId = layoutId;
		this.products = products;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final LayoutInflater inflater = context.getLayoutInflater();
		view = inflater.inflate(layoutId, null);
		if (products.size() > 0 && position >= 0) {
			final Product product = products.get(position);

			TextView productNameTv = (TextView) view.findViewById(R.id.product_name_tv);
			productNameTv.setText(product.gp_name);

			TextView productUinTv = (TextView) view.findViewById(R.id.product_uin_tv);
			// String concatenation turns a null gp_uin into "IMEI: null" rather than an empty
			// label.
			productUinTv.setText("IMEI: " + product.gp_uin);

			TextView productModelTv = (TextView) view.findViewById(R.id.product_model_tv);
			productModelTv.setText(product.gp_model);
		}

		return view;
	}
}
