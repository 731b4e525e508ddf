/*
 * Lists contact entries, one freshly inflated row each, pairing four values from a Contact (area,
 * phone, hotline, tech supporter) with four title labels. The titles are passed once to the
 * constructor and applied to every row, while the values change per row. With an empty list or a
 * negative position a row still gets its titles but no values.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.Contact;

public class MyArrayAdapterContact extends ArrayAdapter<Contact> {
    Activity context;
    int layoutId;
    ArrayList<Contact> myArray;
	/**
	 * Label text for the four title views, the same on every row.
	 */
	String _areaTitle, _phoneTitle, _hotlineTitle, _techSupporterTitle;
    public MyArrayAdapterContact(Activity context, int layoutId,
			ArrayList<Contact> array, String areaTitle, String phoneTitle, String hotlineTitle, String techSupporterTitle) {
        super(context, layoutId, array);
        this.context = context;
        this.layoutId = layoutId;
        this.myArray = array;
		_areaTitle = areaTitle;
		_phoneTitle = phoneTitle;
		_hotlineTitle = hotlineTitle;
		_techSupporterTitle = techSupporterTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View row = inflater.inflate(layoutId, null);
        if (myArray.size() > 0 && position >= 0) {
            Contact model = myArray.get(position);
            TextView area = (TextView)row.findViewById(R.id.tv_area);
            area.setText(model.Area);
            TextView phone = (TextView)row.findViewById(R.id.tv_phone);
            phone.setText(model.Phone);
            TextView hotline = (TextView)row.findViewById(R.id.tv_hotline);
            hotline.setText(model.Hotline);
            TextView techsp = (TextView)row.findViewById(R.id.tv_techsp);
            techsp.setText(model.TechSupporter);
        }
		((TextView)row.findViewById(R.id.tv_title_row1)).setText(_areaTitle);
		((TextView)row.findViewById(R.id.tv_title_row2)).setText(_phoneTitle);
		((TextView)row.findViewById(R.id.tv_title_row3)).setText(_hotlineTitle);
		((TextView)row.findViewById(R.id.tv_title_row4)).setText(_techSupporterTitle);
        return row;
    }
}
