package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.Contact;

/**
 * Contact rows. The four caption strings passed in are applied to every row.
 */
public class MyArrayAdapterContact extends ArrayAdapter<Contact> {
    Activity context;
    int layoutId;
    ArrayList<Contact> myArray;
	/**
	 * Captions for tv_title_row1 to tv_title_row4, identical on all rows.
	 */
	String _title1, _title2, _title3, _title4;
    public MyArrayAdapterContact(Activity context, int layoutId,
			ArrayList<Contact> array, String title1, String title2, String title3, String title4) {
        super(context, layoutId, array);
        this.context = context;
        this.layoutId = layoutId;
        this.myArray = array;
		_title1 = title1;
		_title2 = title2;
		_title3 = title3;
		_title4 = title4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View row = inflater.inflate(layoutId, null);
        // Only the contact fields depend on this check. The captions below are set even when the
        // list is empty.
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
		((TextView)row.findViewById(R.id.tv_title_row1)).setText(_title1);
		((TextView)row.findViewById(R.id.tv_title_row2)).setText(_title2);
		((TextView)row.findViewById(R.id.tv_title_row3)).setText(_title3);
		((TextView)row.findViewById(R.id.tv_title_row4)).setText(_title4);
        return row;
    }
}
