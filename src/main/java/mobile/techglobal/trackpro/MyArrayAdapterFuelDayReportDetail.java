/*
 * Renders one row of a daily fuel report for a vehicle from a FuelDayReport. The row shows the
 * report's plate number, the item's driving distance and duration, four fuel figures (start, used,
 * added and remaining), its start and end addresses, and the day. ArrayAdapter is built on
 * report.items, the same list getView reads by position.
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

import mobile.techglobal.trackpro.models.FuelDayReport;
import mobile.techglobal.trackpro.models.FuelDayReportItem;

public class MyArrayAdapterFuelDayReportDetail extends ArrayAdapter<FuelDayReportItem> {

    Activity mContext;
    int mLayoutId;
    FuelDayReport report;


    public MyArrayAdapterFuelDayReportDetail(Activity mContext, int mLayoutId, FuelDayReport report) {
        super(mContext, mLayoutId, report.items);

        this.mContext = mContext;
        this.mLayoutId = mLayoutId;
        this.report = report;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Each call inflates a fresh parentless row, and convertView is not reused.
        View row = mContext.getLayoutInflater().inflate(mLayoutId, null);

        // When the list is empty or the position is negative, the row is returned unfilled.
        if (report.items.size() > 0 && position >= 0){
            FuelDayReportItem item = report.items.get(position);

            TextView plateNumber = row.findViewById(R.id.plate_number_tv);
            TextView drivingDistance = row.findViewById(R.id.driving_distance_tv);
            TextView drivingTime = row.findViewById(R.id.driving_time_tv);
            TextView startFuel = row.findViewById(R.id.start_fuel_level_tv);
            TextView usedFuel = row.findViewById(R.id.used_fuel_level_tv);
            TextView addedFuel = row.findViewById(R.id.added_fuel_level_tv);
            TextView remainFuel = row.findViewById(R.id.remain_fuel_level_tv);
            TextView startAddress = row.findViewById(R.id.start_address_tv);
            TextView endAddress = row.findViewById(R.id.end_address_tv);
            TextView dateLbl = row.findViewById(R.id.date_time_tv);

            plateNumber.setText(report.plateNumber);
            double distance = item.drivingDistance;
            // Two-decimal rounding: 48.246 × 100 = 4824.6, which rounds to 4825 and then divides
            // to 48.25. Concatenating a double prints 48.0 for a whole value.
            distance = Math.round(distance * 100);
            distance = distance / 100;
            drivingDistance.setText(distance + "");
            // Selected state lets a marquee TextView scroll long values; every field below is
            // selected the same way.
            drivingDistance.setSelected(true);

            // The driving duration is set as stored, with no rounding.
            drivingTime.setText(item.drivingDuration);
            drivingTime.setSelected(true);

            // val is reused in turn for each of the four fuel figures. Each one goes through the
            // same ×100, round, ÷100 steps before it is displayed.
            double val = item.startFuelLevel;
            val = Math.round(val * 100);
            val = val / 100;
            startFuel.setText(val + "");
            startFuel.setSelected(true);

            val = item.usedFuel;
            val = Math.round(val * 100);
            val = val / 100;
            usedFuel.setText(val + "");
            usedFuel.setSelected(true);

            val = item.addedFuel;
            val = Math.round(val * 100);
            val = val / 100;
            addedFuel.setText(val + "");
            addedFuel.setSelected(true);

            val = item.remainFuel;
            val = Math.round(val * 100);
            val = val / 100;
            remainFuel.setText(val + "");
            remainFuel.setSelected(true);

            startAddress.setText(item.startAddress);
            startAddress.setSelected(true);

            endAddress.setText(item.endAddress);
            endAddress.setSelected(true);

            // Only the item's from date is shown, as "Ngày dd/MM/yyyy", in the default locale and
            // time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            dateLbl.setText("Ngày " + sdf.format(item.from));
        }

        return row;
    }
}
