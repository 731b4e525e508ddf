/*
 * Report menu screen that wires nine buttons in activity_report, each to open one report activity.
 * Every listener builds an explicit Intent for its target, puts a fixed Vietnamese title in the
 * "title" extra and starts it from this activity. Only the per-vehicle summary button also sends
 * "reportCode". The other eight targets are the same screens MyArrayAdapterReportType opens by
 * report name.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class NewReportActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		// Kept as a final local so the anonymous listeners can capture it and start activities
		// from this screen.
		final Context context = this;
		// One variable is reused for every lookup. Each listener is attached before btn is
		// reassigned and none of them reads btn, so reassigning it leaves earlier listeners
		// unchanged.
		View btn;

		btn = findViewById(R.id.summary_report_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(context, SummaryReportDetailActivity.class);
				viewIntent.putExtra("title", "Báo cáo tổng hợp");
				context.startActivity(viewIntent);
			}
		});

		btn = findViewById(R.id.summary_total_report_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(context, SummaryTotalReportDetailActivity.class);
				// The extra holds the target's own fully qualified class name,
				// mobile.techglobal.trackpro.SummaryTotalReportDetailActivity, so the opened
				// screen receives its own name as the report code.
				viewIntent.putExtra("reportCode", SummaryTotalReportDetailActivity.class.getName());
				viewIntent.putExtra("title", "Báo cáo tổng hợp theo xe");
				context.startActivity(viewIntent);
			}
		});

		btn = findViewById(R.id.activity_detail_report_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(context, ActivityDetailReportDetailActivity.class);
				viewIntent.putExtra("title", "Báo cáo chi tiết hoạt động");
				context.startActivity(viewIntent);
			}
		});

		btn = findViewById(R.id.stop_report_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(context, StopReportDetailActivity.class);
				viewIntent.putExtra("title", "Báo cáo chi tiết thời gian dừng đỗ");
				context.startActivity(viewIntent);
			}
		});

		btn = findViewById(R.id.distance_report_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(context, DistanceReportDetailActivity.class);
				viewIntent.putExtra("title", "Báo cáo khoảng cách");
				context.startActivity(viewIntent);
			}
		});

		btn = findViewById(R.id.driving_time_detail_report_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(context, DrivingTimeReportDetailActivity.class);
				viewIntent.putExtra("title", "Báo cáo chi tiết thời gian lái xe");
				context.startActivity(viewIntent);
			}
		});

		btn = findViewById(R.id.distance_norm_report_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(context, DistanceNormReportDetailActivity.class);
				viewIntent.putExtra("title", "Báo cáo định mức theo khoảng cách");
				context.startActivity(viewIntent);
			}
		});


		btn = findViewById(R.id.fuel_report_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fuel chart goes to FuelReportActivity, the same target the report-type list
				// uses for GetFuelReport.
				Intent viewIntent = new Intent(context, FuelReportActivity.class);
				viewIntent.putExtra("title", "Biểu đồ nhiên liệu");
				context.startActivity(viewIntent);
			}
		});

		btn = findViewById(R.id.fuel_day_report_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(context, FuelDayReportDetailActivity.class);
				viewIntent.putExtra("title", "Báo cáo nhiên liệu theo ngày");
				context.startActivity(viewIntent);
			}
		});
	}
}
