/*
 * Shows a per-day activity report for one device, chosen by date from a strip of twelve month
 * labels and a day strip for the chosen month. Building the current month's day strip, tapping a
 * day, or tapping the current-day button each start a GetActivityDetailReportTask covering that
 * date from 00:00 to 23:59. The task answers through onTaskCompleted, which hides the loading
 * overlay and either fills the list and total-distance line from a non-empty report or shows an
 * empty list with 0km. _selectedDate (dd/MM/yyyy) is shared by the pickers and the result handler,
 * so the total line names the last date picked. onResume redraws from the last non-empty report
 * kept in _report.
 */
package mobile.techglobal.trackpro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetActivityDetailReportTask;
import mobile.techglobal.trackpro.models.ActivityDetailReport;
import mobile.techglobal.trackpro.models.ActivityDetailReportItem;
import mobile.techglobal.trackpro.models.Product;

public class ActivityDetailReportActivity extends BaseActivity implements AsyncTaskComplete {

	private MyArrayAdapterActivityDetailReportItem _adapter = null;
	private ListView _lvReport = null;

	private FrameLayout _loadding;
	private FrameLayout _layoutSearchProduct;
	private LinearLayout _daysLayout;
	private LinearLayout _monthsLayout;
	private LinearLayout _listMonthLayout;
	private TextView _totalDistance;
	private TextView _monthTv;
	private ImageView _btnOpenSelectMonth;

	private TextView _deviceName;
	private TextView _deviceUin;
	private ArrayList<TextView> _textviews = new ArrayList<>();
	/**
	 * Whether the month list is expanded; toggled by the month button and reset when a month is
	 * picked.
	 */
	private boolean _isOpen = false;

	private boolean _selectedCurrentDay = true;
	private ImageView _viewCurrentDayReport;
	/**
	 * Day label currently drawn with the blue highlight; cleared before another day is
	 * highlighted.
	 */
	private TextView _currentDayTextview;
	/**
	 * Month label drawn in red; every other month label keeps the blue text colour.
	 */
	private TextView _currentMonthTextview;
	private String _uin = "";

	private String _name = "";
	/**
	 * Date of the report being requested or shown, always in dd/MM/yyyy form.
	 */
	private String _selectedDate = "";

	private TrackProApplication _app;

	/**
	 * Last report that had items; null after any load that returned nothing.
	 */
	private ActivityDetailReport _report = null;

	public ActivityDetailReportActivity() {

	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activitydetail_report);

		_app = (TrackProApplication) getApplication();
		_lvReport = findViewById(R.id.list_view);
		this._loadding = findViewById(R.id.loadding);
		this._layoutSearchProduct = findViewById(R.id.layout_search_product);
		this._daysLayout = findViewById(R.id.days_layout);
		this._monthsLayout = findViewById(R.id.month_layout);
		this._listMonthLayout = findViewById(R.id.list_month_layout);
		this._totalDistance = findViewById(R.id.total_distance);
		this._monthTv = findViewById(R.id.current_month_tv);
		this._btnOpenSelectMonth = findViewById(R.id.btn_open_select_month);
		this._deviceName = findViewById(R.id.device_name);
		this._deviceUin = findViewById(R.id.device_uin);
		this._viewCurrentDayReport = findViewById(R.id.view_current_day_report);

		SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy");
		// Defaults the selected date to today before the day strip is built.
		this._selectedDate = simpleDate.format(Calendar.getInstance().getTime());

		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			_uin = (String) intent.getExtras().get("uin");
			// An empty uin extra falls back to the first product's uin when the app has products.
			_uin = "".equals(_uin) && !_app.Products.isEmpty() ? _app.Products.get(0).gp_uin : _uin;

			// Scans every product without stopping, so if several share the uin the last one's
			// name is shown; with no match _name stays empty.
			for (Product p : _app.Products) {
				if (p.gp_uin.equals(_uin)) {
					_name = p.gp_name;
				}
			}

