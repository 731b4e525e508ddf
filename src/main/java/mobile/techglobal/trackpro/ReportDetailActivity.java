/*
 * Shows one report's details. The user picks a tracked device and a time range, and submitting
 * runs GetReportDetailTask with the report URL taken from the launching intent. The task's result
 * reaches onTaskCompleted, which fills the detail list. onCreate binds the views, builds a device
 * list filtered against _app.DataItems, and wires a text search, two time pickers, four preset
 * range shortcuts and the option panel buttons. The chosen device lives in _uin and the range in
 * four string fields, which every range control updates together with the two time labels.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetReportDetailTask;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.ReportDetail;

public class ReportDetailActivity extends BaseActivity implements AsyncTaskComplete {
    TrackProApplication _app;
    Context _context;
    AsyncTaskComplete _self;
	private ArrayList<Product> _products;
	/**
	 * Current search matches. When non-empty it, not _products, backs the search list, so item
	 * clicks must index into it.
	 */
	private ArrayList<Product> _ps = new ArrayList<>();
	private MyArrayAdapterSearchProduct _adapterSearchProduct;
	private MyArrayAdapterReportDetail _adapterReportDetail;
	private ListView _reportDetailLv;
	private ListView _searchProductLv;
    /**
     * Dates are formatted with sdfOnlyDate and times as HH:mm. On submit all four are passed to
     * GetReportDetailTask as separate values.
     */
    private String _fromDate;
    private String _fromTime;
    private String _toDate;
    private String _toTime;
    private String _uin;
    private String _name;
    private TextView _thisWeek, _preWeek, _today, _yesterday;
	private FrameLayout _searchProductLayout;
	private LinearLayout _selecterLayout;
	private LinearLayout _productSelecter;
	private EditText edt_search;
	private Button _closeSearchBtn;
	private TextView _timeStart, _timeEnd;
	private LinearLayout _timeStartSelecter, _timeEndSelecter;
	private FrameLayout _submitBtn, _cancelBtn, _optionsLayout;
	private FrameLayout _loadingLayout;
	private ImageView _openOptionsLayout;
	private TextView _reportTitleTv, _device;
	private ImageView _backPageBtn;
	/**
	 * Stays empty when the intent has no extras or reading them throws.
	 */
	private String _reportUrl = "";
	private String _reportTile;
	private TextView _tvDevicesCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_detail);
		_context = this;
		_app = (TrackProApplication)getApplication();
		_self = this;
		_reportDetailLv = findViewById(R.id.reportDetailLv);
		_timeStart = findViewById(R.id.timeStartLbl);
		_timeEnd = findViewById(R.id.timeEndLbl);
		_timeStartSelecter = findViewById(R.id.timeStartSelecter);
		_timeEndSelecter = findViewById(R.id.timeEndSelecter);
		_submitBtn = findViewById(R.id.submitBtn);
		_cancelBtn = findViewById(R.id.cancelBtn);
		_searchProductLayout = findViewById(R.id.searchProductLayout);
		_searchProductLv = findViewById(R.id.lv_search_product);
		_device = findViewById(R.id.textview_device);
		_selecterLayout = findViewById(R.id.selecterLayout);
		edt_search = findViewById(R.id.edt_search);
		_productSelecter = findViewById(R.id.productSelecter);
		_closeSearchBtn = findViewById(R.id.btn_close_search);
		_optionsLayout = findViewById(R.id.optionsLayout);
		_openOptionsLayout = findViewById(R.id.openOptionsLayout);
		_loadingLayout = findViewById(R.id.loadingLayout);
        _thisWeek = findViewById(R.id.this_week);
        _preWeek = findViewById(R.id.pre_week);
        _today = findViewById(R.id.today);
        _yesterday = findViewById(R.id.yesterday);
        _tvDevicesCount = findViewById(R.id.tv_devices_count);
		_reportTitleTv = findViewById(R.id.reportTitleTv);
		_backPageBtn = findViewById(R.id.backPageBtn);
		// If reading the extras throws, a fixed title and an empty URL are used instead.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String title = extras.getString("title");
				_reportTitleTv.setText(title);
                _reportUrl = extras.getString("url");
			}
		}catch (Exception ex) {
			_reportTitleTv.setText("Report Details");
			_reportUrl = "";
		}
        ImageView imageView = findViewById(R.id.loadding_image);
		// Spins around the image's own centre (half its width and height), one turn per second,
		// repeating without end at a steady rate.
		RotateAnimation rotate= new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(RotateAnimation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(rotate);
		// A copy, so the removals below leave _app.Products whole for everything else that reads it.
		_products = new ArrayList<>(_app.Products);
		// Drop devices that are expired or have no tracking data
		for (int i = 0; i < _products.size(); i++) {
			// A product is removed when it has no DataItems entry or its Tracker is Expired. &&
			// binds tighter than ||, so Tracker is only read when the entry exists.
			if(_app.DataItems.get(_products.get(i).gp_uin) != null && _app.DataItems.get(_products.get(i).gp_uin).Tracker.Expired || _app.DataItems.get(_products.get(i).gp_uin) == null) {
				_products.remove(_products.get(i));
				// Steps back so the element that shifted into slot i is tested too. Removing index
				// 2 of 5 moves the old index 3 to 2, which the next pass then checks.
				i--;
			}
		}
		// The count shown is taken after filtering, so it matches the list the user can pick from.
		_tvDevicesCount.setText("("+ _products.size() +")");
		_adapterSearchProduct = new MyArrayAdapterSearchProduct(this, R.layout.custom_item_product_layout, _products);
		_searchProductLv.setAdapter(_adapterSearchProduct);
		_searchProductLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks up the position in the same list the adapter currently holds, which is _ps
				// after any search that produced entries.
				ArrayList<Product> shownProducts = _ps.size() > 0 ? _ps : _products;
				Product item = shownProducts.get(position);
				_uin = item.gp_uin;
				_name = item.gp_name;
				_device.setText(_name);
				_searchProductLayout.setVisibility(View.GONE);
				_selecterLayout.setVisibility(View.VISIBLE);
				// Closes the soft keyboard opened by the search box once a device is chosen.
				hideKeyboardFrom(_context, view);
			}
		});
		edt_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// Matches are rebuilt from scratch on each keystroke over the filtered _products,
				// case-insensitively on a name or uin substring. For example, "ab" matches the
				// name "TAB-01" and the uin "xab9". An empty query matches every product, since
				// contains("") is true.
				_ps = new ArrayList<>();
				if(sequence == "") {
					_adapterSearchProduct = new MyArrayAdapterSearchProduct((Activity) _context, R.layout.custom_item_product_layout, _products);
					_searchProductLv.setAdapter(_adapterSearchProduct);
				}
				String query = sequence.toString().toLowerCase();
				for (Product p : _products) {
					if (p.gp_name.toLowerCase().contains(query) || p.gp_uin.toLowerCase().contains(query))
						_ps.add(p);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after onTextChanged, so _ps already holds this keystroke's matches, and the
				// adapter is replaced on each change.
				if (_ps.size() > 0) {
				    _adapterSearchProduct = new MyArrayAdapterSearchProduct((Activity)_context, R.layout.custom_item_product_layout, _ps);
					_searchProductLv.setAdapter(_adapterSearchProduct);
				}
				else {
					// With no match, a single placeholder product is shown, whose name and uin are
					// both set from getString("common_no_result_alert"). It sits in _ps, so _ps
					// stays non-empty until the next keystroke.
					Product p = new Product();
					p.gp_name = getString("common_no_result_alert");
					p.gp_uin = getString("common_no_result_alert");
					_ps.add(p);
					_adapterSearchProduct = new MyArrayAdapterSearchProduct((Activity) _context, R.layout.custom_item_product_layout, _ps);
					_searchProductLv.setAdapter(_adapterSearchProduct);
				}
			}
		});
        // Labels are built as date + " " + time, giving text in this full pattern, which the
        // selector clicks below parse back into a date.
        final SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        final SimpleDateFormat sdfOnlyDate = new SimpleDateFormat("dd/MM/yyy");
        final SimpleDateFormat sdfOnlyTime = new SimpleDateFormat("HH:mm");
        // The default range is today from 00:00 up to the current minute, the same range the Today
        // shortcut sets.
        _fromDate = sdfOnlyDate.format(new Date());
        _fromTime = "00:00";
        _toDate = sdfOnlyDate.format(new Date());
        _toTime = sdfOnlyTime.format(new Date());
        _timeStart.setText(_fromDate + " " + _fromTime);
        _timeEnd.setText(_toDate + " " + _toTime);
        // The first product left after the filter above is preselected. With none left, no device
        // is preselected.
        if (_products.size() > 0) {
            // Only the device is preselected here; its name is shown in _device until another
            // product is clicked in the search list.
            _uin = _products.get(0).gp_uin;
            _device.setText(_products.get(0).gp_name);
        }
		// Picking a start time overwrites _fromDate, _fromTime and the start label in one step, so
		// the fields and label stay in step.
		TimePickerView pvTimeStart = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {//选中事件回调
				_fromDate = sdfOnlyDate.format(date);
				_fromTime = sdfOnlyTime.format(date);
				_timeStart.setText(sdfDate.format(date));
			}
		}).setCancelText(getString("common_cancel_2"))
				.setSubmitText(getString("common_select_2"))
				.setContentSize(16)
				.setTitleSize(16)
				.setTitleText(getString("history_time_selecter"))
				.setSubmitColor(Color.BLUE)
				.setCancelColor(Color.RED)
				.isCenterLabel(true)
				.setLineSpacingMultiplier(10)
				.setLabel(" "," "," "," "," "," ")
				.build();
		// The end picker works like the start picker but writes _toDate, _toTime and the end
		// label.
		TimePickerView pvTimeEnd = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {//选中事件回调
				_toDate = sdfOnlyDate.format(date);
				_toTime = sdfOnlyTime.format(date);
				_timeEnd.setText(sdfDate.format(date));
			}
		}).setCancelText(getString("common_cancel_2"))
				.setSubmitText(getString("common_select_2"))
				.setContentSize(16)
				.setTitleSize(16)
				.setTitleText(getString("history_time_selecter"))
				.setSubmitColor(Color.RED)
				.setCancelColor(Color.RED)
				.isCenterLabel(true)
				.setLineSpacingMultiplier(10)
				.setLabel(" "," "," "," "," "," ")
				.build();
		_timeStartSelecter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Date date = new Date();
					//获取Calendar实例
					Calendar calendar = Calendar.getInstance();
                    // Opens the picker on the date currently shown in the label. If the label
                    // cannot be parsed, the exception is printed and the picker is not shown.
                    calendar.setTime(sdfDate.parse(_timeStart.getText().toString()));
					pvTimeStart.setDate(calendar);
					pvTimeStart.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		_timeEndSelecter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                try {
                    Date date = new Date();
                    //获取Calendar实例
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdfDate.parse(_timeEnd.getText().toString()));
                    pvTimeEnd.setDate(calendar);
                    pvTimeEnd.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
			}
		});
        // Yesterday covers the whole previous day, from 00:00 to 23:59.
        _yesterday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _fromDate = sdfOnlyDate.format(yesterday());
                _fromTime = "00:00";
                _toDate = sdfOnlyDate.format(yesterday());
                _toTime = "23:59";
                _timeStart.setText(_fromDate + " " + _fromTime);
                _timeEnd.setText(_toDate + " " + _toTime);
                resetColorTextviewDay(_yesterday);
            }
        });
        // Today runs from 00:00 to the current minute, not to 23:59.
        _today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _fromDate = sdfOnlyDate.format(new Date());
                _fromTime = "00:00";
                _toDate = sdfOnlyDate.format(new Date());
                _toTime = sdfOnlyTime.format(new Date());
                _timeStart.setText(_fromDate + " " + _fromTime);
                _timeEnd.setText(_toDate + " " + _toTime);
                resetColorTextviewDay(_today);
            }
        });
        // This week runs from the first day of the current week at 00:00 to today at 23:59.
        _thisWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _fromDate = sdfOnlyDate.format(firstDayOfWeek());
                _fromTime = "00:00";
                _toDate = sdfOnlyDate.format(new Date());
                _toTime = "23:59";
                _timeStart.setText(_fromDate + " " + _fromTime);
                _timeEnd.setText(_toDate + " " + _toTime);
                resetColorTextviewDay(_thisWeek);
            }
        });
        // The previous week is the seven days ending on the day before the current week starts.
        _preWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _fromDate = sdfOnlyDate.format(firstDayOfPreWeek());
                _fromTime = "00:00";
                _toDate = sdfOnlyDate.format(lastDayOfPreWeek());
                _toTime = "23:59";
                _timeStart.setText(_fromDate + " " + _fromTime);
                _timeEnd.setText(_toDate + " " + _toTime);
                resetColorTextviewDay(_preWeek);
            }
        });
		// Shows the device search in place of the selector panel. The two are always toggled
		// together, so only one is visible.
		_productSelecter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_searchProductLayout.setVisibility(View.VISIBLE);
				_selecterLayout.setVisibility(View.GONE);
			}
		});
		_closeSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_searchProductLayout.setVisibility(View.GONE);
				_selecterLayout.setVisibility(View.VISIBLE);
			}
		});
		_submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the current URL, device and range. Results come back through _self to
				// onTaskCompleted. _uin stays unset when no device was preselected or picked.
				GetReportDetailTask task = new GetReportDetailTask(_app, _self, _reportUrl, _uin, _fromDate, _fromTime, _toDate, _toTime);
				task.execute();
				// The options panel is hidden and the spinning overlay shown until onTaskCompleted
				// hides it.
				_optionsLayout.setVisibility(View.GONE);
				_loadingLayout.setVisibility(View.VISIBLE);
			}
		});
		_cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides the panel. The chosen device and range are kept for the next time it
				// opens.
				_optionsLayout.setVisibility(View.GONE);
			}
		});
		_openOptionsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_optionsLayout.setVisibility(View.VISIBLE);
				// Reopening always shows the selector rather than the search list, even if the
				// search was open when the panel was last hidden.
				_selecterLayout.setVisibility(View.VISIBLE);
				_searchProductLayout.setVisibility(View.GONE);
			}
		});
		_backPageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

    /**
     * Highlights the given shortcut label in a light blue (61,178,244) and resets the other three
     * to black. Only the shortcut handlers call it, so manual time picks leave the highlight as it
     * was.
     */
    public void resetColorTextviewDay(TextView textView) {
        _today.setTextColor(Color.BLACK);
        _yesterday.setTextColor(Color.BLACK);
        _thisWeek.setTextColor(Color.BLACK);
        _preWeek.setTextColor(Color.BLACK);
        textView.setTextColor(Color.rgb(61,178,244));
    }

    private static Date yesterday() {
        final Calendar cal = Calendar.getInstance();
        // Calendar.add rolls across month and year boundaries, so on 1 March this gives the last
        // day of February.
        cal.add(Calendar.DATE, -1);

        return cal.getTime();
    }

    private static Date beforeYesterday() {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -2);
        return cal.getTime();
    }

    private static Date firstDayOfWeek() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		// Moves to the locale's first day within the current week, at midnight. With Monday as the
		// first day, on Thursday the 14th this returns Monday the 11th at 00:00.
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		return calendar.getTime();
	}
    private static Date firstDayOfPreWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // In the same example this gives Monday the 4th.
        calendar.add(Calendar.DATE, -7);
        return calendar.getTime();
    }
    private static Date lastDayOfPreWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // In the same example this gives Sunday the 10th. Its callers only use the date part.
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }
	public static void hideKeyboardFrom(Context context, View view) {
		// Hides the soft keyboard attached to the window of the given view.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onTaskCompleted(Object result) {
		try {
			// The result is cast to ReportDetail and its items are listed. A failure here, such as
			// a result of another type, is caught and ignored, leaving the list as it was.
			ReportDetail re = (ReportDetail)result;
			_adapterReportDetail = new MyArrayAdapterReportDetail(_app, this, R.layout.custom_item_report_detail_layout, re.items);
			_reportDetailLv.setAdapter(_adapterReportDetail);
		}
		catch (Exception ex) {}
		finally {
			// Runs whether or not the list was filled, so the loading overlay never stays up after
			// the task reports back.
			_loadingLayout.setVisibility(View.GONE);
		}
	}
}
