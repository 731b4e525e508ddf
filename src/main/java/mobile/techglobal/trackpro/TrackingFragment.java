/*
 * Shows every tracker of the signed-in user on a map, keeps the markers moving, and lets the user
 * select a tracker, read its details and send commands to it. onCreateView registers the fragment
 * with TrackProApplication as observer and task callback, wires the buttons and decides whether to
 * show the expiry or notice web page. The tracker list, the DataItems map and the selection come
 * from the application. onResume gets the map asynchronously, rebuilds all markers through
 * initializeTrackersOnMap and starts a one-second timer that polls the server every tenth tick.
 * The application pushes live positions through update(). Selecting a tracker (marker tap,
 * next/back buttons or the product list) sets both _currentItem and _app.CurrentItem, and
 * updateTrackerInfoInDetailsPane fills the sliding details pane for it.
 */
package mobile.techglobal.trackpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import mobile.techglobal.trackpro.business.ActivateDeviceTask;
import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAddressTask;
import mobile.techglobal.trackpro.business.ToggleAntiThiefTask;
import mobile.techglobal.trackpro.business.TrackerStatus;
import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.maputils.CustomIconGenerator;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.maputils.PinIconCreator;
import mobile.techglobal.trackpro.models.ActionResult;
import mobile.techglobal.trackpro.models.AnimationContext;
import mobile.techglobal.trackpro.models.AntiThiefConfig;
import mobile.techglobal.trackpro.models.Config;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.GpsReport;
import mobile.techglobal.trackpro.models.Notice;
import mobile.techglobal.trackpro.models.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements java.util.Observer so each DataItemViewModel change reaches update(),
 * AsyncTaskComplete so reload, activation and relay results come back through onTaskCompleted, and
 * the street-view callback for onStreetViewPanoramaReady.
 */
public class TrackingFragment extends FragmentBase implements Observer, AsyncTaskComplete,OnStreetViewPanoramaReadyCallback {
    private MapView _mapView;
    private FrameLayout _loadding;
    private FrameLayout _container;
    private LinearLayout _controlPane;
    /**
     * _detailsPane holds the read-only tracker fields, and _container is the panel that
     * showDetailsPane slides in and out. The other layouts are action buttons whose click
     * listeners are set in onCreateView or, for the per-tracker ones, again on each
     * updateTrackerInfoInDetailsPane call.
     */
    private RelativeLayout _detailsPane,_goToDeviceDetail, _btnGoToTrackDetail, _btnGotoHistory, _btnGoToFindCar, _relay, _fence;
    private RelativeLayout _activateAntiThief;
    private RelativeLayout  _btnMapType, _maptypeImg, _btnGoToCamera, _alert, _btnNextDevice,  _btnBackDevice;
    private Button _btnClose, _btnShowMore;
    private ImageView  _btnGoToSwichAccount, _addressLoading, _btnReloadRealtime, _pinVoltage = null, _antiThiefImg;
    private ProgressBar _fuelProgressbar;
    /**
     * A new ClusterManager is created on every initializeClusterMarkers call, so markers from an
     * earlier rebuild are never reused.
     */
    private ClusterManager<DataItemViewModel> _clusterManager;
    private GoogleMap _googleMap;
    private TextView _percentPin;
    private MapUtils _mapUtils = null;
    private BaseActivity _main;
    /**
     * Points to this fragment so anonymous listeners, where this means the listener, can still
     * pass the fragment as the completion callback.
     */
    public AsyncTaskComplete _asyncTaskComplete;
    /**
     * Filled by initializeClusterMarkers with DataItems keys. The marker-click listener looks
     * items up by getSnippet(), so a lookup finds an item only when its snippet equals its
     * DataItems key. The map is never cleared, so entries are overwritten rather than removed
     * between rebuilds.
     */
    private HashMap<String, DataItemViewModel> _markerDataItemMap = new HashMap<String, DataItemViewModel> ();
    private TrackProApplication _app;
    /**
     * The selected tracker, kept in step with _app.CurrentItem wherever it changes; null until a
     * marker, list entry or initializeTrackersOnMap picks one.
     */
    private DataItemViewModel _currentItem;
    /**
     * Flipped by the show-more button and reset to false by the close button; it only records
     * whether the control pane was last asked to show.
     */
    private boolean _controlPaneShowing = false;

    /**
     * Rebuilt by initializeClusterMarkers with the non-expired trackers that have a GPS report, in
     * DataItems key order; the next and back buttons step through this order.
     */
    private List<DataItemViewModel> _activeItems = new ArrayList<DataItemViewModel>();
    private GestureDetectorCompat _geGestureDetectorCompat = null;
    /**
     * Built in onCreateView from the server address, API area and username; loaded into the
     * warning WebView when a product is close to expiry.
     */
    private String _expireWarningUrl = "";
    private String _redirectedUrlFromExpireWarningUrl = "";

    /**
     * Watchdog thread started when a relay command is sent; interrupting it (on a reply or in
     * onTaskCompleted) ends it before it posts the no-response message.
     */
    private Thread _timerThread;
    private LocationManager _locationManager;
    public boolean isShowing = false;
    /**
     * Static, so the server notification dialog shows at most once per process, not once per
     * fragment instance.
     */
    public static boolean isDisplayServerNotification;
    /**
     * Created in onResume only when null and cancelled and nulled by DestroyTimer, so at most one
     * polling timer runs at a time.
     */
    private Timer _updateTrackersPositionTimer;
    private ImageView _streetMapViewModeBtn;
    /**
     * While true, map taps open street view for the tapped point and marker taps do not open the
     * details pane.
     */
    public boolean _isStreetViewMode = false;
    /**
     * Static flag meaning a warning or notice page was shown within the last day; set from
     * preferences in onCreateView and forced true by MyWebViewClient when a page finishes loading.
     */
    public static boolean didShowedExpireWarningView;
    private WebView _displayExpireWarningWebview;
    private RelativeLayout _expireWarningView;
    private ImageButton _btnCloseExpireWarningView, _btnOpenExpireWarningView;
    private FrameLayout _streetMapViewLayout;
    /**
     * Copied from the saved Config; chooses a minimum cluster size of 4 when true and 1000 when
     * false in initializeClusterMarkers.
     */
    private boolean _clusterMarkers = false;
    private ImageView _reportImageView;
    /**
     * Static so the relay dialog's toggle, the submit handler and the background SendRelay request
     * all read the same value; reset to true each time the relay dialog opens.
     */
    public static boolean relayOn = true;
    private FrameLayout mDispla8VideoFramesBtn;
    private LinearLayout mLiveCameraLayout;
    private ImageView mCloseLiveCameraLayoutBtn;
    private TextView mPlateNumberTv;

    /////////// select product
    private RelativeLayout _selectProductLy;
    private LinearLayout _productListLy;
    ListView _productLv;
    private TextView _productNameTv, _productSearchEdt;
    private ImageView _hideProductSelectIv;
    public TrackingFragment() {
    }



