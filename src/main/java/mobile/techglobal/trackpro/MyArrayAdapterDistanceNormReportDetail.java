/*
 * Renders one row of a per-vehicle report from a NormReportModel. The row shows the model's plate
 * number and the item's driving distance and moving fuel, its start and end addresses, and a
 * start–end time with the date. The adapter and getView both read model.items, so the list count
 * and the row lookup use the same list.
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

import mobile.techglobal.trackpro.models.report.NormReportItem;
import mobile.techglobal.trackpro.models.report.NormReportModel;

public class MyArrayAdapterDistanceNormReportDetail extends ArrayAdapter<NormReportItem> {

    Activity mContext;
    int mLayoutId;
    NormReportModel model;


    public MyArrayAdapterDistanceNormReportDetail(Activity mContext, int mLayoutId, NormReportModel model) {
        super(mContext, mLayoutId, model.items);

        this.mContext = mContext;
        this.mLayoutId = mLayoutId;
        this.model = model;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call without a parent, and convertView is ignored.
        View row = mContext.getLayoutInflater().inflate(mLayoutId, null);

        // On an empty list or a negative position, the inflated row is returned with its layout
        // defaults unfilled.
        if (model.items.size() > 0 && position >= 0){
            NormReportItem item = model.items.get(position);

            TextView plateNumber = row.findViewById(R.id.plate_number_tv);
            TextView drivingDistance = row.findViewById(R.id.driving_distance_tv);
            TextView drivingFuel = row.findViewById(R.id.driving_fuel_tv);
            TextView startAddress = row.findViewById(R.id.start_address_tv);
            TextView endAddress = row.findViewById(R.id.end_address_tv);
            TextView dateLbl = row.findViewById(R.id.date_time_tv);

            plateNumber.setText(model.plateNumber);
            double distance = item.drivingDistance;
            // Rounds to two decimals. For example, 12.3456 becomes 1234.56, which rounds to 1235
            // and then divides to 12.35. Concatenating the double prints a whole number as "12.0".
            distance = Math.round(distance * 100);
            distance = distance / 100;
            drivingDistance.setText(distance + "");
            // Selecting the TextView lets marquee scrolling run if the layout enables it. The
            // other fields are selected for the same reason.
            drivingDistance.setSelected(true);

            // Moving fuel is shown as it is, with no two-decimal rounding.
            drivingFuel.setText(item.movingFuel + "");
            drivingFuel.setSelected(true);

            startAddress.setText(item.startAddress);
            startAddress.setSelected(true);

            endAddress.setText(item.endAddress);
            endAddress.setSelected(true);

            // The label reads "HH:mm đến HH:mm Ngày dd/MM/yyyy". Only startDate supplies the day,
            // so a span that crosses midnight still shows the start day. Both formats use the
            // default locale and time zone.
            SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfD = new SimpleDateFormat("dd/MM/yyyy");
            dateLbl.setText(sdfT.format(item.startDate) + " đến " + sdfT.format(item.endDate) +
                    " Ngày " + sdfD.format(item.startDate));
        }

        return row;
    }
}
