/*
 * Screen that builds a video download task for one tracked device and sends it to the server.
 * onCreate seeds a VideoDownloadRequestItem from the device passed in the intent; three pickers, a
 * channel switch and a device search list then change that one shared item. Save moves both chosen
 * times onto the chosen day and posts the task on an io thread. The result comes back on the main
 * thread, where it either shows a message or closes the screen.
 */
package mobile.techglobal.trackpro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ActionResult;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.VideoDownloadRequestItem;

public class VideoDownloadRequestActivity extends BaseActivity {

    private TrackProApplication _app;
    private String _uin;
    /**
     * The one request that every picker, the switch, the device list and the save button read and
     * change; it is created fresh in each onCreate.
     */
    private VideoDownloadRequestItem requestItem;

    private ListView _searchProductLv = null;
    private ArrayList<Product> _products;
    /**
     * Checked before _products when a list row is tapped; while it is empty, the row position
     * indexes _products.
     */
    private ArrayList<Product> _ps = new ArrayList<>();
    private FrameLayout _deviceSelectOpenBtn;
    private FrameLayout _searchProductLy;
    private Button _closeSearchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video_download_request);

        _app = (TrackProApplication)getApplication();

        requestItem = new VideoDownloadRequestItem();
        Bundle extras = getIntent().getExtras();
        // The intent must carry a "uin" extra, and _app.DataItems must hold an entry for it;
        // otherwise this line or the next throws and the screen does not open.
        _uin  = (String) extras.get("uin");
        Product p = _app.DataItems.get(_uin).Product;

        requestItem.uin = _uin;
        requestItem.plateNumber = p.gp_name;
        // Matches the switch mapping below, where checked means "1".
        requestItem.channels = "1";
        requestItem.date = new Date();

        TextView deviceNameTxt = (TextView) findViewById(R.id.device_name_tv);
        deviceNameTxt.setText(p.gp_name);

        findViewById(R.id.btn_back_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoDownloadRequestActivity.this.onBackPressed();
            }
        });

        String taskName = GenerateTaskName(p.gp_name);
        requestItem.videoName = taskName;
        TextView videoNameTxt = (TextView) findViewById(R.id.video_name_tv);
        videoNameTxt.setText(taskName);

        TextView startTimeTxt = (TextView) findViewById(R.id.start_time_tv);
        SimpleDateFormat stFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        startTimeTxt.setText(stFormat.format(new Date()));

        // Only the hour, minute and second wheels are shown. The picked value is stored on the day
        // currently held in requestItem.date, so a pick of 08:30:00 while day 5 is selected
        // becomes day 5 at 08:30:00 local time.
        TimePickerView startTimePv = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Date d = requestItem.date;
                // The deprecated Date getters and this constructor both count the year from 1900
                // and the month from 0, so the values pass straight through unchanged.
                requestItem.startTime = new Date(d.getYear(), d.getMonth(), d.getDate(),date.getHours(), date.getMinutes(), date.getSeconds());
                startTimeTxt.setText(stFormat.format(date));
            }
        }).setCancelText(this.getString("common_cancel_2")).setSubmitText(this.getString("common_select_2")).setContentSize(16).setTitleSize(16).setTitleText(this.getString("history_time_selecter"))
                .setSubmitColor(Color.BLUE).setCancelColor(Color.RED).isCenterLabel(true).setLineSpacingMultiplier(10).setLabel(" ", " ", " ", " ", " ", " ")
                .setType(new boolean[]{false, false, false, true, true,true})
                .build();
        findViewById(R.id.start_time_pv_open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker at the time already stored. Any exception while seeding or
                // showing it is only printed, and the picker stays closed.
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(requestItem.startTime);
                    startTimePv.setDate(cal);
                    startTimePv.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView endTimeTxt = (TextView) findViewById(R.id.end_time_tv);
        SimpleDateFormat etFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        endTimeTxt.setText(etFormat.format(new Date()));

        // Same setup as the start picker, but a pick writes requestItem.endTime.
        TimePickerView endTimePv = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Date d = requestItem.date;
                requestItem.endTime = new Date(d.getYear(), d.getMonth(), d.getDate(),date.getHours(), date.getMinutes(), date.getSeconds());
                endTimeTxt.setText(etFormat.format(date));
            }
        }).setCancelText(this.getString("common_cancel_2")).setSubmitText(this.getString("common_select_2")).setContentSize(16).setTitleSize(16).setTitleText(this.getString("history_time_selecter"))
                .setSubmitColor(Color.BLUE).setCancelColor(Color.RED).isCenterLabel(true).setLineSpacingMultiplier(10).setLabel(" ", " ", " ", " ", " ", " ")
                .setType(new boolean[]{false, false, false, true, true,true})
                .build();
        findViewById(R.id.end_time_pv_open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(requestItem.endTime);
                    endTimePv.setDate(cal);
                    endTimePv.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView dateTxt = (TextView) findViewById(R.id.date_tv);
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateTxt.setText(dFormat.format(new Date()));

        // Shows only the year, month and day wheels and replaces requestItem.date with the picked
        // Date as it stands. The start and end times keep their old day until save moves them onto
        // this one.
        TimePickerView datePv = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                requestItem.date = date;
                dateTxt.setText(dFormat.format(date));
            }
        }).setCancelText(this.getString("common_cancel_2")).setSubmitText(this.getString("common_select_2")).setContentSize(16).setTitleSize(16).setTitleText(this.getString("history_time_selecter"))
                .setSubmitColor(Color.BLUE).setCancelColor(Color.RED).isCenterLabel(true).setLineSpacingMultiplier(10).setLabel(" ", " ", " ", " ", " ", " ")
                .setType(new boolean[]{true, true, true, false, false,false})
                .build();
        findViewById(R.id.date_pv_open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(requestItem.date);
                    datePv.setDate(cal);
                    datePv.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        SwitchMaterial channelsSwitch = (SwitchMaterial) findViewById(R.id.channels_switch);
        // Checked maps to "1" and unchecked to "2". The switch label shows the raw value.
        channelsSwitch.setOnCheckedChangeListener((s,isChecked) -> {
            String value = isChecked ? "1" : "2";
            requestItem.channels = value;
            s.setText(value);
        });

        //Config search product
        _deviceSelectOpenBtn = (FrameLayout) findViewById(R.id.device_select_open_btn);
        _searchProductLy = (FrameLayout)findViewById(R.id.search_product_ly);
        _searchProductLv = (ListView) findViewById(R.id.lv_search_product);
        _closeSearchBtn = (Button)findViewById(R.id.btn_close_search);
        // A copy, so the removals below leave _app.Products whole.
        _products = new ArrayList<>(_app.Products);
        for (int i = 0; i < _products.size(); i++) {
            // Parsed as (entry exists and its tracker is expired) or (no entry), so only devices
            // with a live, unexpired tracker stay in the list.
            if (_app.DataItems.get(_products.get(i).gp_uin)!=null && _app.DataItems.get(_products.get(i).gp_uin).Tracker.Expired || _app.DataItems.get(_products.get(i).gp_uin)==null) {
                _products.remove(_products.get(i));
                // stay on the same index, the next item has shifted into it
                i--;
            }
        }
        // The adapter holds this filtered copy, so list positions match _products indexes.
        MyArrayAdapterSearchProduct adapter = new MyArrayAdapterSearchProduct(this, R.layout.custom_item_product_layout, _products);
        _searchProductLv.setAdapter(adapter);

        _deviceSelectOpenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _searchProductLy.setVisibility(View.VISIBLE);
            }
        });

        _searchProductLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Replaces the target device and makes a new task name from the current clock. The
                // dates, times and channel choice stay as they are.
                Product p = _ps.size() > 0 ? _ps.get(position) : _products.get(position);
                requestItem.uin = p.gp_uin;
                requestItem.plateNumber = p.gp_name;

                String taskName = GenerateTaskName(p.gp_name);
                requestItem.videoName = taskName;

                TextView deviceNameTxt = (TextView)findViewById(R.id.device_name_tv);
                deviceNameTxt.setText(p.gp_name);
                TextView videoNameTxt = (TextView) findViewById(R.id.video_name_tv);
                videoNameTxt.setText(taskName);

                // Hiding the overlay is the only step that returns to the form; the close button
                // below does the same without changing the request.
                _searchProductLy.setVisibility(View.GONE);
            }
        });

        _closeSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _searchProductLy.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a date after the times would otherwise leave the times on their old day.
                // Here both get the selected day's year, month and day and keep their own clock
                // time.
                Date d = requestItem.date;
                requestItem.startTime = new Date(d.getYear(), d.getMonth(), d.getDate(), requestItem.startTime.getHours(), requestItem.startTime.getMinutes(), requestItem.startTime.getSeconds());
                requestItem.endTime = new Date(d.getYear(), d.getMonth(), d.getDate(), requestItem.endTime.getHours(), requestItem.endTime.getMinutes(), requestItem.endTime.getSeconds());

                // The network call runs on Schedulers.io() and the result is handled on the
                // Android main thread, so the Toast and onBackPressed calls run on the UI thread.
                Observable.create(s -> {
                    ActionResult rs = null;
                    try {
                        WebClient client = new WebClient(_app.Settings.ServerAddress);
                        String url = String.format("/ApiV1/Home/CreateDownloadTask");
                        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Sends a form-style body such as
                        // name=task_05_140309&channels=1&uin=…&from=…&to=…, where from and to use
                        // the yyyy-MM-dd HH:mm:ss pattern and the app's access token goes with the
                        // request.
                        String data = client.post(url, String.format("name=%s&channels=%s&uin=%s&from=%s&to=%s",
                                requestItem.videoName,
                                requestItem.channels,
                                requestItem.uin,
                                dtFormat.format(requestItem.startTime),
                                dtFormat.format(requestItem.endTime)),_app.AccessToken);

                        Type t = new TypeToken<ActionResult>() {
                        }.getType();
                        // The date format applies to any Date fields in the response; field names
                        // are mapped through the shown naming strategy.
                        Gson gson = new GsonBuilder()
                                .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                .create();
                        rs = gson.fromJson(data, t);
                    } catch (Exception ex) {
                    }
                    // Any exception during the post or the parsing leaves rs null. The emitter turns a
                    // null into an error, which the subscriber reports with the generic message.
                    s.onNext(rs);
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                    // There are three outcomes. A null result shows the generic error, a failed
                    // result shows the server's own Message, and success closes the screen.
                    ActionResult rs = (ActionResult) result;
                    if (rs == null) {
                        Toast.makeText(VideoDownloadRequestActivity.this.getApplication().getApplicationContext(), "Có lỗi xảy ra bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!rs.IsSuccess) {
                        Toast.makeText(VideoDownloadRequestActivity.this.getApplication().getApplicationContext(), rs.Message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    VideoDownloadRequestActivity.this.onBackPressed();
                }, error -> {
                    Toast.makeText(VideoDownloadRequestActivity.this.getApplication().getApplicationContext(), "Có lỗi xảy ra bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Uses only the current clock; the plate number does not appear in the result. For example,
     * day 5 at 14:03:09 gives "task_05_140309", so two calls within the same second return the
     * same name.
     */
    private String GenerateTaskName(String plateNumber) {
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd_HHmmss", Locale.getDefault());
        return String.format("%s_%s", "task", dtFormat.format(new Date()));
    }
}
