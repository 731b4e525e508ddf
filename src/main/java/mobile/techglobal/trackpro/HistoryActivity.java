/*
 * Lets the user pick one non-expired tracked device and a time range, then requests the first page
 * of that device's history and opens the history detail screen when it has records. onCreate
 * filters the app's product list and wires a searchable device list, two date-time pickers and
 * four preset-range shortcuts, all of which write the shared _fromDate, _fromTime, _toDate and
 * _toTime fields. Submitting starts GetHistoryTask with this activity as callback. onTaskCompleted
 * then passes the range, uin and name by intent and the loaded page through a static field. The
 * loading overlay stays up from submit until the callback or an early return hides it.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetHistoryTask;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.HistoryPage;
import mobile.techglobal.trackpro.models.Product;

public class HistoryActivity extends BaseActivity implements AsyncTaskComplete {
    private TrackProApplication _app;
    private Settings _settings;
    /**
     * Date and time are kept as separate strings because the request takes them as separate
     * values; the labels show them joined by a space.
     */
    private String _fromDate;
    private String _fromTime;
    private String _toDate;
    private String _toTime;

    private LinearLayout _layoutSelect;
    private RelativeLayout _selectProduct;
    private RelativeLayout _selectTimeStart;
    private RelativeLayout _selectTimeEnd;
    private TextView _timeStart;
    private TextView _timeEnd;
    private TextView _thisWeek;
    private TextView _preWeek;
    private TextView _today;
    private TextView _yesterday;

    private TextView _device;
    private EditText _edtSearch;
    private TextView _tvDevicesCount;
    private Button _btnSubmit;
    private Button _btnCancle;
    /**
     * Products left after dropping expired or unknown devices; the search list shows these when no
     * search has filled _ps.
     */
    private ArrayList<Product> _products;
    private FrameLayout _layoutSearchProduct;

    private RelativeLayout _btnBackPage;
    /**
     * Key into _app.DataItems at submit time, and the uin handed on to the detail screens.
     */
    private String _uin;
    private Handler _handler;
    private String _accessToken;
    private String _name;
    private FrameLayout _loadding;

    private MyArrayAdapterSearchProduct _adapter = null;
    private ListView _lvSearchProduct = null;

    private TextView _alert;
    /**
     * Current search matches, or a single placeholder row when nothing matches; item clicks index
     * into it whenever it is non-empty.
     */
    private ArrayList<Product> _ps;
    private Thread _thread;

    private ImageView _btnGoPrePage;
    private Button _btnCloseSearch;


    MapView mMapView;
    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        _app = (TrackProApplication) this.getApplication();
        _settings = _app.Settings;
        _accessToken = _app.AccessToken;

        ///Element
        _layoutSelect = (LinearLayout) findViewById(R.id.layout_select);
        _selectProduct = (RelativeLayout) findViewById(R.id.select_product);
        _selectTimeStart = (RelativeLayout) findViewById(R.id.select_time_start);
        _selectTimeEnd = (RelativeLayout) findViewById(R.id.select_time_end);
        _timeStart = (TextView) findViewById(R.id.textview_time_start);
        _timeEnd = (TextView) findViewById(R.id.textview_time_end);
        _thisWeek = (TextView) findViewById(R.id.this_week);
        _preWeek = (TextView)findViewById(R.id.pre_week);
        _today = (TextView)findViewById(R.id.today);
        _yesterday = (TextView)findViewById(R.id.yesterday);

        _device = (TextView) findViewById(R.id.textview_device);
        _alert =  (TextView)findViewById(R.id.tv_alert);
        _edtSearch = (EditText) findViewById(R.id.edt_search);
        _tvDevicesCount = (TextView) findViewById(R.id.tv_devices_count);
        _btnSubmit = (Button) findViewById(R.id.btn_submit);
        _btnCancle = (Button) findViewById(R.id.btn_cancel);
        _layoutSearchProduct = (FrameLayout) findViewById(R.id.layout_search_product);
        _loadding = (FrameLayout) findViewById(R.id.loadding);
        _lvSearchProduct = (ListView) findViewById(R.id.lv_search_product);


        _btnBackPage = (RelativeLayout) findViewById(R.id.btn_back_page);
        _ps = new ArrayList<Product>();

        ImageView bg = (ImageView) findViewById(R.id.loadding_image);
        // Spinner for the loading overlay: one full turn about its centre every 1000 ms. An
        // INFINITE repeat count makes it loop forever, and the linear interpolator keeps the speed
        // constant.
        RotateAnimation anim = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        bg.startAnimation(anim);


        ///Load dữ liệu ứng dụng
        // A copy, so the removals below leave _app.Products whole.
        _products = new ArrayList<>(_app.Products);

        ///Loại bỏ các thiết bị hết hạn
        for (int i = 0; i < _products.size(); i++) {
            // Drops a product when the app has no data item for its uin or that item's tracker is
            // flagged expired, so only live devices can be picked.
            if ((_app.DataItems.get(_products.get(i).gp_uin) != null && _app.DataItems.get(_products.get(i).gp_uin).Tracker.Expired) || _app.DataItems.get(_products.get(i).gp_uin) == null) {
                _products.remove(_products.get(i));
                // stay on the same index so the element shifted into it is checked too
                i--;
            }
        }

        _adapter = new MyArrayAdapterSearchProduct(this, R.layout.custom_item_product_layout, _products);
        _lvSearchProduct.setAdapter(_adapter);

        // Shows the count after filtering, e.g. "(3)" when three of five products remain.
        _tvDevicesCount.setText("("+_products.size()+")");

        ////Khởi tạo các dữ liệu đầu tiên
        final SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // Three y letters still format the full four-digit year, so a date from here plus a space
        // and an "HH:mm" time parses back with sdfDate.
        final SimpleDateFormat sdfOnlyDate = new SimpleDateFormat("dd/MM/yyy");
        final SimpleDateFormat sdfOnlyTime = new SimpleDateFormat("HH:mm");

        _fromDate = sdfOnlyDate.format(new Date());
        // Start at 00:00 and end at the current time give today up to now; the _today click
        // further down sets the same range again and highlights its label.
        _fromTime = "00:00";
        _toDate = sdfOnlyDate.format(new Date());
        _toTime = sdfOnlyTime.format(new Date());

        _timeStart.setText(_fromDate + " " + _fromTime);
        _timeEnd.setText(_toDate + " " + _toTime);
        _uin = "";

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            _uin = (String) intent.getExtras().get("uin");
            // An empty uin falls back to the first product of the full _app.Products list, not of
            // the filtered one.
            _uin = "".equals(_uin) ? _app.Products.get(0).gp_uin : _uin;

            // set label to textview
            for (Product p : _app.Products) {
                // If several products share the uin, the name of the last one wins.
                if (p.gp_uin.equals(_uin)) {
                    _name = p.gp_name;
                }
            }
            _device.setText(_name);
        }

        ///Date time picker
            final TimePickerView pvTimeStart = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // The picked date is split into the separate date and time fields used for the
                // request, and the label gets the joined form that the click handler parses back.
                _fromDate = sdfOnlyDate.format(date);
                _fromTime = sdfOnlyTime.format(date);
                _timeStart.setText(sdfDate.format(date));
            }
        }).setCancelText(getString("common_cancel_2"))//取消按钮文字
                .setSubmitText(getString("common_select_2"))//确认按钮文字
                .setContentSize(16)//滚轮文字大小
                .setTitleSize(16)//标题文字大小
                .setTitleText(getString("history_time_selecter"))//标题文字
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.RED)//取消按钮文字颜色
                .isCenterLabel(true) //是否显示标签
                .setLineSpacingMultiplier(10)
                .setLabel(" ", " ", " ", " ", " ", " ")
                .build();

        final TimePickerView pvTimeEnd = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                _toDate = sdfOnlyDate.format(date);
                _toTime = sdfOnlyTime.format(date);
                _timeEnd.setText(sdfDate.format(date));
            }
        }).setCancelText(getString("common_cancel_2"))//取消按钮文字
                .setSubmitText(getString("common_select_2"))//确认按钮文字
                .setContentSize(16)//滚轮文字大小
                .setTitleSize(16)//标题文字大小
                .setTitleText(getString("history_time_selecter"))//标题文字
                .setSubmitColor(Color.RED)//确定按钮文字颜色
                .setCancelColor(Color.RED)//取消按钮文字颜色
                .isCenterLabel(true) //是否显示标签
                .setLineSpacingMultiplier(10)
                .setLabel(" ", " ", " ", " ", " ", " ")
                .build();
        ///Lắng nghe sự kiện
        _selectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _layoutSearchProduct.setVisibility(View.VISIBLE);
                _layoutSelect.setVisibility(View.INVISIBLE);
            }
        });

        _selectTimeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Date date = new Date();
                    Calendar cal = Calendar.getInstance();
                    // Presets the picker to the time currently shown; if the label does not parse,
                    // the exception is caught and the picker is not opened.
                    cal.setTime(sdfDate.parse(_timeStart.getText().toString()));
                    pvTimeStart.setDate(cal);
                    pvTimeStart.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        _selectTimeEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Date date = new Date();
                    Calendar cal = Calendar.getInstance();
                    // Works like the start picker, but reads the end label.
                    cal.setTime(sdfDate.parse(_timeEnd.getText().toString()));
                    pvTimeEnd.setDate(cal);
                    pvTimeEnd.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        _handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        _btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay goes up first; each early return below has to hide it again, because
                // onTaskCompleted is not called on those paths.
                _loadding.setVisibility(View.VISIBLE);

                DataItemViewModel dataItem = _app.DataItems.get(_uin);
                if (dataItem == null){
                    _loadding.setVisibility(View.GONE);
                    return;
                }
                Product product = dataItem.Product;
                if (product == null){
                    _loadding.setVisibility(View.GONE);
                    return;
                }
                // Requests page 0 for the selected uin with the product's gp_belong; when the task
                // finishes it calls onTaskCompleted on this activity, which hides the overlay.
                GetHistoryTask task = new GetHistoryTask(_app, _settings.ServerAddress, _uin, product.gp_belong, _fromDate, _fromTime, _toDate, _toTime, _accessToken, 0, HistoryActivity.this);
                task.execute();
            }
        });

        _btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _lvSearchProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes whichever list the adapter was built from: the
                // search results once a search has filled _ps, otherwise the filtered _products.
                ArrayList<Product> ps = _ps.size() > 0 ? _ps : _products;
                Product p = ps.get(position);
                _uin = p.gp_uin;
                _name = p.gp_name;
                _device.setText(p.gp_name);
                _layoutSearchProduct.setVisibility(View.GONE);
                _layoutSelect.setVisibility(View.VISIBLE);
            }
        });

        _btnCloseSearch = (Button) findViewById(R.id.btn_close_search);
        _btnCloseSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _layoutSearchProduct.setVisibility(View.GONE);
                _layoutSelect.setVisibility(View.VISIBLE);
            }
        });

        _yesterday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yesterday's full day, 00:00 to 23:59; only the date part of yesterday() is used,
                // so its time of day does not matter.
                _fromDate = sdfOnlyDate.format(yesterday());
                _fromTime = "00:00";
                _toDate = sdfOnlyDate.format(yesterday());
                _toTime = "23:59";

                _timeStart.setText(_fromDate + " " + _fromTime);
                _timeEnd.setText(_toDate + " " + _toTime);

                resetColorTextviewDay(_yesterday);
            }
        });
        _today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _fromDate = sdfOnlyDate.format(new Date());
                _fromTime = "00:00";
                _toDate = sdfOnlyDate.format(new Date());
                // Today from midnight up to the current minute.
                _toTime = sdfOnlyTime.format(new Date());

                _timeStart.setText(_fromDate + " " + _fromTime);
                _timeEnd.setText(_toDate + " " + _toTime);

                resetColorTextviewDay(_today);
            }
        });
        _thisWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the first day of the current week, as the locale defines it, through the
                // end of today.
                _fromDate = sdfOnlyDate.format(firstDayOfWeek());
                _fromTime = "00:00";
                _toDate = sdfOnlyDate.format(new Date());
                _toTime = "23:59";

                _timeStart.setText(_fromDate + " " + _fromTime);
                _timeEnd.setText(_toDate + " " + _toTime);

                resetColorTextviewDay(_thisWeek);
            }
        });
        _preWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous full week: its first day at 00:00 to the day before this week's
                // first day at 23:59.
                _fromDate = sdfOnlyDate.format(firstDayOfPreWeek());
                _fromTime = "00:00";
                _toDate = sdfOnlyDate.format(lastDayOfPreWeek());
                _toTime = "23:59";

                _timeStart.setText(_fromDate + " " + _fromTime);
                _timeEnd.setText(_toDate + " " + _toTime);

                resetColorTextviewDay(_preWeek);
            }
        });

        // Runs the _today handler so the initial range and the highlighted shortcut agree.
        _today.performClick();

        _btnBackPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View view = findViewById(R.id.iv_view_report_distance);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the activity report for the currently selected uin, whether or not history
                // was loaded.
                Intent intent = new Intent(HistoryActivity.this, ActivityDetailReportActivity.class);
                intent.putExtra("uin", _uin);
                startActivity(intent);
            }
        });

        _edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilt from scratch on every change; the substring match ignores case and
                // checks name or uin, and empty text matches every product because contains("") is
                // true.
                _ps = new ArrayList<Product>();
                if (s == ""){
                    _adapter =  new MyArrayAdapterSearchProduct(HistoryActivity.this, R.layout.custom_item_product_layout, _products);
                    _lvSearchProduct.setAdapter(_adapter);
                }
                for (Product p: _products) {
                    if (p.gp_name.toLowerCase().contains(s.toString().toLowerCase()) == true || p.gp_uin.toLowerCase().contains(s.toString().toLowerCase()) == true) {
                        _ps.add(p);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(_ps.size() > 0){
                    _adapter =  new MyArrayAdapterSearchProduct(HistoryActivity.this, R.layout.custom_item_product_layout, _ps);
                    _lvSearchProduct.setAdapter(_adapter);
                }else{
                    // With no matches, a product carrying the no-result text as both name and uin
                    // fills the list, so the user sees a message row instead of an empty list.
                    Product alert = new Product();
                    alert.gp_name = HistoryActivity.this.getString("common_no_result_alert");
                    alert.gp_uin = HistoryActivity.this.getString("common_no_result_alert");
                    _ps.add(alert);

                    _adapter =  new MyArrayAdapterSearchProduct(HistoryActivity.this, R.layout.custom_item_product_layout, _ps);
                    _lvSearchProduct.setAdapter(_adapter);
                }
            }
        });
    }

    @Override
    public void onTaskCompleted(Object result) {
        try{
            // A null result, or one of another type, throws here and lands in the catch, giving
            // the same no-result alert as an empty page.
            HistoryPage historyPage = (HistoryPage) result;
            if(historyPage.recordCount > 0){
                Intent intent = new Intent(this, HistoryDetailActivity.class);
                intent.putExtra("fromDate", _fromDate);
                intent.putExtra("fromTime", _fromTime);
                intent.putExtra("toDate", _toDate);
                intent.putExtra("toTime", _toTime);
                intent.putExtra("uin", _uin);
                intent.putExtra("page", 0);
                intent.putExtra("name", _name);
                // The first page goes through this static field, set before startActivity; the
                // intent carries only the range, uin, page number and name.
                HistoryDetailActivity.FirstHistoryPage = historyPage;
                startActivity(intent);
            }else{
                _alert.setText(getString("common_no_history_result_alert"));
            }
        }catch (Exception ex){
            _alert.setText(getString("common_no_history_result_alert"));
        }

        // Placed after try and catch, so the overlay is hidden for every outcome of a finished
        // task.
        _loadding.setVisibility(View.GONE);
    }

    /**
     * Resets all four shortcut labels to black and marks the given one in light blue (61, 178,
     * 244).
     */
    public void resetColorTextviewDay(TextView v){
        _today.setTextColor(Color.rgb(0x00, 0x00, 0x00));
        _yesterday.setTextColor(Color.rgb(0x00, 0x00, 0x00));
        _thisWeek.setTextColor(Color.rgb(0x00, 0x00, 0x00));
        _preWeek.setTextColor(Color.rgb(0x00, 0x00, 0x00));

        v.setTextColor(Color.rgb(61, 178, 244));
    }

    /**
     * Same time of day as now, one calendar day earlier; Calendar.add rolls the month and year, so
     * on the 1st it returns the last day of the previous month.
     */
    private static Date yesterday() {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    /**
     * Two days back, built the same way as yesterday().
     */
    private static Date beforeYesterday() {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -2);
        return cal.getTime();
    }

    /**
     * Midnight of the current week's first day as the default locale defines it, e.g. Monday where
     * weeks start on Monday and Sunday where they start on Sunday.
     */
    private static Date firstDayOfWeek(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return  calendar.getTime();
    }

    /**
     * The same start of the current week moved back seven days, giving the first day of the
     * previous week.
     */
    private static Date firstDayOfPreWeek(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.add(Calendar.DATE, -7);
        return  calendar.getTime();
    }

    /**
     * The day before the current week's first day, which is the previous week's last day; its time
     * is midnight, but callers take only the date and pair it with "23:59".
     */
    private static Date lastDayOfPreWeek(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.add(Calendar.DATE, -1);
        return  calendar.getTime();
    }
}