    /**
     * Builds the whole screen in one pass: it binds the views, reads the saved Config, checks
     * product dates, decides on the warning, notice and phone dialogs, and sets every click
     * listener. The map itself is only filled later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracking_fragment, container, false);

        // The fragment needs a BaseActivity because localized strings are fetched through
        // _main.getString(key).
        _main = (BaseActivity) getActivity();

        _app = (TrackProApplication) getActivity().getApplication();
        // Registering here is what makes the application call update() for tracker changes;
        // _app.Task makes this fragment the application's current task callback.
        _app.registerObserver(this);
        _asyncTaskComplete = this;

        _app.Task = this;

        _locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        ImageView loaddingImage = (ImageView) view.findViewById(R.id.loadding_image);
        // An endless spinner: one full turn per 1000 ms around the image's own centre, with a
        // linear interpolator so the speed does not vary within each turn.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loaddingImage.startAnimation(rotate);

        _container = (FrameLayout) view.findViewById(R.id.root);
        _controlPane = (LinearLayout) view.findViewById(R.id.control_pane);
        _detailsPane = (RelativeLayout) view.findViewById(R.id.details_pane);

        _goToDeviceDetail = (RelativeLayout) view.findViewById(R.id.go_to_device_detail);

        _activateAntiThief = (RelativeLayout) view.findViewById(R.id.activate_anti_thief_layout);
        _antiThiefImg = (ImageView) view.findViewById(R.id.activate_anti_thief_img);

        _btnGoToTrackDetail = (RelativeLayout) view.findViewById(R.id.go_to_track_detail);
        _btnGotoHistory = (RelativeLayout) view.findViewById(R.id.go_to_history);
        _alert = (RelativeLayout) view.findViewById(R.id.alert);
        _btnGoToFindCar = (RelativeLayout) view.findViewById(R.id.go_to_find_car);

        _relay = (RelativeLayout) view.findViewById(R.id.relay_button);
        _fence = (RelativeLayout) view.findViewById(R.id.fence);

        _btnMapType = (RelativeLayout) view.findViewById(R.id.btn_maptype);
        _pinVoltage = (ImageView) view.findViewById(R.id.pinVoltagePercent);
        _percentPin = (TextView)view.findViewById(R.id.percent_pin);
        _maptypeImg = (RelativeLayout) view.findViewById(R.id.maptype_img);

        _btnGoToSwichAccount = (ImageView) view.findViewById(R.id.btn_go_to_swich_account);
        _btnReloadRealtime = (ImageView) view.findViewById(R.id.btn_reload_realtime);

        _btnCloseExpireWarningView = (ImageButton)view.findViewById(R.id.close_expire_warning_view_btn);
        _btnOpenExpireWarningView = (ImageButton)view.findViewById(R.id.open_expire_warning_btn);
        _expireWarningView = (RelativeLayout)view.findViewById(R.id.expire_warning_view);
        _loadding = (FrameLayout) view.findViewById(R.id.loadding);

        _fuelProgressbar = (ProgressBar)view.findViewById(R.id.fuel_pgb);

        _streetMapViewLayout = (FrameLayout)view.findViewById(R.id.street_map_view_layout);
        _streetMapViewModeBtn = (ImageView)view.findViewById(R.id.street_map_view_mode_btn);

        _goToDeviceDetail = (RelativeLayout) view.findViewById(R.id.go_to_device_detail);

        _btnGoToCamera = view.findViewById(R.id.camera_layout);
        _reportImageView = (ImageView) view.findViewById(R.id.report_image_view);

        mDispla8VideoFramesBtn = (FrameLayout) view.findViewById(R.id.display_8_video_frames_btn);
        mLiveCameraLayout = (LinearLayout) view.findViewById(R.id.live_camera_layout);
        // The live camera layout starts hidden.
        mLiveCameraLayout.setVisibility(View.GONE);
        mCloseLiveCameraLayoutBtn = (ImageView) view.findViewById(R.id.close_live_camera_layout);
        mPlateNumberTv = (TextView) view.findViewById(R.id.plate_number_tv);
        /////// select product
        _selectProductLy =  (RelativeLayout) view.findViewById(R.id.select_product_ly);
        _productListLy = (LinearLayout) view.findViewById(R.id.product_list_ly);
        _productLv = (ListView) view.findViewById(R.id.product_lv);
        _productNameTv = (TextView) view.findViewById(R.id.product_name_tv);
        _productSearchEdt = (TextView) view.findViewById(R.id.product_search_edt);
        _hideProductSelectIv = (ImageView) view.findViewById(R.id.hide_product_select_iv);


        _displayExpireWarningWebview = (WebView)view.findViewById(R.id.display_expire_warning_webview);

        // The warning page needs JavaScript and DOM storage; saving form data and passwords is
        // switched off for the WebView.
        WebSettings webSettings = _displayExpireWarningWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        // Clears every cookie held by the app's WebViews before any warning or notice page loads.
        CookieManager.getInstance().removeAllCookie();

        _displayExpireWarningWebview.setWebChromeClient(new WebChromeClient());
        // MyWebViewClient keeps link navigation inside this WebView and reveals the warning
        // container once a page finishes loading.
        _displayExpireWarningWebview.setWebViewClient(new MyWebViewClient(_app));

        // A missing preference returns the empty-string default, in which case a fresh Config is
        // used instead of parsing.
        String configJson = getContext().getSharedPreferences(Constants.configKey, Context.MODE_PRIVATE).getString(Constants.configKey, "");
        // Serializes nulls, maps field names with CammelCaseFieldNamingStrategy and reads dates in
        // the server's yyyy-MM-dd'T'HH:mm:ss form.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        Type configType = new TypeToken<Config>() { }.getType();
        Config config = configJson == "" ? new Config() : gson.fromJson(configJson, configType);

        _clusterMarkers = config.ClusterMarkers;

        try {
            _expireWarningUrl = _app.Settings.ServerAddress + "/" + _app.Settings.ApiArea + "/Home/GuideExtend?username=" + _app.Settings.Username;

            if (!_expireWarningUrl.startsWith("http://")) {
                _expireWarningUrl = "http://" + _expireWarningUrl;
            }
        }
        catch (Exception e) {
            e.printStackTrace();

            startActivity(new Intent(getActivity(), StartActivity.class));
        }

        // Same pattern as the Gson date format, so product dates from the server parse the same
        // way here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        boolean expire = false;


        // For each product, expire becomes true when its end date is before now plus 15 days and
        // strictly after 2000-01-01. For example, an end date 10 days ahead or 3 days past sets
        // it, and an end date 20 days ahead does not. End dates on or before 2000-01-01 are
        // skipped here; showActivateDeviceDialog lists those instead.
        for (Product product : _app.Products) {
            try {
                Calendar endDate = Calendar.getInstance();
                endDate.setTime(sdf.parse(product.gp_enddate));

                Date now = new Date();
                Calendar next15Days = Calendar.getInstance();
                next15Days.setTime(now);
                next15Days.add(Calendar.DATE, 15);

                Calendar minEndDateEnd = Calendar.getInstance();
                minEndDateEnd.setTime(sdf.parse("2000-01-01T00:00:00"));

                if (endDate.before(next15Days) && minEndDateEnd.before(endDate)) {
                    expire = true;
                }

                // A product counts as newly activated when now lies strictly between 5 and 10 days
                // after its begin date; for example, a begin date 7 days ago qualifies and one 3
                // days ago does not.
                Date createdDate = sdf.parse(product.gp_begindate);


                Calendar cal = Calendar.getInstance();
                cal.setTime(createdDate);

                Calendar createdDateTo5Days = Calendar.getInstance();
                createdDateTo5Days.setTime(createdDate);
                createdDateTo5Days.add(Calendar.DATE, 5);

                Calendar createdDateTo10Days = Calendar.getInstance();
                createdDateTo10Days.setTime(createdDate);
                createdDateTo10Days.add(Calendar.DATE, 10);

                Calendar current = Calendar.getInstance();
                now = new Date();
                current.setTime(now);

                if (current.after(createdDateTo5Days) && current.before(createdDateTo10Days)) {
                    _app.HasNewlyActivatedDevice = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Show phone number confirmation dialog

        showPhoneConfirmationDialog(_app.HasNewlyActivatedDevice && _app.CurrentUser.gu_admin >= 4 && (_app.CurrentUser.gu_guarantee_phone == null || _app.CurrentUser.gu_guarantee_phone.isEmpty()));

        // Reset this flag to guarantee that the dialog will be displayed only once
        _app.HasNewlyActivatedDevice = false;

        // One day in milliseconds, 86,400,000, which fits in an Integer.
        Integer MILI_ONE_DAY = 24 * 60 * 60 * 1000;

        SharedPreferences pref = getActivity().getSharedPreferences("temp_data", Context.MODE_PRIVATE);

        // With no stored time, the default of exactly one day ago makes a first run count as not
        // yet shown.
        Long lastTimeShowExpireWarningView = pref.getLong("last_time_show_expiration_warning_view", System.currentTimeMillis() - MILI_ONE_DAY);

        // True only when the last showing is less than 24 hours old. For example, a stamp from 23
        // hours ago blocks another showing, and one from 25 hours ago does not.
        didShowedExpireWarningView = lastTimeShowExpireWarningView > System.currentTimeMillis() - MILI_ONE_DAY;

        // The server notice is fetched only when no product is near expiry, so the expiry page and
        // the notice never compete for the same WebView. The request runs on the io scheduler and
        // the result is handled on the main thread; fetch or parse errors are ignored silently.
        if (!expire) {
            Observable.fromCallable(() -> {
                WebClient client = new WebClient(_app.Settings.ServerAddress);
                String getNoticeRequest = String.format("/%s/home/GetNotice", _app.Settings.ApiArea);
                String noticeJson = client.get(getNoticeRequest,_app.AccessToken);

                Type notice = new TypeToken<Notice>() {}.getType();
                Gson serverNotificationGson = new GsonBuilder()
                        .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();
                Notice returnObject = serverNotificationGson.fromJson(noticeJson, notice);

                return returnObject;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            celebration -> {
                                // The notice shows only if nothing was shown in the last day and
                                // the server says a notice exists. Showing it stamps the time, so
                                // the next day-long window starts now.
                                if (!didShowedExpireWarningView && celebration.hasNotice){
                                // Loading the HTML with the server address as base URL lets
                                // relative links and resources in the notice resolve against the
                                // server.
                                _displayExpireWarningWebview.loadDataWithBaseURL(_app.Settings.ServerAddress, celebration.content, "text/html; charset=utf-8", "UTF-8", null);
                                _expireWarningView.setVisibility(View.VISIBLE);
                                _displayExpireWarningWebview.setVisibility(View.VISIBLE);

                                SharedPreferences.Editor editor = pref.edit();
                                editor.putLong("last_time_show_expiration_warning_view", System.currentTimeMillis());
                                editor.apply();
                            }
                            },
                            error -> { }
                    );


        }

        // Both conditions amount to 24 hours or more since the last showing. Only the URL is
        // loaded here; MyWebViewClient.onPageFinished makes the container visible once the page
        // arrives. The stamp is written with commit, synchronously.
        if (!didShowedExpireWarningView && expire && (lastTimeShowExpireWarningView + MILI_ONE_DAY) <= System.currentTimeMillis()) {
            _displayExpireWarningWebview.loadUrl(_expireWarningUrl);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("last_time_show_expiration_warning_view", System.currentTimeMillis());
            editor.commit();
        }

        // The reopen button exists only while some product is near expiry.
        _btnOpenExpireWarningView.setVisibility(expire ? View.VISIBLE : View.GONE);

        _btnOpenExpireWarningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopening always reloads the guide URL, even if a server notice was shown in the
                // WebView before.
                if (_expireWarningView.getVisibility() == View.GONE) {
                    _expireWarningView.setVisibility(View.VISIBLE);
                    _displayExpireWarningWebview.setVisibility(View.VISIBLE);
                    _displayExpireWarningWebview.loadUrl(_expireWarningUrl);
                }
            }
        });

        _btnCloseExpireWarningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_expireWarningView.getVisibility() == View.VISIBLE) {
                    _expireWarningView.setVisibility(View.GONE);
                }
            }
        });

        _fence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), FenceActivity.class));
            }
        });

        _alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the selected tracker's uin, so it relies on _currentItem having been set by
                // the map rebuild or a selection.
                final Intent intent = new Intent(getContext(), AlarmsByUin.class);

                intent.putExtra("uin", _currentItem.Product.gp_uin);

                startActivity(intent);
            }
        });

        _btnClose = (Button) view.findViewById(R.id.btn_dialog);
        _btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing slides the details pane away, hides the control pane and resets the
                // toggle so the next show-more tap opens it.
                showDetailsPane(_container, _detailsPane, _controlPane, false);
                showControlPane(_container, _detailsPane, _controlPane, false);
                _controlPaneShowing = false;
            }
        });

        _btnShowMore = (Button) view.findViewById(R.id.btn_show_more);
        _btnShowMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the remembered state and applies it, which also swaps the arrow icon in
                // showControlPane.
                _controlPaneShowing = !_controlPaneShowing;
                showControlPane(_container, _detailsPane, _controlPane, _controlPaneShowing);
            }
        });
        _relay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 {
                    // relayOn starts as true each time the dialog opens; the toggle image below
                    // flips it, and submit reads whatever value it holds then.
                    relayOn = true;//using this static var for call back
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.custom_dialog_alert_acc, null);
                    builder.setView(dialogView);
                    final AlertDialog dialog = builder.create();
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    final TextView relayTilte = (TextView) dialogView.findViewById(R.id.tv_title_on_of_acc);
                    RelativeLayout btnCancle = (RelativeLayout) dialogView.findViewById(R.id.btn_cancle);

                    btnCancle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    RelativeLayout btnSubmit = (RelativeLayout) dialogView.findViewById(R.id.btn_submit);
                    btnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            {
                                // Submit shows the loading overlay and starts a watchdog before
                                // sending anything, so a reply that never arrives still ends with
                                // a message.
                                _loadding.setVisibility(View.VISIBLE);
                                _timerThread  = new  Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            // The watchdog sleeps in one-second steps. After 30
                                            // uninterrupted seconds it posts
                                            // relay_no_response_alert through the application and
                                            // stops. An interrupt from a reply throws
                                            // InterruptedException, which ends the thread without
                                            // the message.
                                            int count = 0;

                                            while (true) {
                                                sleep(1000);
                                                if (++count == 30) {
                                                    _app.onInfoMessage(_main.getString("relay_no_response_alert"));
                                                    break;
                                                }
                                            }
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                _timerThread.start();
                                //start use command server for some models of gps
                                String relayCommand;
                                // The command name sent over the real-time channel depends only on
                                // the toggle state at submit time.
                                if (relayOn)
                                {
                                    // processing of sending Relay command when Turn On
                                    relayCommand = "relayOn";
                                }
                                else
                                {
                                    // processing of sending Relay command when Turn Off
                                    relayCommand = "relayOff";
                                }

                                // The real-time message carries the password as
                                // CommonHelper.toMD5String of the stored password, together with
                                // the username, the selected uin and the command name.
                                String relayMessage = String.format("{ username: '%s', password: '%s', uin: '%s', command: '%s' }",
                                        _app.Settings.Username,
                                        CommonHelper.toMD5String(_app.Settings.Password),
                                        _currentItem.Product.gp_uin,
                                        relayCommand);

                            // Models listed in CommandServerSupportModels get the relay through an
                            // HTTP request; all others get relayMessage over the real-time
                            // tracking service. For those, onTaskCompleted stops the watchdog when
                            // it receives a String result.
                            if (Constants.CommandServerSupportModels.contains(_currentItem.Product.gp_model)) {
                                Observable<ActionResult> observable = Observable.create(new ObservableOnSubscribe<ActionResult>() {
                                    @Override
                                    public void subscribe(ObservableEmitter<ActionResult> emitter) throws Exception {
                                        ActionResult result = null;
                                        try {
                                            // restoreOrCutOff is the text "true" or "false" from
                                            // relayOn. Username and password are URL-encoded; the
                                            // uin comes from _app.CurrentItem, which every
                                            // selection keeps equal to _currentItem.
                                            String url = String.format("/ApiV1/Home/SendRelay?uin=%s&restoreOrCutOff=%s&username=%s&password=%s",
                                                    _app.CurrentItem.Product.gp_uin, String.valueOf(relayOn), URLEncoder.encode(_app.Settings.Username, "UTF-8"), URLEncoder.encode(_app.Settings.Password, "UTF-8"));
                                            String json = new WebClient(_app.Settings.ServerAddress).get(url, _app.AccessToken);

                                            Type type = new TypeToken<ActionResult>() {
                                            }.getType();
                                            Gson gson = new GsonBuilder()
                                                    .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                                    .create();

                                            // On a failed request or parse the result stays null.
                                            // RxJava 2 does not deliver null items; passing one to
                                            // emitter.onNext signals a NullPointerException
                                            // instead, so that case reaches onError and its
                                            // no-response toast.
                                            result = gson.fromJson(json, type);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        emitter.onNext(result);
                                        emitter.onComplete();
                                    }
                                });
                                // Either outcome hides the overlay, shows a toast and interrupts
                                // the watchdog so it does not also post the no-response message.
                                DisposableObserver<ActionResult> disposable = new DisposableObserver<ActionResult>() {
                                    @Override
                                    public void onNext(@io.reactivex.annotations.NonNull ActionResult value) {
                                        _loadding.setVisibility(View.GONE);
                                        Toast.makeText(getContext(), value.Message, Toast.LENGTH_LONG).show();
                                        if (_timerThread != null) _timerThread.interrupt();
                                    }

                                    @Override
                                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                                        _loadding.setVisibility(View.GONE);
                                        Toast.makeText(getContext(), _main.getString("relay_no_response_alert"), Toast.LENGTH_LONG).show();
                                        if (_timerThread != null) _timerThread.interrupt();
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                };
                                // The request runs on the io scheduler and the observer runs on
                                // the main thread; the order of these two operators does not
                                // change where subscribe work runs.
                                observable.observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(disposable);
                            } else {

                                //send command to server
                                _app.RealTimeTrackingService.sendMessageToServer(relayMessage);
                            }
                        }


                            // The dialog closes as soon as the command is dispatched; the outcome
                            // arrives later through the observer, the watchdog or onTaskCompleted.
                            dialog.dismiss();
                        }
                    });
                    ImageView btnAcc = (ImageView) dialogView.findViewById(R.id.btn_turn_of_on);
                    btnAcc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView signImage = (ImageView)v;
                            // Each tap flips the shared relayOn and updates the checkbox image and
                            // the title to match, so what the dialog shows is what submit will
                            // send.
                            relayOn = !relayOn;

                            if(relayOn){
                                signImage.setBackgroundResource(R.drawable.common_checkbox_new_on);
                                relayTilte.setText(_main.getString(("relay_open")));
                            }else{
                                signImage.setBackgroundResource(R.drawable.common_checkbox_new_off);
                                relayTilte.setText(_main.getString(("relay_close")));
                            }
                        }
                    });

                    dialog.show();

                }
            }
         });
        // MapView needs the fragment lifecycle forwarded by hand: onCreate with the saved state,
        // and onResume at once so the map renders; the onResume override forwards it again later.
        _mapView = (MapView) view.findViewById(R.id.mapView);
        _mapView.onCreate(savedInstanceState);
        _mapView.onResume();

        // Supplies the marker icon resources, rotation matrices and marker animation used by
        // update() and onResume.
        _mapUtils = new MapUtils(getContext());

        _btnNextDevice = (RelativeLayout) view.findViewById(R.id.btn_next_device);
        _btnNextDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finds the current tracker in _activeItems by snippet and takes the next index,
                // wrapping at the end. For example, with three items and the current one at index
                // 2, the index becomes 3 and wraps to 0. If no item matches, the index stays 0 and
                // the first item is chosen.
                int currentIndex = 0;
                for (int i = 0; i < _activeItems.size(); i++) {
                    if (_activeItems.get(i).getSnippet().equals(_currentItem.getSnippet())) {
                        currentIndex = i + 1;
                    }
                }

                if (currentIndex == _activeItems.size()) {
                    currentIndex = 0;
                }

                _currentItem = _activeItems.get(currentIndex);


                // save current item to app context
                _app.CurrentItem = _currentItem;
                _productNameTv.setText(_app.CurrentItem.Product.gp_name);
                // Filling the pane and panning the camera over 200 ms are guarded together; a
                // failure in either is logged and the camera update is then skipped.
                try
                {
                    updateTrackerInfoInDetailsPane(_currentItem, _detailsPane);
                    _googleMap.animateCamera( CameraUpdateFactory.newLatLng(_currentItem.getPosition()), 200, null );
                }
               catch (Exception ignored){ignored.printStackTrace();}
                String model = _currentItem.Product.gp_model;
                boolean isEnableCamera = Constants.CamearaModels.contains(model);
                EnableCamera(isEnableCamera);
            }
        });

        _btnBackDevice = (RelativeLayout) view.findViewById(R.id.btn_back_device);
        _btnBackDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the next button: takes the previous index and wraps below zero to the
                // last item. For example, the current item at index 0 gives -1, which becomes size
                // - 1. An unmatched current item leaves 0, so the first item is chosen.
                int currentIndex = 0;
                for (int i = 0; i < _activeItems.size(); i++) {
                    if (_activeItems.get(i).getSnippet().equals(_currentItem.getSnippet())) {
                        currentIndex = i-1;
                    }
                }

                if (currentIndex < 0) {
                    currentIndex = _activeItems.size()-1;
                }

                _currentItem = _activeItems.get(currentIndex);

                // save current item to app context
                _app.CurrentItem = _currentItem;
                _productNameTv.setText(_app.CurrentItem.Product.gp_name);
                try{
                    updateTrackerInfoInDetailsPane(_currentItem, _detailsPane);
                    _googleMap.animateCamera( CameraUpdateFactory.newLatLng(_currentItem.getPosition()), 200, null );
                }
                catch (Exception ignored){ignored.printStackTrace();}

                String model = _currentItem.Product.gp_model;
                boolean isEnableCamera = Constants.CamearaModels.contains(model);
                EnableCamera(isEnableCamera);
            }
        });

        _btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between normal and hybrid; any map type other than normal goes back to
                // normal.
                if (_googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    _googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    _maptypeImg.setBackgroundResource(R.drawable.main_home_map_pressed);
                } else {
                    _googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    _maptypeImg.setBackgroundResource(R.drawable.main_home_map_normal);
                }
            }
        });

        _btnGoToSwichAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), ActivitySwitchUser.class));
            }
        });

        _btnReloadRealtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reloadRealtime gets this fragment as its callback, so its completion arrives in
                // onTaskCompleted, which rebuilds the markers.
                _app.reloadRealtime(_asyncTaskComplete);
            }
        });

        // Alert display Server Notification
        if (_app.ServerNotification != null && !isDisplayServerNotification) {
            TrackingFragment.isDisplayServerNotification = true;
            CreateAlertDialog(_app.ServerNotification.notification);

        }

        _activateAntiThief.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens until a tracker is selected, because the anti-thief config
                // belongs to the selected product.
                if (_currentItem == null) {
                    return;
                }

                // The flipped state is written back into the product's JSON at once, before the
                // server replies. Later icon refreshes in showControlPane and
                // updateTrackerInfoInDetailsPane therefore show the new state. The task runs with
                // no callback, so a server failure is not reported here.
                AntiThiefConfig config = CommonHelper.parseAntiThiefConfig(_currentItem.Product.gp_anti_thief_config);

                config.IsActive = !config.IsActive;

                _currentItem.Product.gp_anti_thief_config = CommonHelper.toJson(config);

                ToggleAntiThiefTask toggleAntiThiefTask = new ToggleAntiThiefTask(_app, _app.Settings.ServerAddress, _currentItem.Product.gp_uin, config.IsActive, null);
                toggleAntiThiefTask.execute();

                BaseActivity activity = (BaseActivity) getActivity();
                _antiThiefImg.setImageResource(config.IsActive ? R.drawable.activate_anti_thief : R.drawable.deactivate_anti_thief);

                TypeToken<Config[]> configListType = new TypeToken<Config[]>() { };
                // The active-hours figure comes from the first entry of the user's notification
                // config array and defaults to 12 hours when that array is missing or empty. It is
                // only used to fill the activation message.
                Config[] configLib = (Config[])CommonHelper.toOject(_app.CurrentUser.gu_notification_config, configListType);

                int antiTheiftActiveHours = 12;

                if (configLib != null && configLib.length > 0) {
                    antiTheiftActiveHours = configLib[0].AntiThiefActiveHours;
                }

                String antiThiefMessage = "";

                if (config.IsActive) {
                    antiThiefMessage = String.format(activity.getString("msg_actiave_anti_thief"), antiTheiftActiveHours);
                } else {
                    antiThiefMessage = activity.getString("msg_deactiave_anti_thief");
                }

                String message = _currentItem.Product.gp_name + ": " + antiThiefMessage;

                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });

        // Entering street-view mode highlights the icon, shows a fixed instruction toast and makes
        // the container unclickable. Leaving it restores both. Map taps then open street view
        // through the click listener set in onResume.
        _streetMapViewModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!_isStreetViewMode) {
                    _streetMapViewModeBtn.setImageResource(R.drawable.street_view_256_active);

                    Toast.makeText(getContext(), "Hãy nhấn vào vị trí cần xem hình ảnh!", Toast.LENGTH_LONG).show();

                    _container.setClickable(false);
                } else {
                    _streetMapViewModeBtn.setImageResource(R.drawable.street_view_256);
                    _container.setClickable(true);
                }

                _isStreetViewMode = !_isStreetViewMode;
            }
        });

        // Built once here with the data available now; the map callback in onResume runs
        // setupSearchPane again after the markers are rebuilt.
        setupSearchPane();

        return view;
    }

    /**
     * Builds the product picker: a collapsible list of non-expired products, a text filter over
     * name and uin, and item selection that moves the camera. The list data and the open/closed
     * flag are one-element arrays so the lambdas and the watcher can replace or flip them.
     */
    private void setupSearchPane()
    {

        if (_app.CurrentItem != null) {
             _productNameTv.setText(_app.CurrentItem.Product.gp_name);
        }
        // The open list is the screen height minus 100 dp. For example, 1920 px at density 2.0
        // gives 1920 - 200 = 1720 px.
        int displayHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        float scale = getActivity().getResources().getDisplayMetrics().density;
        final int screenHeight = displayHeight - (int) (100 * scale);
        ArrayList<Product> products = new ArrayList<>();
        final ArrayList<Product>[] filteredProducts = new ArrayList[]{new ArrayList<Product>()};

        // Only products that have a DataItems entry and are not expired are listed; products feeds
        // the first adapter and filteredProducts[0] starts with the same items.
        for (int i = 0; i < _app.Products.size(); i++){
            DataItemViewModel dataItemViewModel = _app.DataItems.get(_app.Products.get(i).gp_uin);
            if(dataItemViewModel!=null && !dataItemViewModel.Tracker.Expired)
            {
                products.add(_app.Products.get(i));
                filteredProducts[0].add(_app.Products.get(i));
            }
        }
        ProductListArrayAdapter adapter = new ProductListArrayAdapter(getActivity(), R.layout.custom_item_product_layout_2, products);
        _productLv.setAdapter(adapter);
        // Holds whether the list is currently open: false on the first tap opens it, true closes
        // it.
        final boolean[] isHidePaneList = {false};
        _selectProductLy.setOnClickListener(v ->
        {
            // Opening gives the list its height, hides the details container and shows the hide
            // icon. Closing sets the height to 0 and clears the search text, which makes the
            // watcher rebuild the full list. Either way the keyboard is dismissed.
            if(!isHidePaneList[0]) {
                ViewGroup.LayoutParams params = _productListLy.getLayoutParams();
                params.height = screenHeight;
                _productListLy.setLayoutParams(params);
                if(_container.getVisibility()==View.VISIBLE)
                {
                     _container.setVisibility(View.GONE);
                }
                _hideProductSelectIv.setVisibility(View.VISIBLE);
            }
            else
            {
                ViewGroup.LayoutParams params = _productListLy.getLayoutParams();
                params.height = 0;
                _productListLy.setLayoutParams(params);
                _hideProductSelectIv.setVisibility(View.INVISIBLE) ;
                _productSearchEdt.setText("");
            }
            isHidePaneList[0] = !isHidePaneList[0];
            hideKeyboardFrom(getActivity(), v);
        });


        // position indexes filteredProducts[0], which always backs the adapter in use. The first
        // adapter holds the same items in the same order, and afterTextChanged installs an adapter
        // over the filtered list after every edit.
        _productLv.setOnItemClickListener((parent, view, position, id) ->
        {
            Product product = null;
            if(filteredProducts[0].size()>0)
            {
                product = filteredProducts[0].get(position);
            }
            if(product!=null) {
                _productNameTv.setText(product.gp_name);
                ViewGroup.LayoutParams params = _productListLy.getLayoutParams();
                params.height = 0;
                _productListLy.setLayoutParams(params);
                isHidePaneList[0] = false;
                hideKeyboardFrom(getActivity(), view);
                // Selecting a product closes the list, updates both current-item references and
                // moves the camera to the tracker's last report at zoom 15. The details pane is
                // not refreshed here.
                DataItemViewModel dataItem = _app.DataItems.get(product.gp_uin);
                _currentItem = dataItem;
                _app.CurrentItem = dataItem;
                _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dataItem.GpsReport.Lat, dataItem.GpsReport.Lng), 15));
                _productSearchEdt.setText("");

            }

        });
        _productSearchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit rebuilds the filter from scratch. A product matches if the typed text
                // appears in its name with every character outside A-Z, a-z and 0-9 removed, in
                // that name lower-cased, or in its uin as is or lower-cased. For example, a name
                // "Car 01-A" becomes "Car01A", and typing "car01" matches through the lower-cased
                // form. Accented letters are removed as well. An empty query matches every
                // product, because any string contains the empty sequence.
                filteredProducts[0] = new ArrayList<>();
                if(s=="")
                {
                    _productLv.invalidateViews();
                    _productLv.setAdapter(new ProductListArrayAdapter(getActivity(), R.layout.custom_item_product_layout_2, filteredProducts[0]));
                }
                else {
                    for (Product product : products) {
                        String nameWithOutSpecial =  product.gp_name.replaceAll("[^A-Za-z0-9]", "");
                        if (nameWithOutSpecial.contains(s) ||
                                nameWithOutSpecial.toLowerCase().contains(s) ||
                                product.gp_uin.contains(s) ||
                                product.gp_uin.toLowerCase().contains(s))
                            filteredProducts[0].add(product);
                    }
                }
            }
            // Both branches install an adapter over the just-built filter list, so the list always
            // reflects the latest text, including an empty result.
            @Override
            public void afterTextChanged(Editable s) {
                if(filteredProducts[0].size()>0) {
                    _productLv.invalidateViews();
                    _productLv.setAdapter(new ProductListArrayAdapter(getActivity(), R.layout.custom_item_product_layout_2, filteredProducts[0]));
                }else {
                    _productLv.invalidateViews();
                    _productLv.setAdapter(new ProductListArrayAdapter(getActivity(), R.layout.custom_item_product_layout_2, filteredProducts[0]));
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        // Closes the list the same way the header toggle does and resets the open flag, so the
        // next header tap opens the list again.
        _hideProductSelectIv.setOnClickListener(v->{

            ViewGroup.LayoutParams params = _productListLy.getLayoutParams();
            params.height = 0;
            _productListLy.setLayoutParams(params);
            isHidePaneList[0] = false;
            hideKeyboardFrom(getActivity(), v);
            _hideProductSelectIv.setVisibility(View.INVISIBLE) ;
            _productSearchEdt.setText("");
        });
    }

    /**
     * Hides the soft keyboard using the window token of any view in the same window.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Fallback polling on the io scheduler, driven by the onResume timer: it asks the server for
     * each tracker's last report and pushes newer reports into DataItems. The result string is
     * discarded, because the observable is subscribed without an observer.
     */
    private void updateTrackersPosition() {

        Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                try {
                    Date now = new Date();
                    long diffInMillies = CommonHelper.getDateDiff(_app.LastRealTimeSignal, now, TimeUnit.MILLISECONDS);

                    // If a real-time signal arrived less than 10 seconds ago, no request is made.
                    // For example, a signal 4 s old returns at once, and one 12 s old lets the
                    // poll run.
                    if (diffInMillies < 10000) {
                        return "";
                    }

                    WebClient client = new WebClient(_app.Settings.ServerAddress);

                    // A user chosen through account switching takes precedence over the signed-in
                    // username.
                    String username = _app.SelectedUsername != "" ? _app.SelectedUsername : _app.Settings.Username;

                    String json = client.get(String.format("/%s/home/GetLastReports?username=%s", _app.Settings.ApiArea, username),_app.AccessToken);
                    Type itemsType = new TypeToken<HashMap<String, GpsReport>>() {
                    }.getType();
                    Gson gson = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create();
                    // The reply is a map from uin to its latest GpsReport.
                    HashMap<String, GpsReport> items = gson.fromJson(json.toString(), itemsType);

                    for (Map.Entry<String, GpsReport> pair : items.entrySet()) {
                        String uin = pair.getKey();
                        GpsReport latest = pair.getValue();
                        // The gap is measured from the stored GpsTime to the server's GpsTime
                        // before the seven-hour shift is applied. A gap over 1000 ms counts as
                        // newer; for example, a stored 10:00:00 and a reported 10:00:05 give 5000
                        // ms and trigger an update. The report passed to updateGpsReport carries
                        // the shifted time.
                        long diff = CommonHelper.getDateDiff(
                                _app.DataItems.get(uin).GpsReport.GpsTime, latest.GpsTime,
                                TimeUnit.MILLISECONDS);

                        latest.GpsTime = CommonHelper.addHoursToJavaUtilDate(latest.GpsTime, -7);

                        boolean isNewerGpsReport = diff > 1000;

                        if (isNewerGpsReport) {
                            DataItemViewModel item = _app.DataItems.get(uin);
                            item.updateGpsReport(latest);

                        }
                    }

                    return json;
                } catch (Exception e) {
                    // Any failure, such as a uin missing from DataItems, is logged and abandons
                    // the remaining entries of that poll.
                    Log.e("Tracking", e.getMessage());
                }
                return "";
            }
        })

                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Shows, after a two-second delay, a dialog that collects a ten-digit guarantee phone number
     * and posts it to the server. Callers pass whether the dialog is wanted at all.
     */
    private void showPhoneConfirmationDialog(boolean hasNewlyActivatedDevice) {
        if (!hasNewlyActivatedDevice) {
            return;
        }

        SharedPreferences pref = getActivity().getSharedPreferences("temp_data", Context.MODE_PRIVATE);
        // With no stored value, the default lies 300 minutes (18,000,000 ms) in the future, so the
        // dialog shows. The time written below is already in the past on the next call, which then
        // returns early, so this runs at most once while the preference survives.
        Long timeToShowDialog = pref.getLong("ShowPhoneConfirmationDialog", System.currentTimeMillis() + (60000 * 300));

        if (timeToShowDialog < System.currentTimeMillis()) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("ShowPhoneConfirmationDialog", System.currentTimeMillis());
        editor.commit();

        // The Handler is created on the calling thread, the main thread inside onCreateView, so
        // the dialog is built there two seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.custom_phone_number_confirmation_dialog, null);

                builder.setView(dialogView);

                final AlertDialog dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));

                final EditText phoneNumberEdt = (EditText) dialogView.findViewById(R.id.phone_number_edt);

                RelativeLayout btnCancle = (RelativeLayout) dialogView.findViewById(R.id.btn_cancle);

                btnCancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                RelativeLayout btnSubmit = (RelativeLayout) dialogView.findViewById(R.id.btn_submit);
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String phoneNumber = phoneNumberEdt.getText().toString();

                        // The input must be exactly ten digits. For example, a ten-digit string
                        // passes, while nine digits or a leading plus sign fail with a toast and
                        // leave the dialog open.
                        if (!Pattern.compile("^\\d{10}$").matcher(phoneNumber).matches()) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity().getApplicationContext(),"Số điện thoại bạn nhấp không đúng.", Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }

                       // Hide dialog
                        dialog.dismiss();

                        // The POST sends username=gu_userid and the phone as a form body. A failed
                        // request keeps the freshly created ActionResult, so onNext still runs and
                        // judges that object by its IsSuccess.
                        Observable<ActionResult> observable = Observable.create(new ObservableOnSubscribe<ActionResult>() {
                            @Override
                            public void subscribe(ObservableEmitter<ActionResult> emitter) throws Exception {
                                ActionResult result = new ActionResult();

                                try {
                                    String url = String.format("apiv1/Home/UpdateGuaranteePhoneNumber");

                                    String json = new WebClient(_app.Settings.ServerAddress).post(url, String.format("username=%s&phone=%s", _app.CurrentUser.gu_userid, phoneNumber),_app.AccessToken);

                                    Type type = new TypeToken<ActionResult>() { }.getType();
                                    Gson gson = new GsonBuilder()
                                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                            .create();

                                    result = gson.fromJson(json, type);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                emitter.onNext(result);
                                emitter.onComplete();
                            }
                        });

                        DisposableObserver<ActionResult> disposable = new DisposableObserver<ActionResult>() {
                            @Override
                            public void onNext(@io.reactivex.annotations.NonNull ActionResult actionResult) {
                                if (actionResult.IsSuccess) {
                                    Toast.makeText(getContext(), "Đã cập nhật số điện thoại thành công.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getContext(), "Cập nhật không thành công, bạn hãy thử lại sau.", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(@io.reactivex.annotations.NonNull Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        };

                        // The network call runs on the io scheduler and the success or failure
                        // toast on the main thread; errors from the observable are ignored.
                        observable.observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(disposable);

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }, 2000);
    }

    /**
     * Asks the Maps app to open street view at the point. When no app handles that intent, it
     * opens the web panorama URL instead, with a fixed heading of -45, pitch of 38 and field of
     * view of 80.
     */
    private void initStreetViewMap(double lat, double lng) {
        Uri uri = Uri.parse("google.streetview:cbll=" + lat + "," + lng);

        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setPackage("com.google.android.apps.maps");

        if (i.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(i);
        }
        else {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint="+lat+","+lng+"&heading=-45&pitch=38&fov=80")));
        }
    }
    /**
     * Reveals the street-view layout, and whenever the panorama reports no location or no links,
     * adds a centred white "no data" label on top of it.
     */
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        if (_streetMapViewLayout != null) {
            _streetMapViewLayout.setVisibility(View.VISIBLE);
        }
        panorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
                    if (location == null || location.links == null) {
                        TextView tv = new TextView(getContext());
                        tv.setText(_main.getString("realtime_nodata"));
                        tv.setTextColor(Color.WHITE);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        tv.setLayoutParams(params);
                        _streetMapViewLayout.addView(tv);
                    }
            }
        });
    }

    /**
     * Lists products whose end date is on or before 2000-01-01, the ones the date loop in
     * onCreateView skips. It offers them for activation to users whose gu_admin is 4 or more.
     * Closing the dialog starts ActivateDeviceTask with the adapter's collected Uins when it is
     * not empty; completion comes back through onTaskCompleted.
     */
    private void showActivateDeviceDialog(List<Product> products) {
        final List<Product> expiredProducts = new ArrayList<Product>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        for (Product product : products) {
            try {
                Date endDate = sdf.parse(product.gp_enddate);
                Date minEndDate = sdf.parse("2000-01-01T00:00:00");

                if (minEndDate.getTime() >= endDate.getTime()) {
                    expiredProducts.add(product);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The dialog is skipped when no product qualifies or the user's gu_admin is below 4.
        if (expiredProducts.size() == 0 || _app.CurrentUser.gu_admin < 4) {
            // Don't need to show
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_dialog_activate_device, null);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        final ListView activateDeviceLv = (ListView) dialogView.findViewById(R.id.activate_device_lv);
        final MyArrayAdapterActivateDevice activateDeviceAdapter = new MyArrayAdapterActivateDevice(getActivity(), R.layout.custom_item_activate_device_layout, expiredProducts);

        activateDeviceLv.setAdapter(activateDeviceAdapter);

        final TextView devicesCountTv = (TextView) dialogView.findViewById(R.id.devices_count_tv);
        // The count shows in parentheses, for example "(3)" for three products.
        devicesCountTv.setText("(" + expiredProducts.size() + ")");

        Button closeDialogBtn =  (Button) dialogView.findViewById(R.id.close_dialog_btn);

        closeDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!activateDeviceAdapter.Uins.equals("")) {
                    ActivateDeviceTask activateDeviceTask = new ActivateDeviceTask(_app, activateDeviceAdapter.Uins, _asyncTaskComplete);

                    activateDeviceTask.execute();

                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Map rebuild entry point used by onResume and onTaskCompleted. It centres on the selected
     * tracker when that tracker is active and has a report. It then builds the markers and checks
     * for devices to activate, so that check runs on every rebuild.
     */
    private void initializeTrackersOnMap(TrackProApplication app, GoogleMap map, Context context) {
        for (String key : app.DataItems.keySet()) {
            DataItemViewModel item = app.DataItems.get(key);

            if (item.GpsReport != null && !item.Tracker.Expired && _currentItem != null && item.Product != null && Objects.equals(item.Product.gp_uin, _currentItem.Product.gp_uin)) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.GpsReport.Lat, item.GpsReport.Lng), 15));
            }
        }

        DataItemViewModel[] arr = app.DataItems.values().toArray(new DataItemViewModel[app.DataItems.size()]);

        // With nothing selected, the first value of DataItems in its own iteration order becomes
        // the selection, and the camera centres on it at zoom 15 when it has a report.
        if (_currentItem == null && arr.length > 0) {
            _currentItem = arr[0];
            _app.CurrentItem = _currentItem;
            if (_currentItem.GpsReport != null)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(_currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng), 15));
        }


        initializeClusterMarkers(app, map, context);
        showActivateDeviceDialog(_app.Products);
    }

    /**
     * Rebuilds marker clustering from DataItems. The cluster manager must receive the map's
     * camera-idle and marker-click events, or it would neither re-cluster on zoom nor report item
     * and cluster clicks.
     */
    private void initializeClusterMarkers(TrackProApplication app, GoogleMap map, Context context) {
        _activeItems = new ArrayList<DataItemViewModel>();

        _clusterManager = new ClusterManager<DataItemViewModel>(context, map);

        DataItemClusterRenderer renderer = new DataItemClusterRenderer(context, map, _clusterManager, getResources());

        // With clustering on, 4 nearby markers merge into one cluster; with it off, a group needs
        // 1000 items, so for example five trackers parked together still show as five markers.
        renderer.setMinClusterSize(_clusterMarkers ? 4 : 1000);

        _clusterManager.setRenderer(renderer);
        map.setOnCameraIdleListener(_clusterManager);
        map.setOnMarkerClickListener(_clusterManager);

        _clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<DataItemViewModel>() {
            @Override
            public boolean onClusterItemClick(DataItemViewModel item) {
                // Returning false in street-view mode lets the map's default marker handling run
                // instead of opening the details pane.
                if (_isStreetViewMode) {
                    return false;
                }

                // The tapped item is resolved through _markerDataItemMap by its snippet, and the
                // result becomes the selection for the pane, the buttons and the application.
                _currentItem = _markerDataItemMap.get(item.getSnippet());
                _app.CurrentItem = _currentItem;

                try
                {
                    updateTrackerInfoInDetailsPane(_currentItem, _detailsPane);
                }
                catch (Exception ignored){ignored.printStackTrace();}

                TrackingFragment.this.showDetailsPane(_container, _detailsPane, _controlPane, true);

                return true;
            }
        });

        _clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<DataItemViewModel>() {
            @Override
            public boolean onClusterClick(Cluster<DataItemViewModel> cluster) {
                // Zooms to fit every item of the tapped cluster, with 100 px padding on each side.
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (ClusterItem item : cluster.getItems()) {
                    builder.include(item.getPosition());
                }
                // Get the LatLngBounds
                final LatLngBounds bounds = builder.build();

                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

                return true;
            }
        });

        // Trackers without a GPS report get no marker. Only non-expired ones are added to the
        // cluster manager, the snippet map and _activeItems, all in DataItems key order.
        for (String key : app.DataItems.keySet()) {
            DataItemViewModel item = app.DataItems.get(key);

            if (item.GpsReport == null) {
                continue;
            }

            if (!item.Tracker.Expired) {
                _clusterManager.addItem(item);
                _markerDataItemMap.put(key, item);
                _activeItems.add(item);
            }
        }
    }

    /**
     * Converts dp to px with densityDpi / 160. For example, at 480 dpi the factor is 3.0, so 10 dp
     * gives 30 px.
     */
    public float convertDpToPixel(float dp, Activity context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);

        return px;
    }

    /**
     * Fills the details pane for one tracker and re-points the pane's buttons at it. Most values
     * go into hints rather than text. The daily stop time and distance arrive later from
     * GetQuickInfo on a background thread. Runs on the main thread, from selections and from
     * update().
     */
    private void updateTrackerInfoInDetailsPane(DataItemViewModel item, ViewGroup detailsPane) throws ExecutionException, InterruptedException {
        ((TextView) detailsPane.findViewById(R.id.tracker_name)).setHint(item.Tracker.Name);
        ((TextView) detailsPane.findViewById(R.id.speed)).setHint(Float.toString(item.GpsReport.Speed) + " km/h");


        // An Ignition value above zero reads as on; zero or below reads as off.
        String acc = item.GpsReport.Ignition > 0 ? _main.getString("common_on") : _main.getString("common_off");

        ((TextView) detailsPane.findViewById(R.id.acc)).setHint(acc);
        ((TextView) detailsPane.findViewById(R.id.device_power)).setHint(item.GpsReport.Power > 0?_main.getString("realtime_acc")+ ": " +_main.getString("common_yes"): _main.getString("realtime_acc") + ": " +  _main.getString("common_no"));
        ((TextView) detailsPane.findViewById(R.id.fuel_tv)).setHint(Double.toString(item.GpsReport.FuelLevel) + "/" + Double.toString(item.GpsReport.FuelCharge));

        // Percentage is FuelLevel / FuelCharge times 100, truncated, and negatives become 0. For
        // example, 30 of 60 gives 50. With FuelCharge 0 the double division gives infinity or NaN;
        // the int cast turns NaN into 0 and positive infinity into Integer.MAX_VALUE, and
        // ProgressBar clamps the result to its maximum.
        int fuelPercent = (int) ((float)(item.GpsReport.FuelLevel / item.GpsReport.FuelCharge) * 100);

        if (fuelPercent < 0) {
            fuelPercent = 0;
        }

        ((TextView) detailsPane.findViewById(R.id.fuel_lvl_tv)).setHint(new DecimalFormat("#.#").format(item.GpsReport.FuelLevel) + "/" + new DecimalFormat("#").format(item.GpsReport.FuelCharge));

        _fuelProgressbar.setProgress(fuelPercent);

        // These listeners are replaced on every call and capture this call's item, so they always
        // open screens for the tracker shown last.
        _goToDeviceDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), DeviceStatusAndInformationActivity.class);

                i.putExtra("uin", item.Tracker.Uin);

                startActivity(i);
            }
        });

        _btnGoToTrackDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TrackDetailActivity.class);

                intent.putExtra("uin", item.Tracker.Uin);

                startActivity(intent);
            }
        });

        _btnGotoHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HistoryActivity.class);

                intent.putExtra("uin", item.Tracker.Uin);
                intent.putExtra("name", item.Tracker.Name);

                startActivity(intent);
            }
        });

        final Context context = getContext();
        final BaseActivity activity = (BaseActivity) getActivity();

        _btnGoToFindCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Directions need both location permissions; without them the permissions are
                // requested with request code 11, and the user taps again afterwards. The phone's
                // last known location is fetched before the check, and a null location shows the
                // find-car alert.
                Location lastlocation = CommonHelper.getLastBestLocation(context);
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (CommonHelper.getLastBestLocation(context) != null) {
                        // The route ends at the selected tracker's report, _currentItem, which
                        // every selection keeps equal to the item shown.
                        invokeGoogleMap(lastlocation, _currentItem.GpsReport);
                    } else {
                        Toast.makeText(context, activity.getString("find_car_alert"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 11);
                }
                if (lastlocation == null) {
                    Toast.makeText(context, activity.getString("find_car_alert"), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The camera button opens NewReportActivity without passing the tracker.
        _btnGoToCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), NewReportActivity.class);

                startActivity(intent);
            }
        });

        ((TextView) detailsPane.findViewById(R.id.gps_time)).setHint(CommonHelper.formateDate(item.GpsReport.GpsTime));
        ((TextView) detailsPane.findViewById(R.id.wireless_time)).setHint(CommonHelper.formateDate(item.GpsReport.HandleTime));

        final TextView address = (TextView) detailsPane.findViewById(R.id.address);
        final FrameLayout addressLoading = (FrameLayout) detailsPane.findViewById(R.id.address_loading);
        // The loading frame starts hidden and only appears while a tapped address lookup is
        // running.
        addressLoading.setVisibility(View.GONE);
        ImageView loaddingImage2 = (ImageView) detailsPane.findViewById(R.id.loadding_image_2);
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loaddingImage2.startAnimation(rotate);

        // Without a stored address, the field shows a green tap-to-load prompt. Tapping hides the
        // field, shows the spinner and runs GetAddressTask with the report's coordinates; the
        // returned String replaces the prompt in grey.
        if (item.GpsReport.Address == null || item.GpsReport.Address.isEmpty()) {
            address.setHint(_main.getString("realtime_view_address"));
            address.setText(_main.getString("realtime_view_address"));
            address.setHintTextColor(Color.parseColor("#4CAF50"));
            address.setTextColor(Color.parseColor("#4CAF50"));
            addressLoading.setVisibility(View.GONE);
            address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addressLoading.setVisibility(View.VISIBLE);
                    address.setVisibility(View.GONE);
                    new GetAddressTask(_app, getActivity(), v, item.GpsReport.Lat, item.GpsReport.Lng, new AsyncTaskComplete() {
                        @Override
                        public void onTaskCompleted(final Object result) {
                            Handler handler = new Handler();
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    address.setVisibility(View.VISIBLE);
                                    address.setText((String) result);
                                    address.setTextColor(Color.parseColor("#808080"));
                                    addressLoading.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // A stored address goes into the hint, in grey.
            address.setHint(item.GpsReport.Address);
            address.setHintTextColor(Color.parseColor("#808080"));
        }

        // The status string is worked out before the async call because it is shown at once
        // (below) and is also needed to decide how to read the server's reply.
        final String status = new TrackerStatusProcessor(item, getContext(), _app).getTrackerStatusString();

        Observable<HashMap<String, Object>> observable = Observable.create(new ObservableOnSubscribe<HashMap<String, Object>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Object>> emitter) throws Exception {
                HashMap<String, Object> result = new HashMap<>();

                try {
                    String url = String.format("%s/Home/GetQuickInfo?uin=%s", _app.Settings.ApiArea, item.Tracker.Uin);

                    WebClient client = new WebClient(_app.Settings.ServerAddress);

                    String json = client.get(url,_app.AccessToken);

                    Type itemsType = new TypeToken<HashMap<String, Object>>() {}.getType();
                    Gson gson = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create();

                    // A failed request or parse leaves the empty map, so onNext changes nothing
                    // and the immediate status stays.
                    result = gson.fromJson(json, itemsType);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                emitter.onNext(result);
                emitter.onComplete();
            }
        });
        DisposableObserver<HashMap<String, Object>> disposable = new DisposableObserver<HashMap<String, Object>>() {
            @Override
            public void onNext(@io.reactivex.annotations.NonNull HashMap<String, Object> quickInfoResult) {
                // Only a stopped tracker, whose status begins with the localized STATIC label,
                // gets the server's stopTime appended after that label; otherwise the status set
                // at once stays. inDayDistance, when present, is shown after "Km ".
                if (status.startsWith(_main.getString(CommonHelper.getStatusStringKey(TrackerStatus.STATIC)))) {
                    if (quickInfoResult.containsKey("stopTime")) {
                        ((TextView) detailsPane.findViewById(R.id.status_string)).setHint(_main.getString(CommonHelper.getStatusStringKey(TrackerStatus.STATIC)) + " " + quickInfoResult.get("stopTime"));
                    } else {
                        ((TextView) detailsPane.findViewById(R.id.status_string)).setHint(status);
                    }
                }
                if (quickInfoResult.containsKey("inDayDistance")) {
                    ((TextView) detailsPane.findViewById(R.id.in_day_distance)).setHint("Km " + quickInfoResult.get("inDayDistance"));
                }
            }

            @Override
            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
            }

            @Override
            public void onComplete() {

            }
        };
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(disposable);
        ((TextView) detailsPane.findViewById(R.id.status_string)).setHint(status);

        // ExtraInfo is JSON whose pinVoltage drives the battery icon and a rounded percentage, for
        // example 87.6 shows "88%". A missing or unparsable value shows 0 and "0%".
        String extraInfo = item.GpsReport.ExtraInfo;

        if (extraInfo != null && !extraInfo.isEmpty()) {
            try {
            JSONObject obj = new JSONObject(extraInfo);

            double pinVoltage = obj.getDouble("pinVoltage");

                _pinVoltage.setImageDrawable(PinIconCreator.drawPinIcon(getContext(), pinVoltage));
                _percentPin.setText(Math.round(pinVoltage) + "%");

        } catch (JSONException e) {
                _pinVoltage.setImageDrawable(PinIconCreator.drawPinIcon(getContext(), 0.0));
                _percentPin.setText("0%");
            e.printStackTrace();
        }
        } else {
            _pinVoltage.setImageDrawable(PinIconCreator.drawPinIcon(getContext(), 0.0));
            _percentPin.setText("0%");
        }

        // The anti-thief icon follows the selected tracker's config, which is the same tracker
        // except when update() refreshes a tracker that is not selected, a call that only happens
        // for the selected one.
        AntiThiefConfig config = CommonHelper.parseAntiThiefConfig(_currentItem.Product.gp_anti_thief_config);
        _antiThiefImg.setImageResource(config.IsActive ? R.drawable.activate_anti_thief : R.drawable.deactivate_anti_thief);
    }

    /**
     * Opens Maps directions from the phone's last location to the tracker by filling the four
     * placeholders of the route URL and targeting the Maps app package.
     */
    public void invokeGoogleMap(Location lastLocation, GpsReport foundLocation) {
        String url = "http://maps.google.com/maps?saddr={start_lat},{start_lng}&daddr={end_lat},{end_lng}";
        url = url.replace("{start_lat}", String.valueOf(lastLocation.getLatitude()));
        url = url.replace("{start_lng}", String.valueOf(lastLocation.getLongitude()));
        url = url.replace("{end_lat}", String.valueOf(foundLocation.Lat));
        url = url.replace("{end_lng}", String.valueOf(foundLocation.Lng));

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.setPackage("com.google.android.apps.maps");

        startActivity(i);
    }

    /**
     * Slides the details container in or out over 500 ms and sets how touches on it are handled.
     * Showing starts the slide from the container's height minus the control pane's height; for
     * example, 600 px and 200 px start it 400 px down. Hiding moves it down by its own height and
     * keeps that end state.
     */
    private void showDetailsPane(final ViewGroup _container, final ViewGroup _detailsPane, final ViewGroup _controlPane, boolean show) {
        // The control pane is marked gone first, but its getHeight still returns the last laid-out
        // size until the next layout pass, so the offset below still accounts for it.
        _controlPane.setVisibility(View.GONE);

        TranslateAnimation animate;

        if (show) {
            animate = new TranslateAnimation(0, 0, 0 + _container.getHeight() - _controlPane.getHeight(), 0);
        } else {
            animate = new TranslateAnimation(0, 0, 0, _container.getHeight());
        }

        animate.setDuration(500);
        animate.setFillAfter(!show);

        _container.startAnimation(animate);
        _container.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            // Touches on the shown container go to the gesture detector. A fling whose end point
            // lies lower on screen than its start hides the control pane, and any other fling
            // shows it.
            OnTouchListenerWithGesture listener = new OnTouchListenerWithGesture() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                   _geGestureDetectorCompat.onTouchEvent(event);

                    return true;
                }

                @Override
                public boolean onFling(MotionEvent event1, MotionEvent event2,
                                       float velocityX, float velocityY) {
                    if (event2.getY() > event1.getY()) {
                        showControlPane(_container, _detailsPane, _controlPane, false);
                    } else {
                        showControlPane(_container, _detailsPane, _controlPane, true);
                    }

                    return true;
                }
            };

            // The detector must exist before the listener is attached, because onTouch forwards
            // every event to it.
            _geGestureDetectorCompat = new GestureDetectorCompat(_container.getContext(), listener);

            _container.setOnTouchListener(listener);
        } else {
            // While hidden, the container's listener returns false so touches are not consumed.
            _container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
    }

    /**
     * Shows or hides the action pane and switches the arrow (down while open, up while closed);
     * with a selected tracker it also redraws the anti-thief icon from the product's stored
     * config.
     */
    private void showControlPane(ViewGroup _container, ViewGroup _detailsPane, ViewGroup _controlPane, boolean show) {
        _controlPane.setVisibility(show ? View.VISIBLE : View.GONE);

        int drawableImageId = show
                ? R.drawable.main_home_foot_arrow_down : R.drawable.main_home_foot_arrow_up;

        _btnShowMore.setBackgroundResource(drawableImageId);

        if (_currentItem == null) {
            return;
        }

        AntiThiefConfig config = CommonHelper.parseAntiThiefConfig(_currentItem.Product.gp_anti_thief_config);
        _antiThiefImg.setImageResource(config.IsActive ? R.drawable.activate_anti_thief : R.drawable.deactivate_anti_thief);
    }

    /**
     * Resumes the map, then, once the map is ready, clears and rebuilds all markers and replays
     * each tracker's pending route animation. It also starts the polling timer that onPause
     * cancels.
     */
    @Override
    public void onResume() {
        super.onResume();

        _mapView.onResume();


        _mapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onMapReady(GoogleMap googleMap) {
                _googleMap = googleMap;

                Context context = getContext();

                // My-location is enabled with either fine or coarse permission, which is what the
                // MissingPermission suppression relies on.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We have permission to do the things
                    // that require the permission...
                    // ...like getting the last location, or for
                    // the user location to show on the map.
                    _googleMap.setMyLocationEnabled(true);
                }

                _googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                _googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(true);

                // Called directly with run(), so the rebuild happens synchronously inside
                // onMapReady on the main thread, not on another thread.
                new Runnable() {
                    @Override
                    public void run() {
                        // Clearing drops every marker before initializeTrackersOnMap builds a
                        // fresh cluster manager, so old markers do not stay behind.
                        _googleMap.clear();

                        initializeTrackersOnMap(_app, _googleMap, getContext());
                        setupSearchPane();
                        _googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(final LatLng tapedPosition) {
                                if (_isStreetViewMode) {
                                    initStreetViewMap(tapedPosition.latitude, tapedPosition.longitude);
                                }
                            }
                        });

                        final DataItemViewModel currentItem = _app.CurrentItem;

                        if (currentItem != null && currentItem.GpsReport != null) {
                            try {
                                _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentItem.GpsReport.Lat, currentItem.GpsReport.Lng), 15));

                                // A stored AnimationContext means a movement was in progress. The
                                // marker is put back at From and animated to To over the stored
                                // Duration, so a resumed map continues the motion instead of
                                // jumping.
                                AnimationContext routeContext = _app.AnimationContexts.get(currentItem.Tracker.Uin);

                                if ((routeContext != null) & (currentItem.Marker != null)) {
                                    currentItem.Marker.setPosition(routeContext.From);
                                    _mapUtils.animateMarker(_googleMap, currentItem.Marker, routeContext.To, routeContext.Duration);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Same replay for every other tracker; the selected one is skipped here
                        // because it was handled above.
                        for (String key : _app.DataItems.keySet()) {
                            if (_app.CurrentItem != null && _app.CurrentItem.Tracker != null && key == _app.CurrentItem.Tracker.Uin) {
                                continue;
                            }

                            DataItemViewModel item = _app.DataItems.get(key);

                            AnimationContext routeContext = _app.AnimationContexts.get(item.Tracker.Uin);

                            if ((routeContext != null) & (item.Marker != null)) {
                                item.Marker.setPosition(routeContext.From);
                                    _mapUtils.animateMarker(_googleMap, item.Marker, routeContext.To, routeContext.Duration);
                            }
                        }
                    }
                }.run();
            }
        });

        // The timer is cancelled on pause, so it starts here again.
        final View view = getView();
        // One tick per second starting at once. The counter shows "9s" down to "0s", and on the
        // tick that shows 0 it resets to 9 and calls updateTrackersPosition, so a poll happens
        // every tenth tick, about every 10 seconds. The label update is posted to the UI thread
        // because TimerTask runs on the timer's own thread.
        if (_updateTrackersPositionTimer == null) {
            _updateTrackersPositionTimer = new Timer();

            _updateTrackersPositionTimer.scheduleAtFixedRate(new TimerTask() {

                final int _maxSecondsToUpdate = 9;
                int count = 9;

                @Override
                public void run() {
                    getActivity().runOnUiThread(() -> ((TextView)view.findViewById(R.id.cd_tv)).setText(count + "s"));

                    if (count == 0) {
                        count = _maxSecondsToUpdate;
                        updateTrackersPosition();

                        return;
                    }

                    count--;
                }
            }, 0, 1000);
        }
    }

    /**
     * Pausing stops polling; DestroyTimer nulls the field, so the next onResume starts a fresh
     * timer.
     */
    @Override
    public void onPause() {
        super.onPause();

        _mapView.onPause();
        DestroyTimer();
    }

    /**
     * Any failure while tearing down the map or timer is swallowed so destruction completes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try
        {
            _mapView.onDestroy();
            DestroyTimer();
        }
        catch (Exception ex) { }
    }

    /**
     * Cancels and purges the timer, then nulls the field that onResume checks; returns at once if
     * no timer exists.
     */
    private void DestroyTimer()
    {
        if (_updateTrackersPositionTimer == null)
            return;

        _updateTrackersPositionTimer.cancel();
        _updateTrackersPositionTimer.purge();
        _updateTrackersPositionTimer = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        _mapView.onLowMemory();
    }

    /**
     * The stored flag decides in update() whether markers animate (visible) or simply jump to the
     * new position (hidden).
     */
    @Override
    public void setUserVisibleHint(boolean isShowing) {
        super.setUserVisibleHint(isShowing);

        this.isShowing = isShowing;
    }

    /**
     * Callback for reloads, device activation and relay replies. It re-registers as observer,
     * stops a running relay watchdog when the result is a String, and rebuilds the markers on the
     * main thread. Unlike onResume it does not rebuild the search pane or replay route animations.
     */
    @Override
    public void onTaskCompleted(Object result) {
        _app.registerObserver(this);
        // Only a String result stops the watchdog, and the field is nulled so a later reply does
        // not interrupt a finished thread.
        if(_timerThread!=null && result instanceof String){
            _timerThread.interrupt();
            _timerThread = null;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _loadding.setVisibility(View.GONE);
                }
            });
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _mapView.getMapAsync(new OnMapReadyCallback() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        _googleMap = googleMap;

                        Context context = getContext();

                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // We have permission to do the things
                            // that require the permission...
                            // ...like getting the last location, or for
                            // the user location to show on the map.
                            _googleMap.setMyLocationEnabled(true);
                        }

                        _googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        _googleMap.getUiSettings().setRotateGesturesEnabled(false);
                        googleMap.getUiSettings().setZoomControlsEnabled(true);

                        new Runnable() {
                            @Override
                            public void run() {
                                _googleMap.clear();

                                initializeTrackersOnMap(_app, _googleMap, getContext());

                                _googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                    @Override
                                    public void onMapClick(final LatLng tapedPosition) {
                                        if (_isStreetViewMode) {
                                            initStreetViewMap(tapedPosition.latitude, tapedPosition.longitude);
                                        }
                                    }
                                });

                                final DataItemViewModel currentItem = _app.CurrentItem;

                                if (currentItem != null && currentItem.GpsReport != null) {
                                    try {
                                        _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentItem.GpsReport.Lat, currentItem.GpsReport.Lng), 15));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }.run();
                    }
                });


            }
        });
    }

    /**
     * Called for each DataItemViewModel change; arg is the animation time in ms, defaulting to
     * 20000 when null. Expired trackers are ignored, and positions whose latitude or longitude is
     * 0.5 or below, including any negative value, are dropped.
     */
    @Override
    public void update(java.util.Observable observable, Object arg) {
        final DataItemViewModel item = (DataItemViewModel)observable;

        final LatLng position = new LatLng(item.GpsReport.Lat, item.GpsReport.Lng);

        final long duration = arg != null ? (long)arg : 20000;

        if (item.Tracker.Expired) {
            return;
        }

        if (position.latitude <= 0.5 || position.longitude <= 0.5) {
            return;
        }

        // While the fragment is not visible, the marker simply jumps to the new position without
        // redrawing its icon or animating.
        if (!isShowing && item.Marker != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    item.Marker.setPosition(position);
                }
            });

            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (item.Marker == null) {
                        return;
                    }

                    // The icon is rebuilt on every update: a status-dependent image is scaled to
                    // the default marker size, rotated by the item's matrix and labelled with the
                    // tracker name by CustomIconGenerator.
                    int resourceId = _mapUtils.getTrackerResourceId2(item);
                    Matrix matrix = _mapUtils.getMatrix(item);

                    Bitmap bm = BitmapFactory.decodeResource(getResources(), resourceId);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

                    CustomIconGenerator iconGenerator = new CustomIconGenerator(getContext(), rotatedBitmap);
                    Bitmap iconBitmap = iconGenerator.makeIcon(item.Tracker.Name);
                    item.Marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));

                    long timeToAnimate = duration;

                    // A zero or negative duration from the caller falls back to 20000 ms.
                    if (timeToAnimate <= 0) {
                        timeToAnimate = 20000;
                    }

                    _mapUtils.animateMarker(_googleMap, item.Marker, position, timeToAnimate);

                    // Only the selected tracker refreshes the details pane, so a change to another
                    // tracker leaves the pane as it is.
                    if (_currentItem != null && _currentItem.Product.gp_uin == item.Product.gp_uin) {
                        updateTrackerInfoInDetailsPane(item, _detailsPane);
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the text in a plain dialog whose single button only dismisses it.
     */
    public void CreateAlertDialog(String string) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
        dlgAlert.setMessage(string).setPositiveButton("Đồng ý", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dlgAlert.create();
        alert.show();
    }

    private void EnableCamera(boolean enable) {
    }

    /**
     * Keeps every link inside the warning WebView, and on each finished page shows the warning
     * container and marks the warning as shown for this process.
     */
    public class MyWebViewClient extends WebViewClient {
        private TrackProApplication _app;

        public MyWebViewClient(TrackProApplication app) {
            _app = app;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            _expireWarningView.setVisibility(View.VISIBLE);

            didShowedExpireWarningView = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * No-op base that consumes nothing; showDetailsPane subclasses it and overrides only onTouch
     * and onFling, so the other gestures keep returning false.
     */
    public class OnTouchListenerWithGesture  implements View.OnTouchListener, GestureDetector.OnGestureListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            return false;
        }
    }
}
