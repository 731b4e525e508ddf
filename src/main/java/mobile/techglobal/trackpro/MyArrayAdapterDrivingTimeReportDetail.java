/*
 * Renders one row of a per-vehicle driving-time report from a DrivingTimeReportModel. The row
 * shows the plate number from the model, the item's driving and stopping durations, its start and
 * end addresses, and a time-range label. ArrayAdapter is given model.items, the same list getView
 * indexes, so count and lookup agree.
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

import mobile.techglobal.trackpro.models.report.DrivingTimeReportItem;
import mobile.techglobal.trackpro.models.report.DrivingTimeReportModel;

public class MyArrayAdapterDrivingTimeReportDetail extends ArrayAdapter<DrivingTimeReportItem> {

    Activity mContext;
    int mLayoutId;
    DrivingTimeReportModel model;


    public MyArrayAdapterDrivingTimeReportDetail(Activity mContext, int mLayoutId, DrivingTimeReportModel model) {
        super(mContext, mLayoutId, model.items);

        this.mContext = mContext;
        this.mLayoutId = mLayoutId;
        this.model = model;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new parentless row is inflated on every call, and convertView is ignored.
        View row = mContext.getLayoutInflater().inflate(mLayoutId, null);

        // On an empty list or a negative position, the row is returned with its layout defaults.
        if (model.items.size() > 0 && position >= 0){
            DrivingTimeReportItem item = model.items.get(position);

            TextView plateNumber = row.findViewById(R.id.plate_number_tv);
            TextView drivingTime = row.findViewById(R.id.driving_time_tv);
            TextView stoppingTime = row.findViewById(R.id.stop_time_tv);
            TextView startAddress = row.findViewById(R.id.start_address_tv);
            TextView endAddress = row.findViewById(R.id.end_address_tv);
            TextView dateLbl = row.findViewById(R.id.date_time_tv);

            plateNumber.setText(model.plateNumber);

            // The durations are set as the item already holds them. Unlike the distance adapters,
            // this one does no rounding or formatting here.
            drivingTime.setText(item.drivingDuration);
            // Selected state lets marquee scrolling run on long text when the layout enables it.
            drivingTime.setSelected(true);

            stoppingTime.setText(item.stoppingDuration);
            stoppingTime.setSelected(true);

            startAddress.setText(item.startAddress);
            startAddress.setSelected(true);

            endAddress.setText(item.endAddress);
            endAddress.setSelected(true);

            // Builds "HH:mm đến HH:mm Ngày dd/MM/yyyy" from startDate and endDate, with the day
            // taken from startDate. Both formats use the default locale and time zone.
            SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfD = new SimpleDateFormat("dd/MM/yyyy");
            dateLbl.setText(sdfT.format(item.startDate) + " đến " + sdfT.format(item.endDate) +
                    " Ngày " + sdfD.format(item.startDate));
        }

        return row;
    }
}
