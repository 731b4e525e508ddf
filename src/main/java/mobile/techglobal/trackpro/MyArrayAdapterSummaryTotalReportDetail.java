/*
 * Fills one row per SummaryTotalReportItem with a vehicle's totals over a period. These include
 * plate number, total driving and stopping durations, distance, average speed, addresses and a
 * start-to-end time span. Distance and average speed arrive as strings and are parsed to double
 * here before being rounded to two decimals. Unlike the per-trip summary rows, the time span shows
 * a separate day for the start and the end.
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

import mobile.techglobal.trackpro.models.report.SummaryTotalReportItem;

public class MyArrayAdapterSummaryTotalReportDetail extends ArrayAdapter<SummaryTotalReportItem> {

	Activity mContext;
	int mLayoutId;
	ArrayList<SummaryTotalReportItem> mReportItems;

	public MyArrayAdapterSummaryTotalReportDetail(Activity context, int layoutId, ArrayList<SummaryTotalReportItem> items) {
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
			final SummaryTotalReportItem item = mReportItems.get(position);

			TextView plateNumberTv = (TextView) view.findViewById(R.id.plate_number_tv);
			TextView drivingDurationTv = (TextView) view.findViewById(R.id.driving_duration_tv);
			TextView stoppingDurationTv = (TextView) view.findViewById(R.id.stopping_duration_tv);
			TextView drivingDistanceTv = (TextView) view.findViewById(R.id.driving_distance_tv);
			TextView averageSpeedTv = (TextView) view.findViewById(R.id.average_speed_tv);
			TextView startAddressTv = (TextView) view.findViewById(R.id.start_address_tv);
			TextView endAddressTv = (TextView) view.findViewById(R.id.end_address_tv);
			TextView dateTimeTv = (TextView) view.findViewById(R.id.date_time_tv);

			plateNumberTv.setText(item.plateNumber);

			drivingDurationTv.setText(item.totalDrivingDuration);
			drivingDurationTv.setSelected(true);

			stoppingDurationTv.setText(item.totalStoppingDuration);
			stoppingDurationTv.setSelected(true);

			// parseDouble turns "152.678" into 152.678, which rounds to 152.68. An empty or
			// non-numeric string throws NumberFormatException and a null one throws
			// NullPointerException. Neither is caught, so getView fails for that row.
			double drivingDistance = Double.parseDouble(item.totalDrivingDistance);
			drivingDistanceTv.setText(Double.toString(Math.round(drivingDistance * 100.0) / 100.0));
			drivingDistanceTv.setSelected(true);

			// Same parse-and-round as the distance, done inline: "45.5" becomes 4550.0 after
			// multiplying, rounds to 4550 and is shown as "45.5".
			averageSpeedTv.setText(Double.toString(Math.round(Double.parseDouble(item.averageSpeed) * 100.0) / 100.0));
			averageSpeedTv.setSelected(true);

			startAddressTv.setText(item.startAddress);
			startAddressTv.setSelected(true);

			endAddressTv.setText(item.endAddress);
			endAddressTv.setSelected(true);

			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy");
			String startTime = formatter.format(item.startDate);
			String endTime = formatter.format(item.endDate);
			String startDate = formatter2.format(item.startDate);
			String endDate = formatter2.format(item.endDate);

			// Each end carries its own day, so the text reads start time, "Ngày", start day, " -
			// ", end time, "Ngày", end day. Both days use dd/MM/yyyy in the default time zone.
			String dateTimeStr = startTime + " Ngày " + startDate + " - " + endTime + " Ngày " + endDate;

			dateTimeTv.setText(dateTimeStr);
		}

		return view;
	}

}
