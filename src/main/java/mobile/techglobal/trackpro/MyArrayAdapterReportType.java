/*
 * Binds each ReportType to a list row that shows its title, and makes the whole row open that
 * report's screen. getView inflates the row, fills the title text view and attaches a click
 * listener. The listener picks the target activity by comparing the type's name against eight
 * fixed names, and any other name falls back to a generic report screen. Every branch passes the
 * type's title as the "title" extra. Only the fallback also passes the type's url.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.ReportType;

public class MyArrayAdapterReportType  extends ArrayAdapter<ReportType> {
	Activity context;
	int layoutId;
	ArrayList<ReportType> types;
	
	public MyArrayAdapterReportType(Activity context, int layoutId, ArrayList<ReportType> types){
		super(context, layoutId, types);
		
		this.context = context;
		this.layoutId = layoutId;
		this.types = types;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent){
		final LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call and the passed-in view is replaced, so no state
		// carries over between positions. Inflating with a null parent means the root's XML layout
		// params are not resolved against the list.
		view = inflater.inflate(layoutId, null);
		
		LinearLayout lnLayout = (LinearLayout)view.findViewById(R.id.contentLayout);
		
		// If the list is empty or the position is negative, the freshly inflated row is returned
		// with no title and no click listener.
		if(types.size() > 0 && position >= 0){
			final ReportType reportType = types.get(position);
			String reportTitle = reportType.title;
			
			TextView reportTypeTv = (TextView)view.findViewById(R.id.reportTypeTv);
			reportTypeTv.setText(reportTitle);
			
			// Open the detail screen matching the report type
			view.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// Names are matched case-sensitively with equals, so a name that differs only
					// in case, such as getStopReport, drops through to the fallback branch.
					if (reportType.name.equals("GetSummaryReport")){
						Intent viewIntent = new Intent(context, SummaryReportDetailActivity.class);
						viewIntent.putExtra("title", reportType.title);
						context.startActivity(viewIntent);
					}
					else if (reportType.name.equals("GetActivityDetailReport")){
						Intent viewIntent = new Intent(context, ActivityDetailReportDetailActivity.class);
						viewIntent.putExtra("title", reportType.title);
						context.startActivity(viewIntent);
					}
					else if (reportType.name.equals("GetDistanceNormReport")){
						Intent viewIntent = new Intent(context, DistanceNormReportDetailActivity.class);
						viewIntent.putExtra("title", reportType.title);
						context.startActivity(viewIntent);
					}
					else if (reportType.name.equals("GetStopReport")){
						Intent viewIntent = new Intent(context, StopReportDetailActivity.class);
						viewIntent.putExtra("title", reportType.title);
						context.startActivity(viewIntent);
					}
					else if (reportType.name.equals("GetDrivingTimeReport")){
						Intent viewIntent = new Intent(context, DrivingTimeReportDetailActivity.class);
						viewIntent.putExtra("title", reportType.title);
						context.startActivity(viewIntent);
					}
					else if (reportType.name.equals("GetDistanceReport")){
						Intent viewIntent = new Intent(context, DistanceReportDetailActivity.class);
						viewIntent.putExtra("title", reportType.title);
						context.startActivity(viewIntent);
					}
					else if (reportType.name.equals("GetFuelReport")){
						Intent viewIntent = new Intent(context, FuelReportActivity.class);
						viewIntent.putExtra("title", reportType.title);
						context.startActivity(viewIntent);
					}
					else if (reportType.name.equals("GetFuelDayReport")){
						Intent viewIntent = new Intent(context, FuelDayReportDetailActivity.class);
						viewIntent.putExtra("title", reportType.title);
						context.startActivity(viewIntent);
					}
					else{
						// Reached by any name not matched above, for example a type named
						// GetSpeedReport. This is the only branch that sends "url", so the generic
						// screen receives both url and title.
						Intent viewIntent = new Intent(context, ReportDetailActivity.class);
						viewIntent.putExtra("url", reportType.url);
						viewIntent.putExtra("title", reportType.title);
						context.startActivity(viewIntent);
					}
				}
			});
		}
		
		return view;
	}
}