			_deviceName.setText(_name);
			_deviceUin.setText("IMEI: " + _uin);
		}


		findViewById(R.id.iv_back_page).setOnClickListener(v -> {
			onBackPressed();
		});

		_btnOpenSelectMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap flips the flag and shows or hides the month list to match.
				_isOpen = !_isOpen;
				if(_isOpen){
					_listMonthLayout.setVisibility(View.VISIBLE);
				}else{
					_listMonthLayout.setVisibility(View.GONE);
				}
			}
		});
		_viewCurrentDayReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Puts the current-day button into its selected look and shows the loading overlay
				// while today's report loads.
				_viewCurrentDayReport.setImageResource(R.drawable.recently_unselected);
				_viewCurrentDayReport.setBackgroundResource(R.drawable.my_custom_cycle_blue_bg);
				_loadding.setVisibility(View.VISIBLE);
				new GetActivityDetailReportTask(_app, _uin, _app.Settings.Username, new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()), "00:00", new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()), "23:59", ActivityDetailReportActivity.this).execute();
				if(_currentDayTextview != null){
					// Clears the highlighted day label only when the selected date is not today,
					// so today's label stays highlighted if it was already selected.
					if(!_selectedDate.equals(new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()))){
						_currentDayTextview.setBackgroundResource(0);
						_currentDayTextview.setTextColor(Color.BLACK);
					}

				}
				// Recorded after the task starts but before it can complete on the main thread, so
				// the result's total line names today.
				_selectedDate = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
			}
		});

		ImageView iv = (ImageView) findViewById(R.id.loadding_image);
		// Loading spinner: one full turn about its own centre every 1000 ms, repeated forever at
		// constant speed.
		RotateAnimation rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());

		iv.startAnimation(rotate);
		// Today's month, year and day as numbers; they decide which month and day are highlighted
		// and are passed to every createListDay call.
		int currentMonth = Integer.parseInt(new SimpleDateFormat("MM").format(Calendar.getInstance().getTime()));
		int currentYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(Calendar.getInstance().getTime()));
		int currentDay =  Integer.parseInt(new SimpleDateFormat("dd").format(Calendar.getInstance().getTime()));

		// Builds month labels 1 to 12. Margins and padding are in dp scaled by screen density; at
		// density 2.0 the left margin is 20 px and padding 12 px.
		for(int i = 1; i <= 12;i++){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins((int)(10 * getResources().getDisplayMetrics().density), 0, 0, 0);
			params.gravity = Gravity.CENTER;
			TextView textview = new TextView(this);
			textview.setPadding((int)(6 * getResources().getDisplayMetrics().density), (int)(6 * getResources().getDisplayMetrics().density), (int)(6 * getResources().getDisplayMetrics().density), (int)(6 * getResources().getDisplayMetrics().density));
			textview.setTextColor(Color.parseColor("#2994ff"));
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			textview.setText(""+i);
			textview.setLayoutParams(params);
			_monthsLayout.addView(textview);
			// Only the current month is highlighted at build time, and its day strip is built,
			// which also highlights today and starts today's report load.
			if(i == currentMonth){
				if(_currentMonthTextview != null)
					_currentMonthTextview.setTextColor(Color.parseColor("#2994ff"));

				_currentMonthTextview = textview;
				_currentMonthTextview.setTextColor(Color.RED);
				createListDay(currentDay, i, currentMonth, currentYear);
				_monthTv.setText(""+currentMonth);
			}
			textview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Picking a month moves the red highlight, rebuilds the day strip and
					// collapses the list. The year is always the current year, and a load starts
					// only when the current month is picked.
					_currentMonthTextview.setTextColor(Color.parseColor("#2994ff"));
					_currentMonthTextview = textview;
					_currentMonthTextview.setTextColor(Color.RED);
					createListDay(currentDay, Integer.parseInt(textview.getText().toString()), currentMonth, currentYear);
					_monthTv.setText(textview.getText().toString());
					_listMonthLayout.setVisibility(View.GONE);
					_isOpen = false;
				}
			});
		}
	}

	/**
	 * Rebuilds the day strip for month in year. It removes the old labels and adds one 32 dp
	 * square label per day, and highlights and loads today's report only when month equals
	 * currentMonth.
	 */
	private void createListDay(int currentDay, int month, int currentMonth, int year){
		_daysLayout.removeAllViews();

		// Day count comes from the calendar; for example month 2 of a leap year gives 29 labels.
		int numberOfDay = numberOfDaysInMonth(month, year);
		for(int i = 1; i <= numberOfDay;i++){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(32 * getResources().getDisplayMetrics().density), (int)(32 * getResources().getDisplayMetrics().density));
			params.setMargins((int)(10 * getResources().getDisplayMetrics().density), 0, 0, 0);
			params.gravity = Gravity.CENTER;
			TextView textview = new TextView(this);
			textview.setPadding((int)(6 * getResources().getDisplayMetrics().density), (int)(6 * getResources().getDisplayMetrics().density), (int)(6 * getResources().getDisplayMetrics().density), (int)(6 * getResources().getDisplayMetrics().density));
			textview.setTextColor(Color.BLACK);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			textview.setGravity(Gravity.CENTER);
			textview.setText(""+i);
			textview.setLayoutParams(params);
			_daysLayout.addView(textview);

			if(i == currentDay && month == currentMonth){
				if (Build.VERSION.SDK_INT < 16) {
					textview.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_custom_border_radius_16dp_blue_bg));
				} else {
					textview.setBackground(getResources().getDrawable(R.drawable.my_custom_border_radius_16dp_blue_bg));
				}
				textview.setTextColor(Color.WHITE);
				_currentDayTextview = textview;

				// Zero-pads day and month to build the dd/MM/yyyy string; day "7" in month 3 gives
				// "07/03/" followed by the year.
				String day = _currentDayTextview.getText().toString().length() == 1 ? "0"+_currentDayTextview.getText().toString() : _currentDayTextview.getText().toString();
				String fullMonth = String.valueOf(month).length() == 1 ? "0"+month : ""+month;
				_selectedDate = day+"/"+fullMonth+"/"+year;
				// Today was auto-selected, so the current-day button takes its selected look.
				_viewCurrentDayReport.setImageResource(R.drawable.recently_unselected);
				_viewCurrentDayReport.setBackgroundResource(R.drawable.my_custom_cycle_blue_bg);
				_loadding.setVisibility(View.VISIBLE);
				new GetActivityDetailReportTask(_app, _uin, _app.Settings.Username, _selectedDate, "00:00", _selectedDate, "23:59", ActivityDetailReportActivity.this).execute();
			}
			// Captured for the listener so each click acts on its own label.
			TextView finalTextview = textview;
			textview.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View view) {
					// Removes the previous highlight first so only one day label is highlighted at
					// a time.
					if(_currentDayTextview != null){
						_currentDayTextview.setBackgroundResource(0);
						_currentDayTextview.setTextColor(Color.BLACK);
					}

					if (Build.VERSION.SDK_INT < 16) {
						finalTextview.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_custom_border_radius_16dp_blue_bg));
					} else {
						finalTextview.setBackground(getResources().getDrawable(R.drawable.my_custom_border_radius_16dp_blue_bg));
					}
					finalTextview.setTextColor(Color.WHITE);
					_currentDayTextview = finalTextview;

					String day = _currentDayTextview.getText().toString().length() == 1 ? "0"+_currentDayTextview.getText().toString() : _currentDayTextview.getText().toString();
					String fullMonth = String.valueOf(month).length() == 1 ? "0"+month : ""+month;
					_selectedDate = day+"/"+fullMonth+"/"+year;
					Log.i("date", ""+_selectedDate);
					// A picked day puts the current-day button in its other look, with the
					// recently_selected icon and no background, even when the picked day is today.
					_viewCurrentDayReport.setImageResource(R.drawable.recently_selected);
					_viewCurrentDayReport.setBackgroundResource(0);
					_loadding.setVisibility(View.VISIBLE);
					new GetActivityDetailReportTask(_app, _uin, _app.Settings.Username, _selectedDate, "00:00", _selectedDate, "23:59", ActivityDetailReportActivity.this).execute();

				}
			});
		}
	}
	@Override
	public void onResume() {
		super.onResume();

		// Redraws the list and total from the last non-empty report, for example when the screen
		// comes back to the foreground; with no such report nothing is redrawn.
		if(_report != null){
			// %.2f uses the default locale, so 3.456 shows as 3.46 with that locale's decimal
			// separator.
			this._totalDistance.setText(getString("common_total_distance_in_day") + " " + _selectedDate +  ": "+String.format("%.2f",_report.totalDrivingDistance)+"km.");
			_adapter = new MyArrayAdapterActivityDetailReportItem(this,R.layout.custom_item_activity_detail_layout, _report.items, _uin);
			_lvReport.setAdapter(_adapter);
		}
	}

	@Override
	public void onTaskCompleted(Object result) {
		_loadding.setVisibility(View.GONE);
		_report = null;
		if(result != null){
			ActivityDetailReport report =(ActivityDetailReport)result;

			// Only a report with at least one item is kept and shown; an empty item list is
			// treated like a failed load.
			if(report.items != null && report.items.size() > 0){
				_report = report;
				this._totalDistance.setText(getString("common_total_distance_in_day") + " " + _selectedDate +  ": "+String.format("%.2f",report.totalDrivingDistance)+"km.");
				_adapter = new MyArrayAdapterActivityDetailReportItem(this,R.layout.custom_item_activity_detail_layout, report.items, _uin);
				_lvReport.setAdapter(_adapter);
				_lvReport.setVisibility(View.VISIBLE);
			}else{
				// An empty adapter replaces the previous day's rows, and the list is hidden while
				// still taking up its space.
				_adapter = new MyArrayAdapterActivityDetailReportItem(this,R.layout.custom_item_activity_detail_layout, new ArrayList<>(), _uin);
				_lvReport.setAdapter(_adapter);
				_lvReport.setVisibility(View.INVISIBLE);
				this._totalDistance.setText(getString("common_total_distance_in_day") + " " + _selectedDate +  ": 0km.");
			}
		}else{
			_adapter = new MyArrayAdapterActivityDetailReportItem(this,R.layout.custom_item_activity_detail_layout, new ArrayList<>(), _uin);
			_lvReport.setAdapter(_adapter);
			_lvReport.setVisibility(View.INVISIBLE);
			this._totalDistance.setText(getString("common_total_distance_in_day") + " " + _selectedDate +  ": 0km.");
		}
	}

	/**
	 * iMonth is 1-based while GregorianCalendar months are 0-based, hence iMonth-1; for example
	 * (2, 2023) gives 28 and (2, 2024) gives 29.
	 */
	public static int numberOfDaysInMonth(int iMonth, int iYear) {
		return new GregorianCalendar(iYear, iMonth-1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);    }
}
