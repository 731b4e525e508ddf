/*
 * Builds the shared report detail screen: a report list, an options panel for picking a device and
 * a start/end time range, and a spinning loading overlay. onCreate binds the views, then
 * setupSearchPane builds the filtered device list before setupSelecters, which reads that list to
 * preselect a device and fills the time fields. After that onCreate wires the panel buttons, sets
 * the title and calls init. The chosen device and range live in the protected mUin, mName,
 * mFromDate, mFromTime, mToDate and mToTime fields, which getReport can read when the submit
 * button calls it. init and getReport are empty hooks here.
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

import mobile.techglobal.trackpro.models.Product;

import org.jsoup.helper.StringUtil;

public class ReportDetailActivityBase extends BaseActivity {
    ListView mSummaryReportDetailLv;

    private FrameLayout _submitBtn;
    private FrameLayout _cancelBtn;
    private ImageView _openOptionsLayout;
    private TextView _timeStart;
    private TextView _timeEnd;
    private LinearLayout _timeStartSelecter;
    private LinearLayout _timeEndSelecter;
    private FrameLayout _optionsLayout;
    private FrameLayout _searchProductLayout;
    private ListView _searchProductLv;
    private TextView _device;
    private LinearLayout _selecterLayout;
    private EditText _edtSearch;
    private LinearLayout _productSelecter;
    private Button _closeSearchBtn;

    private TextView _today;
    private TextView _yesterday;
    private TextView _thisWeek;
    private TextView _preWeek;
    private TextView _tvDevicesCount;
    /**
     * Date parts hold text produced by sdfOnlyDate and time parts hold HH:mm text; setupSelecters,
     * the two pickers and the quick-range buttons always set a pair together with its label.
     */
    protected String mFromDate;
    protected String mFromTime;
    protected String mToDate;
    protected String mToTime;
    /**
     * Uin of the selected device, first set from the first listed product and replaced when a row
     * in the search list is tapped.
     */
    protected String mUin;
    protected String mName;
    private FrameLayout mLoadingLayout;

    TrackProApplication mApp;
    Context mSelf;
    /**
     * _products is the device list after setupSearchPane drops unusable products, and _ps holds
     * the current search matches; while _ps is non-empty, list taps index into it instead of
     * _products.
     */
    private ArrayList<Product> _products;
    private ArrayList<Product> _ps = new ArrayList<>();
    private MyArrayAdapterSearchProduct _adapterSearchProduct;
    /**
     * Read from the "reportCode" intent extra; when it equals the SummaryTotalReportDetailActivity
     * class name, the device label is fixed and the device search pane cannot be opened.
     */
    private String reportCode = null;

    private TextView _reportTitleTv;
    private ImageView _backPageBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);

        mSelf = this;
        mApp = (TrackProApplication) getApplication();
        reportCode = getIntent().getStringExtra("reportCode");

        mSummaryReportDetailLv = (ListView) findViewById(R.id.reportDetailLv);
        _timeStart = (TextView) findViewById(R.id.timeStartLbl);
        _timeEnd = (TextView) findViewById(R.id.timeEndLbl);
        _timeStartSelecter = (LinearLayout) findViewById(R.id.timeStartSelecter);
        _timeEndSelecter = (LinearLayout) findViewById(R.id.timeEndSelecter);
        _submitBtn = (FrameLayout) findViewById(R.id.submitBtn);
        _cancelBtn = (FrameLayout) findViewById(R.id.cancelBtn);
        _searchProductLayout = (FrameLayout) findViewById(R.id.searchProductLayout);
        _searchProductLv = (ListView) findViewById(R.id.lv_search_product);
        _device = (TextView) findViewById(R.id.textview_device);
        _selecterLayout = (LinearLayout) findViewById(R.id.selecterLayout);
        _edtSearch = (EditText) findViewById(R.id.edt_search);
        _productSelecter = (LinearLayout) findViewById(R.id.productSelecter);
        _closeSearchBtn = (Button) findViewById(R.id.btn_close_search);
        _optionsLayout = (FrameLayout) findViewById(R.id.optionsLayout);
        _openOptionsLayout = (ImageView) findViewById(R.id.openOptionsLayout);
        mLoadingLayout = (FrameLayout) findViewById(R.id.loadingLayout);
        _thisWeek = (TextView)findViewById(R.id.this_week);
        _preWeek = (TextView)findViewById(R.id.pre_week);
        _today = (TextView)findViewById(R.id.today);
        _yesterday = (TextView)findViewById(R.id.yesterday);
        _tvDevicesCount = (TextView)findViewById(R.id.tv_devices_count);
        _reportTitleTv = (TextView)findViewById(R.id.reportTitleTv);
        _backPageBtn = (ImageView)findViewById(R.id.backPageBtn);

        // The overlay's spinner turns about its own center once per second, forever, with a linear
        // interpolator so the speed is constant within each turn.
        ImageView iv = (ImageView) this.findViewById(R.id.loadding_image);
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        iv.startAnimation(rotateAnimation);

        // setupSearchPane must run first because setupSelecters reads _products, which is null
        // until setupSearchPane assigns it.
        setupSearchPane();
        setupSelecters();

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
                // The overlay shown here stays up until showLoading(false) is called.
                getReport();
                _optionsLayout.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
            }
        });

        _cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _optionsLayout.setVisibility(View.GONE);
            }
        });

        _openOptionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _optionsLayout.setVisibility(View.VISIBLE);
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
        // The fallback title is used only if reading the extras throws; with no extras bundle the
        // title view keeps its layout text.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                _reportTitleTv.setText(extras.getString("title"));
            }
        } catch (Exception ex) {
            _reportTitleTv.setText("Report Details");
        }
        // init runs last, so an override sees every view bound and the default device and time
        // range already set.
        init();
    }

    private void setupSearchPane() {
        // A copy, so the removals below leave mApp.Products whole.
        _products = new ArrayList<>(mApp.Products);
        for (int i = 0; i< _products.size(); i++) {
            // A product is dropped when mApp.DataItems has no entry for its uin or the entry's
            // Tracker is expired. Example with [A, B, C] and B expired: at i = 1 B is removed, i
            // drops to 0, the loop raises it to 1, and C is checked there.
            if((mApp.DataItems.get(_products.get(i).gp_uin) != null && mApp.DataItems.get(_products.get(i).gp_uin).Tracker.Expired) || mApp.DataItems.get(_products.get(i).gp_uin) == null) {
                _products.remove(_products.get(i));
                // stay on the same index, the next product has moved into it
                i--;
            }
        }
        // The count shown is taken after filtering, so it matches the rows in the search list.
        _tvDevicesCount.setText("(" + _products.size() + ")");
        _adapterSearchProduct = new MyArrayAdapterSearchProduct(this, R.layout.custom_item_product_layout, _products);
        _searchProductLv.setAdapter(_adapterSearchProduct);

        _searchProductLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no matches, _ps holds the single placeholder row built in afterTextChanged,
                // so that placeholder is what a tap selects.
                Product product = _ps.size() > 0 ? _ps.get(position) : _products.get(position);
                mUin = product.gp_uin;
                mName = product.gp_name;
                _device.setText(product.gp_name);
                _searchProductLayout.setVisibility(View.GONE);
                _selecterLayout.setVisibility(View.VISIBLE);
                // The keyboard is hidden through the tapped row's window token.
                hideKeyboardFrom(mSelf, view);
            }
        });

        _edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // _ps is rebuilt on every change; matching is a case-insensitive substring test on
                // name or uin, so typing "ab" keeps a product named "Cab 12" and one with uin
                // "AB77", and empty text matches every product because contains("") is true.
                _ps = new ArrayList<>();
                if (s.toString() == "") {
                    _adapterSearchProduct = new MyArrayAdapterSearchProduct((Activity) mSelf, R.layout.custom_item_product_layout, _products);
                    _searchProductLv.setAdapter(_adapterSearchProduct);
                }
                for (Product p : _products) {
                    if (p.gp_name.toLowerCase().contains(s.toString().toLowerCase()) || p.gp_uin.toLowerCase().contains(s.toString().toLowerCase())) {
                        _ps.add(p);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged follows onTextChanged for the same edit, so _ps is complete
                // here; with no matches a one-row list showing the no-result text replaces the
                // real rows.
                if (_ps.size() > 0) {
                    _adapterSearchProduct = new MyArrayAdapterSearchProduct((Activity) mSelf, R.layout.custom_item_product_layout, _ps);
                    _searchProductLv.setAdapter(_adapterSearchProduct);
                } else {
                    Product p = new Product();
                    p.gp_name = getString("common_no_result_alert");
                    p.gp_uin = getString("common_no_result_alert");
                    _ps.add(p);
                    _adapterSearchProduct = new MyArrayAdapterSearchProduct((Activity) mSelf, R.layout.custom_item_product_layout, _ps);
                    _searchProductLv.setAdapter(_adapterSearchProduct);
                }
            }
        });
    }

    protected void init() {
    }

    /**
     * bringToFront makes the overlay draw above the list and options panel; the call does nothing
     * if mLoadingLayout was never bound.
     */
    protected void showLoading(boolean visiable) {
        if(mLoadingLayout == null) return;
        mLoadingLayout.bringToFront();

        if (visiable)
            mLoadingLayout.setVisibility(View.VISIBLE);
        else
            mLoadingLayout.setVisibility(View.GONE);
    }


    private void setupSelecters() {
        // Start and end labels are written as date text plus " " plus time text and must parse
        // back through sdfDate, because the picker click handlers read the initial picker time
        // from those labels.
        final SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        final SimpleDateFormat sdfOnlyDate = new SimpleDateFormat("dd/MM/yyy");
        final SimpleDateFormat sdfOnlyTime = new SimpleDateFormat("HH:mm");
        // Default range runs from midnight today to the current minute; at 14:05 it shows 00:00 to
        // 14:05.
        mFromDate = sdfOnlyDate.format(new Date());
        mFromTime = "00:00";
        mToDate = sdfOnlyDate.format(new Date());
        mToTime = sdfOnlyTime.format(new Date());
        _timeStart.setText(mFromDate + " " + mFromTime);
        _timeEnd.setText(mToDate + " " + mToTime);
        // The first product that survived filtering is preselected. With an empty list, no device
        // is preselected.
        if (_products.size() > 0)
            mUin = _products.get(0).gp_uin;
        // The summary total report shows a fixed label instead of a device name, since no single
        // device is chosen for it.
        if (!StringUtil.isBlank(reportCode) && reportCode.equals(SummaryTotalReportDetailActivity.class.getName())) {
            _device.setText("T\u1ea5t c\u1ea3");
        } else if (_products.size() > 0) {
            _device.setText(_products.get(0).gp_name);
        }

        // On selection the start picker updates mFromDate, mFromTime and the start label together;
        // the end picker below does the same for the "to" fields.
        TimePickerView pvTimeStart = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//choose time
                mFromDate = sdfOnlyDate.format(date);
                mFromTime = sdfOnlyTime.format(date);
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
                .setLabel(" ", " ", " ", " ", " ", " ")
                .build();

        TimePickerView pvTimeEnd = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//choose time
                mToDate = sdfOnlyDate.format(date);
                mToTime = sdfOnlyTime.format(date);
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
                .setLabel(" ", " ", " ", " ", " ", " ")
                .build();

        _timeStartSelecter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Date date = new Date();

                    Calendar c = Calendar.getInstance();
                    // The picker opens at the time shown in the label; if that text fails to
                    // parse, the trace is printed and the picker is not shown.
                    c.setTime(sdfDate.parse(_timeStart.getText().toString()));
                    pvTimeStart.setDate(c);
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

                    Calendar c = Calendar.getInstance();
                    c.setTime(sdfDate.parse(_timeEnd.getText().toString()));
                    pvTimeEnd.setDate(c);
                    pvTimeEnd.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Yesterday covers the full day, 00:00 to 23:59.
        _yesterday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFromDate = sdfOnlyDate.format(yesterday());
                mFromTime = "00:00";
                mToDate = sdfOnlyDate.format(yesterday());
                mToTime = "23:59";
                _timeStart.setText(mFromDate + " " + mFromTime);
                _timeEnd.setText(mToDate + " " + mToTime);
                resetColorTextviewDay(_yesterday);
            }
        });

        _today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFromDate = sdfOnlyDate.format(new Date());
                mFromTime = "00:00";
                mToDate = sdfOnlyDate.format(new Date());
                mToTime = sdfOnlyTime.format(new Date());
                _timeStart.setText(mFromDate + " " + mFromTime);
                _timeEnd.setText(mToDate + " " + mToTime);
                resetColorTextviewDay(_today);
            }
        });

        // This week runs from the locale's first day of the current week at 00:00 to today at
        // 23:59.
        _thisWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFromDate = sdfOnlyDate.format(firstDayOfWeek());
                mFromTime = "00:00";
                mToDate = sdfOnlyDate.format(new Date());
                mToTime = "23:59";
                _timeStart.setText(mFromDate + " " + mFromTime);
                _timeEnd.setText(mToDate + " " + mToTime);
                resetColorTextviewDay(_thisWeek);
            }
        });

        // Previous week runs from seven days before this week's first day to the day before it. If
        // weeks start on Monday and today is Wednesday the 10th, this week starts Monday the 8th,
        // so the range is Monday the 1st to Sunday the 7th.
        _preWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFromDate = sdfOnlyDate.format(firstDayOfPreWeek());
                mFromTime = "00:00";
                mToDate = sdfOnlyDate.format(lastDayOfPreWeek());
                mToTime = "23:59";
                _timeStart.setText(mFromDate + " " + mFromTime);
                _timeEnd.setText(mToDate + " " + mToTime);
                resetColorTextviewDay(_preWeek);
            }
        });

        _productSelecter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-summary report opens the device search pane.
                if (StringUtil.isBlank(reportCode) || !reportCode.equals(SummaryTotalReportDetailActivity.class.getName())) {
                    _searchProductLayout.setVisibility(View.VISIBLE);
                    _selecterLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Highlights the tapped quick-range label in light blue and resets the other three to black;
     * the time pickers leave these colors unchanged.
     */
    public void resetColorTextviewDay(TextView tv) {
        _today.setTextColor(Color.BLACK);
        _yesterday.setTextColor(Color.BLACK);
        _thisWeek.setTextColor(Color.BLACK);
        _preWeek.setTextColor(Color.BLACK);
        tv.setTextColor(Color.rgb(61,178,244));
    }

    private static Date yesterday() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    private static Date beforeYesterday() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -2);
        return cal.getTime();
    }

    /**
     * Clears the time to midnight, then moves DAY_OF_WEEK to the locale's first day, which stays
     * within the calendar's current week; the two previous-week helpers below start the same way
     * and then step back seven days or one day.
     */
    private static Date firstDayOfWeek() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        return cal.getTime();
    }

    private static Date firstDayOfPreWeek() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.add(Calendar.DATE, -7);
        return cal.getTime();
    }

    private static Date lastDayOfPreWeek() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    /**
     * Hides the soft keyboard for the window that the given view is attached to.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Empty hook called by the submit button before the loading overlay is shown.
     */
    protected void getReport() {

    }
}
