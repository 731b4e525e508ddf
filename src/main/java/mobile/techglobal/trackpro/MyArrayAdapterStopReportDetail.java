/*
 * Renders the stop entries of one StopTimeReportModel as list rows. The adapter is built on the
 * model's items list. Each row repeats the model-level plate number beside that item's stop
 * duration, area name, address and a time span built from its start and end dates. Long text
 * fields are put in the selected state, which lets a TextView marquee-scroll when its layout
 * enables marquee ellipsizing.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import mobile.techglobal.trackpro.models.report.StopReportItem;
import mobile.techglobal.trackpro.models.report.StopTimeReportModel;

public class MyArrayAdapterStopReportDetail extends ArrayAdapter<StopReportItem> {

	Activity mContext;
	int mLayoutId;
	StopTimeReportModel model;

	public MyArrayAdapterStopReportDetail(Activity context, int layoutId,
			StopTimeReportModel model) {
		// model.items is read while calling super, so a null model throws here before any field is
		// set.
		super(context, layoutId, model.items);

		this.mContext = context;
		this.mLayoutId = layoutId;
		this.model = model;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final LayoutInflater inflater = mContext.getLayoutInflater();
		view = inflater.inflate(mLayoutId, null);
		if (model.items.size() > 0 && position >= 0) {
			final StopReportItem item = model.items.get(position);

			TextView plateNumberTv = (TextView) view.findViewById(R.id.plate_number_tv);
			TextView stopTimeTv = (TextView) view.findViewById(R.id.stop_time_tv);
			TextView areaNameTv = (TextView) view.findViewById(R.id.area_name_tv);
			TextView addressTv = (TextView) view.findViewById(R.id.address_tv);
			TextView dateTimeTv = (TextView) view.findViewById(R.id.date_time_tv);

			// The plate comes from the model, not the item, so every row of one report shows the
			// same plate number.
			plateNumberTv.setText(model.plateNumber);

			stopTimeTv.setText(item.stoppingDuration);
			stopTimeTv.setSelected(true);

			areaNameTv.setText(item.areaName);
			areaNameTv.setSelected(true);

			addressTv.setText(item.address);
			addressTv.setSelected(true);

			// Both formatters use the device's default time zone and locale; HH:mm is 24-hour
			// time.
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy");
			String startTime = formatter.format(item.startDate);
			String endTime = formatter.format(item.endDate);
			// The day is taken from startDate only. With a start at 08:05 and an end at 09:40, the
			// text reads "08:05 đến 09:40 Ngày" followed by the start day in dd/MM/yyyy, even when
			// endDate falls on a later day.
			String date = formatter2.format(item.startDate);

			String dateTimeStr = startTime + " đến " + endTime + " Ngày " + date;

			dateTimeTv.setText(dateTimeStr);
		}

		return view;
	}

}
