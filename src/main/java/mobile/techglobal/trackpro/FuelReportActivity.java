/*
 * Shows one day's fuel report for a tracked vehicle: summary fuel figures plus a line chart of
 * fuel level across the day. onCreate sets up the chart, the day-step buttons and a searchable
 * list of products. Picking a product sets the shared uin field and the plate label. The search
 * button runs fetchReport and fetchData. Each builds a request from uin, the current user and
 * currentDate, runs it on an IO thread through RxJava, parses the JSON with Gson and handles the
 * result on the main thread. fetchData refills chartValues, which the x-axis formatter also reads,
 * then setData and addCapacityLine draw the series and the tank-capacity line.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.FuelChartData;
import mobile.techglobal.trackpro.models.FuelDayReport;
import mobile.techglobal.trackpro.models.Product;

public class FuelReportActivity extends DemoBase implements OnChartValueSelectedListener{

    private LineChart chart;
    /**
     * Entries from the latest chart load. Each x is the reading's position in the list and each
     * data field holds its time as HH:mm:ss. The x-axis formatter reads this list, so it is
     * replaced before any new entries are added.
     */
    private ArrayList<Entry> chartValues = new ArrayList<>();
    /**
     * The reported day, starting at the current moment. Only its date part reaches the server,
     * because both requests format it as dd/MM/yyyy.
     */
    private Date currentDate = new Date();
    private TextView reportDayTv;
    private RelativeLayout backDayBtn, nextDayBtn;
    private TextView plateNumberTv;
    /**
     * Identifier of the selected product, sent as the uin query parameter by both requests at the
     * moment they run.
     */
    private String uin;
    private RelativeLayout searchBtn;
    private TrackProApplication mApp;
    private TextView startFuelTv, addedFuelTv, usedFuelTv, normFuelTv, remainFuelTv, devicesCountTv;
    private FrameLayout loadingLayout;
    private FrameLayout searchProductLayout;
    /**
     * Matches for the current search text. Whenever it is non-empty, list clicks index into it
     * rather than into products, because it is then the list on screen.
     */
    private  ArrayList<Product> searchResults = new ArrayList<>();
    private  MyArrayAdapterSearchProduct searchProductAdapter;
    private Activity mThis;
    private ListView searchProductLv;
    /**
     * The products offered for selection: a copy of the application's list with some entries
     * removed in onCreate.
     */
    private ArrayList<Product> products;
    private TextView searchEdt;
    private LinearLayout selectProductLayout;
    private RelativeLayout backPageBtn;
    private RelativeLayout chartLayout;
    private TextView startTimeTv;
    private TextView endTimeTv;

    /**
     * Wires every view and listener but loads nothing; data is fetched only when the search button
     * is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_fuel_report);

        setTitle("LineChartActivity1");

        mApp = (TrackProApplication)getApplication();

        mThis = FuelReportActivity.this;

        chart = findViewById(R.id.chart1);
        chart.setBackgroundColor(Color.WHITE);

        // no description text
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setOnChartValueSelectedListener(this);
        chart.setDrawGridBackground(false);

        // The marker view is bound to the chart so it can position itself against the chart when a
        // value is highlighted.
        MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);

        // set the marker to the chart
        mv.setChartView(chart);
        chart.setMarker(mv);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        // force pinch zoom along both axis
        chart.setPinchZoom(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        // X values are list indices, so (int) value picks the matching entry and its time string
        // becomes the label. For example, 3.0 shows the fourth reading's time. Values past the
        // end, or an empty list, fall back to the raw number.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;

                if (!chartValues.isEmpty() && index < chartValues.size()) {
                    return String.valueOf(chartValues.get(index).getData());
                } else {
                    return String.valueOf(value);
                }
            }
        });

        YAxis leftAxis = chart.getAxisLeft();

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        // The axis starts fixed at 0 to 500; addCapacityLine raises the maximum only when a
        // positive capacity arrives.
        leftAxis.setAxisMaximum(500f);
        leftAxis.setAxisMinimum(0f);

        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);

        xAxis.setDrawLimitLinesBehindData(true);

        // Animates the x direction over 1500 ms; no data has been set yet at this point.
        chart.animateX(1500);
        chart.setNoDataText("");

        // get the legend
        Legend l = chart.getLegend();

        // draw legend entries as lines
        l.setForm(Legend.LegendForm.LINE);

        searchProductLayout = findViewById(R.id.search_product_layout);
        loadingLayout  = findViewById(R.id.loading_layout);
        searchProductLv  = findViewById(R.id.lv_search_product);
        startFuelTv  = findViewById(R.id.start_fuel_tv);
        addedFuelTv  = findViewById(R.id.added_fuel_tv);
        usedFuelTv  = findViewById(R.id.used_fuel_tv);
        normFuelTv  = findViewById(R.id.norm_fuel_tv);
        remainFuelTv  = findViewById(R.id.remain_fuel_tv);
        reportDayTv = findViewById(R.id.report_day_tv);
        backDayBtn = findViewById(R.id.back_day_btn);
        nextDayBtn = findViewById(R.id.next_day_btn);
        searchBtn = findViewById(R.id.search_btn);
        devicesCountTv = findViewById(R.id.tv_devices_count);
        plateNumberTv = findViewById(R.id.plate_number_tv);
        searchEdt = findViewById(R.id.edt_search);
        selectProductLayout = findViewById(R.id.select_product_layout);
        backPageBtn = findViewById(R.id.btn_back_page);
        chartLayout = findViewById(R.id.chart_layout);
        startTimeTv = findViewById(R.id.start_time_tv);
        endTimeTv = findViewById(R.id.end_time_tv);

        // Used only for the on-screen day label; the requests format the date separately.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy - MM - dd");

        reportDayTv.setText(sdf.format(currentDate));

        // Stepping only moves currentDate and the label; nothing is fetched until search is
        // pressed again.
        backDayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar handles rollover, so going back from the first day of a month lands on
                // the last day of the previous month.
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);
                cal.add(Calendar.DATE, -1);

                currentDate = cal.getTime();

                reportDayTv.setText(sdf.format(currentDate));
            }
        });

        nextDayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);
                cal.add(Calendar.DATE, 1);

                currentDate = cal.getTime();

                reportDayTv.setText(sdf.format(currentDate));
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two requests are independent and may finish in either order; only fetchData
                // shows the loading overlay.
                fetchReport();
                fetchData();
            }
        });

        // The spinning image lives inside loadingLayout, so it is visible only while that overlay
        // is shown.
        ImageView loaddingImg = findViewById(R.id.loadding_image);
        // Pivots at 0.5 of the view's own size make the image spin around its centre. An INFINITE
        // repeat count repeats forever, and the linear interpolator keeps the speed even across
        // each turn.
        RotateAnimation rotate = new RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        loaddingImg.startAnimation(rotate);

        // A copy, so the removals below leave mApp.Products whole.
        products = new ArrayList<>(mApp.Products);

        // The starting selection is read from the first entry of the copy before the filter below
        // runs; an empty product list throws IndexOutOfBoundsException here.
        plateNumberTv.setText(products.get(0).gp_name);
        uin = products.get(0).gp_uin;

        // Drops products whose uin has no entry in mApp.DataItems, and products whose tracker is
        // marked Expired, so the list and the count below cover only the rest.
        for (int i = 0; i < products.size(); i++) {
            if ((mApp.DataItems.get(products.get(i).gp_uin) != null && mApp.DataItems.get(products.get(i).gp_uin).Tracker.Expired) || mApp.DataItems.get(products.get(i).gp_uin) == null) {
                products.remove(products.get(i));
                // the next product has moved to index i
                i--;
            }
        }

        devicesCountTv.setText("(" + products.size() + ")");

        searchProductAdapter = new MyArrayAdapterSearchProduct(FuelReportActivity.this ,R.layout.custom_item_product_layout, products);

        searchProductLv.setAdapter(searchProductAdapter);

        searchProductLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Product> shownProducts;

                // The adapter currently set holds searchResults whenever it has items, so position
                // is looked up in that same list. The not-found row is also an element of
                // searchResults, so clicking it copies its text into the label and uin.
                if (searchResults.size() > 0) {
                    shownProducts = searchResults;
                } else {
                    shownProducts = products;
                }

                Product product = shownProducts.get(position);

                plateNumberTv.setText(product.gp_name);
                uin = product.gp_uin;

                searchProductLayout.setVisibility(View.GONE);

                // The clicked row's window token identifies which window's soft keyboard to hide.
                hideKeyboardFrom(mThis, view);
            }
        });

        searchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change rebuilds the matches from scratch by a case-insensitive substring
                // test on both name and uin, so clearing the box makes every product match.
                searchResults = new ArrayList<>();

                if (s  == "") {
                    searchProductAdapter = new MyArrayAdapterSearchProduct(mThis ,R.layout.custom_item_product_layout, products);
                    searchProductLv.setAdapter(searchProductAdapter);
                }

                for (final Product product : products) {
                    if (product.gp_name.toLowerCase().contains(s.toString().toLowerCase()) || product.gp_uin.toLowerCase().contains(s.toString().toLowerCase())) {
                        searchResults.add(product);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged, so it sees the freshly filled matches and swaps in a
                // new adapter each time. With no match, one placeholder Product carrying the same
                // message as both name and uin is added, so the list shows a single row.
                if (searchResults.size() > 0) {
                    searchProductAdapter = new MyArrayAdapterSearchProduct(mThis ,R.layout.custom_item_product_layout, searchResults);
                    searchProductLv.setAdapter(searchProductAdapter);
                } else {
                    Product notFound = new Product();

                    notFound.gp_name = "Không tìm thấy kết quả";
                    notFound.gp_uin = notFound.gp_name;

                    searchResults.add(notFound);

                    searchProductAdapter = new MyArrayAdapterSearchProduct(mThis ,R.layout.custom_item_product_layout, searchResults);
                    searchProductLv.setAdapter(searchProductAdapter);
                }
            }
        });

        // Opening the picker only shows the overlay; the list keeps whatever adapter the last
        // search left on it.
        selectProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchProductLayout.setVisibility(View.VISIBLE);
            }
        });

        backPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Looks up the InputMethodManager service and asks it to hide the soft keyboard of the window
     * holding view, with no extra flags.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Puts a loading text in each summary view, then requests the day summary for uin and
     * currentDate.
     */
    private void fetchReport() {
        startFuelTv.setText("Đang tải...");
        addedFuelTv.setText("Đang tải...");
        addedFuelTv.setText("Đang tải...");
        usedFuelTv.setText("Đang tải...");
        normFuelTv.setText("Đang tải...");
        remainFuelTv.setText("Đang tải...");

        Observable<FuelDayReport> observable = Observable.create(new ObservableOnSubscribe<FuelDayReport>() {
            @Override
            public void subscribe(ObservableEmitter<FuelDayReport> emitter) throws Exception {
                FuelDayReport result = null;
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    // The query spans the whole day, 00:00 to 23:59, with the same date used for
                    // both the start and the end.
                    String urlSuffix = "apiV1/ReportV2/GetFuelDayReport?uin=" + uin
                            + "&user=" + mApp.CurrentUser.gu_userid
                            + "&fromDate=" + formatter.format(currentDate)
                            + "&fromTime=00:00&toDate=" + formatter.format(currentDate)
                            + "&toTime=23:59";
                    // The server address and access token come from the application object.
                    String json = new WebClient(mApp.Settings.ServerAddress).get(urlSuffix, mApp.AccessToken);
                    Type type = new TypeToken<FuelDayReport>(){}.getType();
                    // The naming strategy maps JSON names onto the model's fields, and the date
                    // pattern lets Date fields such as from and to be parsed.
                    Gson gson = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create();

                    result = gson.fromJson(json, type);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // RxJava 2 rejects a null item, so when the request or parsing fails and result
                // stays null, the emitter signals onError instead of onNext.
                emitter.onNext(result);
                emitter.onComplete();
            }
        });

        DisposableObserver<FuelDayReport> observer = new DisposableObserver<FuelDayReport>() {
            @Override
            public void onNext(FuelDayReport result) {
                if (result == null) {
                    Toast.makeText(getApplicationContext(), "Không có dữ liệu dầu. Bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();

                    startFuelTv.setText("0 (lít)");
                    addedFuelTv.setText("0 (lít)");
                    addedFuelTv.setText("0 (lít)");
                    usedFuelTv.setText("0 (lít)");
                    normFuelTv.setText("0 (lít)");
                    remainFuelTv.setText("0 (lít)");
                    startTimeTv.setText("");
                    endTimeTv.setText("");

                    return;
                }

                // A missing or empty items list makes get(0) throw. The catch logs it and leaves
                // the fields already set in place.
                try {
                    startFuelTv.setText(result.totalStartFuelLevel  + " (lít)");

                    if (result.totalAddedFuel > 0) {
                        addedFuelTv.setText("+ " + result.totalAddedFuel + " (lít)");
                    } else {
                        addedFuelTv.setText("0 (lít)");
                    }

                    addedFuelTv.setText(result.totalAddedFuel  + " (lít)");
                    usedFuelTv.setText(result.totalUsedFuel + " (lít)");

                    // A positive norm figure is shown with a minus prefix; zero or negative values
                    // show plain zero.
                    if (result.totalNormFuel > 0) {
                        normFuelTv.setText("- " + result.totalNormFuel + " (lít)");
                    } else {
                        normFuelTv.setText("0 (lít)");
                    }

                    remainFuelTv.setText(result.totalRemainFuel + " (lít)");
                    // Only the first item's from and to times are shown, formatted as HH:mm:ss.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

                    startTimeTv.setText(sdf.format(result.items.get(0).from));
                    endTimeTv.setText(sdf.format(result.items.get(0).to));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable e) {
                // Also reached for a null result. Only a toast is shown, so the summary views keep
                // their loading text.
                Toast.makeText(getApplicationContext(), "Không có dữ liệu dầu. Bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {
            }
        };

        // subscribeOn moves the request onto an IO thread. observeOn delivers the callbacks on the
        // main thread, which the view updates in them require.
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Shows the loading overlay, then loads the day's fuel readings and plots one point per
     * reading.
     */
    private void fetchData() {
        loadingLayout.setVisibility(View.VISIBLE);

        Observable<List<FuelChartData>> observable = Observable.create(new ObservableOnSubscribe<List<FuelChartData>>() {
            @Override
            public void subscribe(ObservableEmitter<List<FuelChartData>> emitter) throws Exception {
                List<FuelChartData> result = null;
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    String urlSuffix = "apiV1/ReportV2/GetFuelChartData?uin=" + uin
                            + "&user=" + mApp.CurrentUser.gu_userid
                            + "&fromDate=" + formatter.format(currentDate)
                            + "&fromTime=00:00&toDate=" + formatter.format(currentDate)
                            + "&toTime=23:59";
                    String json = new WebClient(mApp.Settings.ServerAddress).get(urlSuffix, mApp.AccessToken);
                    Type type = new TypeToken<List<FuelChartData>>(){}.getType();
                    Gson gson = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create();

                    result = gson.fromJson(json, type);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // As in fetchReport, a null result here turns into onError rather than onNext.
                emitter.onNext(result);
                emitter.onComplete();
            }
        });

        DisposableObserver<List<FuelChartData>> observer = new DisposableObserver<List<FuelChartData>>() {
            @Override
            public void onNext(List<FuelChartData> result) {
                // Replaced before the empty check so the axis formatter never labels points from
                // an earlier load.
                chartValues = new ArrayList<>();

                if (result == null || result.isEmpty()) {
                    // setData returns at once on an empty list, so the chart's own setData(null)
                    // drops the series of an earlier load.
                    setData(chartValues, -1, 0);
                    chart.setData(null);
                    chart.invalidate();

                    Toast.makeText(getApplicationContext(), "Không có dữ liệu dầu. Bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();
                    loadingLayout.setVisibility(View.GONE);

                    return;
                }

                // Both the container and the chart are widened to the full screen width in pixels,
                // read from the system display metrics.
                int width = Resources.getSystem().getDisplayMetrics().widthPixels;
                ViewGroup.LayoutParams params = chartLayout.getLayoutParams();

                params.width = width;

                chartLayout.setLayoutParams(params);

                params = chart.getLayoutParams();

                params.width = width;

                chart.setLayoutParams(params);

                DateFormat sdf = new SimpleDateFormat("HH:mm:ss");

                // x counts up with i, so points are evenly spaced no matter how far apart their
                // times are. For example, readings at 08:00:00, 08:05:00 and 09:00:00 get x 0, 1
                // and 2, and the formatter labels them with those times.
                int x = 0;

                for (int i = 0; i < result.size(); i++) {
                    FuelChartData item  = result.get(i);

                    chartValues.add(new Entry(x, item.fuelLevel, null, sdf.format(item.gpsTime)));

                    x++;
                }

                // -1 plots every entry. The tank capacity is taken from the first reading's
                // fuelCharge only.
                setData(chartValues, -1, result.get(0).fuelCharge);

                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable e) {
                // Also reached for a null result. Clears the entries and the chart, then hides the
                // overlay so the screen does not stay blocked.
                Toast.makeText(getApplicationContext(), "Có lỗi xảy ra khi tải video. Bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();

                chartValues = new ArrayList<>();
                setData(chartValues, -1, 0);
                chart.setData(null);
                chart.invalidate();

                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
            }
        };


        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Returns early on a null or empty list. With countToSet of -1 all values are copied; any
     * other count takes that many from the front and must not exceed the list size.
     */
    private void setData(ArrayList<Entry> values, int countToSet, float capacity) {
        if (values == null || values.isEmpty()) {
            return;
        }

        ArrayList<Entry> chartValuesToSet = new ArrayList<>();

        if (countToSet == -1) {
            chartValuesToSet.addAll(values);
        } else {
            for (int i = 0; i < countToSet; i++) {
                chartValuesToSet.add(values.get(i));
            }
        }

        LineDataSet set1;

        // When the chart already holds a data set, the first one is updated in place and the data,
        // the set and the chart are told to recompute, which keeps the styling set below.
        if (chart.getData() != null && (chart.getData()).getDataSetCount() > 0) {
            set1 = (LineDataSet)(chart.getData()).getDataSetByIndex(0);

            set1.setValues(chartValuesToSet);

            set1.notifyDataSetChanged();

            (chart.getData()).notifyDataChanged();

            chart.notifyDataSetChanged();

            addCapacityLine(chart, capacity);
        } else {
            // First load: builds a thin black dashed line with no circles or value labels, filled
            // underneath.
            set1 = new LineDataSet(chartValuesToSet, "Biểu đồ dầu");

            set1.setDrawIcons(false);
            set1.enableDashedLine(10f, 5f, 0f);
            set1.setColor(Color.BLACK);
            set1.setDrawCircles(false);
            set1.setMode(LineDataSet.Mode.LINEAR);
            set1.setLineWidth(0.5f);
            set1.setDrawCircleHole(false);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);
            set1.setDrawValues(false);
            set1.setValueTextSize(9f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setDrawFilled(true);
            // The fill reaches down to the left axis minimum, which is 0 here, so the area under
            // the whole line is shaded.
            set1.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                    return chart.getAxisLeft().getAxisMinimum();
                }
            });

            // Fill drawables need API level 18; older devices get a plain black fill instead.
            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);

            // The capacity line goes onto the axis before the data is attached, so it is in place
            // when the chart first draws.
            addCapacityLine(chart, capacity);

            // set data
            chart.setData(data);
        }
    }

    /**
     * Builds a dashed limit line at the given capacity. Only a positive capacity clears the axis's
     * earlier lines, adds this one and sets the maximum to capacity plus 60; for example, 200
     * gives an axis top of 260. Zero or less leaves the axis and its lines unchanged.
     */
    private void addCapacityLine(LineChart chart, float capacity) {
        LimitLine ll1 = new LimitLine(capacity, "Dung tích bình");
        ll1.setLineWidth(1f);
        ll1.enableDashedLine(10f, 10f, 0f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll1.setTextSize(10f);
        ll1.setTypeface(tfRegular);

        // add limit lines
        if (capacity > 0) {
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.removeAllLimitLines(); // reset all limit lines
            leftAxis.setAxisMaximum(capacity + 60);
            leftAxis.addLimitLine(ll1);
        }
    }

    /**
     * Passes the chart and a name to the inherited saveToGallery overload.
     */
    @Override
    protected void saveToGallery() {
        saveToGallery(chart, "LineChartActivity1");
    }

    /**
     * Selecting a point only logs the entry along with the visible and full axis ranges; nothing
     * on screen changes.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        Log.i("Entry selected", e.toString());
        Log.i("LOW HIGH", "low: " + chart.getLowestVisibleX() + ", high: " + chart.getHighestVisibleX());
        Log.i("MIN MAX", "xMin: " + chart.getXChartMin() + ", xMax: " + chart.getXChartMax() + ", yMin: " + chart.getYChartMin() + ", yMax: " + chart.getYChartMax());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    /**
     * Returns true without adding any items to the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Reports every item as handled without acting on it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
