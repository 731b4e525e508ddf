/*
 * Renders one row of a per-vehicle distance report from a DistanceReportModel. The row shows the
 * model's plate number, the item's rounded driving distance, its start and end addresses, and a
 * time-range label. The adapter's count and getView's lookup both come from model.items.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;

import mobile.techglobal.trackpro.models.report.DistanceReportItem;
import mobile.techglobal.trackpro.models.report.DistanceReportModel;

public class MyArrayAdapterDistanceReportDetail extends ArrayAdapter<DistanceReportItem> {

    Activity mContext;
    int mLayoutId;
    DistanceReportModel model;


    public MyArrayAdapterDistanceReportDetail(Activity mContext, int mLayoutId, DistanceReportModel model) {
        super(mContext, mLayoutId, model.items);

        this.mContext = mContext;
        this.mLayoutId = mLayoutId;
        this.model = model;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Each call inflates a new row without a parent, and convertView is not reused.
        View row = mContext.getLayoutInflater().inflate(mLayoutId, null);

        // When the list is empty or the position is negative, the row is returned with no data
        // filled in.
        if (model.items.size() > 0 && position >= 0){
            DistanceReportItem item = model.items.get(position);

            TextView plateNumber = row.findViewById(R.id.plate_number_tv);
            TextView drivingDistance = row.findViewById(R.id.driving_distance_tv);
            TextView startAddress = row.findViewById(R.id.start_address_tv);
            TextView endAddress = row.findViewById(R.id.end_address_tv);
            TextView dateLbl = row.findViewById(R.id.date_time_tv);

            plateNumber.setText(model.plateNumber);
            double distance = item.drivingDistance;
            // Rounding to two decimals works like this: 5.678 × 100 = 567.8, which rounds to 568
            // and then divides to 5.68. String concatenation of the double prints 5.0 for a whole
            // value.
            distance = Math.round(distance * 100);
            distance = distance / 100;
            drivingDistance.setText(distance + "");
            // Selected state lets a marquee-styled TextView scroll long text; the address fields
            // below rely on it too.
            drivingDistance.setSelected(true);

            startAddress.setText(item.startAddress);
            startAddress.setSelected(true);

            endAddress.setText(item.endAddress);
            endAddress.setSelected(true);

            // Produces "HH:mm đến HH:mm Ngày dd/MM/yyyy", with the day taken from startDate only.
            // The formats use the device's default locale and time zone.
            SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfD = new SimpleDateFormat("dd/MM/yyyy");
            dateLbl.setText(sdfT.format(item.startDate) + " đến " + sdfT.format(item.endDate) +
                    " Ngày " + sdfD.format(item.startDate));
        }

        return row;
    }
}
