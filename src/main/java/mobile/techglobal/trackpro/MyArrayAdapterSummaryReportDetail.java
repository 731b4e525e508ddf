/*
 * Fills one row per SummaryReportItem with a vehicle's summary figures for a trip or period.
 * Duration fields are shown as the strings the item carries, and several numeric fields are
 * rounded to two decimals. The time span is built from the item's start and end dates. A fresh row
 * is inflated on every call, and an empty list yields an unfilled row.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import mobile.techglobal.trackpro.models.report.SummaryReportItem;

public class MyArrayAdapterSummaryReportDetail extends ArrayAdapter<SummaryReportItem> {

	Activity mContext;
	int mLayoutId;
	ArrayList<SummaryReportItem> mReportItems;

	public MyArrayAdapterSummaryReportDetail(Activity context, int layoutId, ArrayList<SummaryReportItem> items) {
		super(context, layoutId, items);

		this.mContext = context;
		this.mLayoutId = layoutId;
		this.mReportItems = items;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final LayoutInflater inflater = mContext.getLayoutInflater();
		view = inflater.inflate(mLayoutId, null);
		if (mReportItems.size() > 0 && position >= 0) {
			final SummaryReportItem item = mReportItems.get(position);

			TextView plateNumberTv = (TextView) view.findViewById(R.id.plate_number_tv);
			TextView drivingDurationTv = (TextView) view.findViewById(R.id.driving_duration_tv);
			TextView stoppingDurationTv = (TextView) view.findViewById(R.id.stopping_duration_tv);
			TextView drivingDistanceTv = (TextView) view.findViewById(R.id.driving_distance_tv);
			TextView ignitionDurationTv = (TextView) view.findViewById(R.id.ignition_duration_tv);
			TextView openCloseDoorNumberTv = (TextView) view.findViewById(R.id.open_close_door_number_tv);
			TextView fuelTv = (TextView) view.findViewById(R.id.fuel_tv);
			TextView averageSpeedTv = (TextView) view.findViewById(R.id.average_speed_tv);
			TextView unloadNumberTv = (TextView) view.findViewById(R.id.unload_number_tv);
			TextView overSpeedNumberTv = (TextView) view.findViewById(R.id.over_speed_number_tv);
			TextView startAddressTv = (TextView) view.findViewById(R.id.start_address_tv);
			TextView endAddressTv = (TextView) view.findViewById(R.id.end_address_tv);
			TextView dateTimeTv = (TextView) view.findViewById(R.id.date_time_tv);

			plateNumberTv.setText(item.plateNumber);

			drivingDurationTv.setText(item.drivingDuration);
			drivingDurationTv.setSelected(true);

			stoppingDurationTv.setText(item.stoppingDuration);
			stoppingDurationTv.setSelected(true);

			// Rounding to two decimals works like this: 12.3456 × 100 = 1234.56, Math.round gives
			// 1235, and dividing by 100.0 gives 12.35. Double.toString keeps at least one decimal,
			// so 12 shows as "12.0". Values of 10^7 or more, or below 10^-3, switch to exponent
			// notation.
			drivingDistanceTv.setText(Double.toString(Math.round(item.drivingDistance * 100.0) / 100.0));
			drivingDistanceTv.setSelected(true);

			ignitionDurationTv.setText(item.ignitionDuration);
			ignitionDurationTv.setSelected(true);

			// The door count goes through the same two-decimal rounding, and the result is a
			// double, so a count of 3 is shown as "3.0".
			openCloseDoorNumberTv.setText(Double.toString(Math.round(item.openCloseDoorNumber * 100.0) / 100.0));
			openCloseDoorNumberTv.setSelected(true);

			// Fuel is turned into text as is, without the two-decimal rounding applied to distance
			// and speed.
			fuelTv.setText(item.fuel + "");

			averageSpeedTv.setSelected(true);
			averageSpeedTv.setText(Double.toString(Math.round(item.averageSpeed * 100.0) / 100.0));
			averageSpeedTv.setSelected(true);

			// The unload count is also shown as is; only the fields passed through Math.round are
			// trimmed to two decimals.
			unloadNumberTv.setText(item.unloadNumber + "");
			unloadNumberTv.setSelected(true);

			overSpeedNumberTv.setText(Double.toString(Math.round(item.overSpeedNumber * 100.0) / 100.0));
			overSpeedNumberTv.setSelected(true);

			startAddressTv.setText(item.startAddress);
			startAddressTv.setSelected(true);

			endAddressTv.setText(item.endAddress);
			endAddressTv.setSelected(true);

			// Times use 24-hour HH:mm in the device's default time zone. The day comes from
			// startDate alone, so a trip ending after midnight still shows only the start day.
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy");
			String startTime = formatter.format(item.startDate);
			String endTime = formatter.format(item.endDate);
			String date = formatter2.format(item.startDate);

			String dateTimeStr = startTime + " đến " + endTime + " Ngày " + date;

			dateTimeTv.setText(dateTimeStr);
		}

		return view;
	}

}
