/*
 * Renders the trips of one vehicle's activity report, one freshly inflated row per entry in
 * model.items. The plate number comes from the shared report model and is the same on every row,
 * while distance, addresses and times come from each item. The constructor gives model.items to
 * ArrayAdapter as the backing list, so the adapter's count and getView read the same items.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import mobile.techglobal.trackpro.models.ActivityDetailReportItem;
import mobile.techglobal.trackpro.models.report.ActivityDetailReportModel;

public class MyArrayAdapterActivityDetailReportDetail extends ArrayAdapter<ActivityDetailReportItem> {
    Activity mContext;
    int mLayoutId;
    ActivityDetailReportModel model;

    public MyArrayAdapterActivityDetailReportDetail(Activity context, int layoutId,
                                       ActivityDetailReportModel model) {
        super(context, layoutId, model.items);
        this.mContext = context;
        this.mLayoutId = layoutId;
        this.model = model;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = mContext.getLayoutInflater();
        View row = inflater.inflate(mLayoutId, null);
        LinearLayout contentLayout = (LinearLayout) row.findViewById(R.id.contentLayout);
        if (model.items.size() > 0 && position >= 0) {

            final ActivityDetailReportItem item = this.model.items.get(position);
            TextView plateNumber = (TextView) row.findViewById(R.id.plate_number_tv);
            TextView drivingDistance = (TextView) row.findViewById(R.id.driving_distance_tv);
            TextView startAddress = (TextView) row.findViewById(R.id.start_address_tv);
            TextView endAddress = (TextView) row.findViewById(R.id.end_address_tv);
            TextView dateTime = (TextView) row.findViewById(R.id.date_time_tv);

            // Every row repeats the report-level plate number rather than a per-item value.
            plateNumber.setText(this.model.plateNumber);

            // Rounds to two decimals by rounding the value times 100: 12.346 gives 1234.6, which
            // rounds to 1235 and shows as "12.35". Whole values keep one decimal, so 3 shows as
            // "3.0".
            drivingDistance.setText("" + Math.round(item.drivingDistance * 100d)/100d);
            // Selecting the view lets its text scroll when the layout gives it marquee
            // ellipsizing, because a marquee runs only on a selected view.
            drivingDistance.setSelected(true);

            startAddress.setText(item.startAddress);
            startAddress.setSelected(true);

            endAddress.setText(item.endAddress);
            endAddress.setSelected(true);

            SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateSdf = new SimpleDateFormat("dd/MM/yyyy");
            // Start and end show only hours and minutes, and the day comes from startDate alone,
            // so a trip that ends on a later day still shows its start day.
            dateTime.setText(timeSdf.format(item.startDate) + " đến " + timeSdf.format(item.endDate) + " Ngày " + dateSdf.format(item.startDate));
        }
        return row;
    }
}
