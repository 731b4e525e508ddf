/*
 * Lists warnings, one freshly inflated row each, grouped under date headers. The caller passes
 * _indexes, the positions whose row carries a header, and every other row hides its header block.
 * Each row shows an icon chosen by CommonHelper.getIconIdByAlarm, a name and content split from
 * VietnameseContent, a description or a timestamp in its place, and the time. Tapping a row opens
 * LocationReportActivity with the warning's uin and coordinates.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.Warning;

public class MyArrayAdapterAlarm extends ArrayAdapter<Warning> {
    Activity context;
    int layoutId;
    ArrayList<Warning> myArray;
    /**
     * Positions whose row starts a new group. They are only checked with contains, so their order
     * and any duplicates make no difference.
     */
    ArrayList<Integer> _indexes;

    public MyArrayAdapterAlarm(Activity context, int layoutId,
                               ArrayList<Warning> array, ArrayList<Integer> indexes) {
        super(context, layoutId, array);
        this.context = context;
        this.layoutId = layoutId;
        this.myArray = array;
        _indexes = indexes;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View row = inflater.inflate(layoutId, null);
        if (myArray.size() > 0 && position >= 0) {
            final Warning model = myArray.get(position);

            // position is boxed to Integer, so contains compares by value. A header row shows the
            // day of its own warning, in dd/MM/yyyy.
            if(!_indexes.contains(position)) {
                RelativeLayout layout = (RelativeLayout)row.findViewById(R.id.header_item_view);
                layout.setVisibility(View.GONE);
            } else {
                TextView date = (TextView)row.findViewById(R.id.tv_date);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                date.setText(sdf.format(model.Time));
            }

            ImageView icon = (ImageView)row.findViewById(R.id.warning_icon_img);
            icon.setImageResource(CommonHelper.getIconIdByAlarm(model));

            // Text before the first colon becomes the name, with the colon added back. Text
            // between the first and second colon becomes the content, e.g. "X: Y: Z" gives "X:"
            // and " Y". Text without a colon leaves the content empty.
            String[] contents = myArray.get(position).VietnameseContent.split(":");
            TextView name = (TextView)row.findViewById(R.id.gp_name_tv);
            // An empty content string still splits into one empty element, so the name becomes
            // just ":".
            name.setText(contents[0] + ":");

            TextView title = (TextView) row.findViewById(R.id.tv_content);
            title.setText(contents.length > 1 ? contents[1] : "");

            TextView description = (TextView) row.findViewById(R.id.tv_description);
            description.setText(model.Description);

            // A null or empty description is replaced by the full time and date, so the line is
            // not left blank.
            if(model.Description == null || model.Description.equalsIgnoreCase(""))
                description.setText(new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(model.Time));

            TextView time = (TextView) row.findViewById(R.id.tv_time);
            time.setText(new SimpleDateFormat("HH:mm").format(model.Time));

            // Each row's listener captures that row's warning and passes its Uin, Lat and Lng as
            // the extras "uin", "lat" and "lng".
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, LocationReportActivity.class);
                    intent.putExtra("uin", model.Uin);
                    intent.putExtra("lat", model.Lat);
                    intent.putExtra("lng", model.Lng);
                    context.startActivity(intent);
                }
            });
        }
        return row;
    }
}
