/*
 * Shows one tracked vehicle on a map above live video from its camera channels. onCreate builds
 * the screen, asks for the map asynchronously (createMapItems runs once it is ready), and
 * registers this activity with the application as an observer of the current item so that update()
 * can move the marker. It also fetches the stream URLs on an IO thread, then builds a
 * VideoContainerComponent from them on the main thread and may start every channel 500 ms later.
 * Playback stops in onStop and onBackPressed, and onDestroy cancels the fetch and the pending
 * autoplay, unregisters the observer and destroys the map.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.kevalpatel2106.rulerpicker.RulerValuePicker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Timer;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.maputils.CustomIconGenerator;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.models.Config;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.VideoStream;

/**
 * Implements java.util.Observer so the application can push changes to the followed item into
 * update().
 */
public class LiveVideoV2Activity extends BaseActivity implements Observer {
    public static final String TAG = "LiveVideoActivity";
    private MapView _mMapView;
    private MapUtils _mapUtils = null;
    private DataItemViewModel _currentItem;
    private GoogleMap _googleMap;
    private Marker _currentMarker = null;
    /**
     * Holds the same object that was registered, so onDestroy unregisters exactly that observer.
     */
    private Observer _observer;
    private TrackProApplication _app;
    /**
     * Lets the anonymous stream observer pass this activity as a Context to
     * VideoContainerComponent.
     */
    private Context _this;
    private Timer _timer;

    private LinearLayout _videoItemsContainer;
    private FrameLayout _playbackBtn, _viewImagesBtn;

    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceView mSurface;
    private SurfaceHolder holder;
    private String mFilePath;
    private BaseActivity mSuper;
    private static int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private static boolean mIsFullScreen = false;

    private static final int VideoSizeChanged = -1;

    private FrameLayout _playAllBtn, _stopVideoBtn, _playVideoBtn;
    private FrameLayout _muteVideoBtn;
    private FrameLayout _zoomInVideoBtn;
    private LinearLayout _contentHolder;
    private FrameLayout mOnOffVolumeBtn;
    ImageView mOnOffVolumeIc;
    FrameLayout mLiveVideoLayout;
    private FrameLayout mVideoView;
    private LinearLayout mVideoViewFs;
    private FrameLayout mVideoViewFsLayout;
    private FrameLayout mControlLayout;
    private LinearLayout mSurroundLayout;
    private boolean _isFrontCamera = true;
    private boolean _isSwitching = false;
    private FrameLayout mLoadingView;
    private FrameLayout mMapViewHolder;
    ImageView mPlayBackBtn;
    RulerValuePicker mRulerValuePicker;
    VideoContainerComponent _videoContainerComponent;
    /**
     * Subscription for the one-shot stream fetch. It is disposed in onDestroy, so a result that
     * arrives late builds no views.
     */
    private DisposableObserver<List<VideoStream>> _streams;
    /**
     * Created on the main thread along with the activity, so the delayed autoplay it posts runs on
     * the UI thread.
     */
    private Handler _autoPlayHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSuper = this;
        _this = this;
        _app = (TrackProApplication) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video_v2);

        mLoadingView = findViewById(R.id.loading_view);
        mControlLayout = findViewById(R.id.controlLayout);
        mSurroundLayout = findViewById(R.id.videoAndControls);

        // The overlay starts hidden. Later it is shown by the component's show runnable or by
        // autoplay, and hidden by the component's hide runnable.
        mLoadingView.setVisibility(View.GONE);

        mMapViewHolder = findViewById(R.id.mapViewHolder);

        ImageView imageViewLoading = findViewById(R.id.loadding_image);

        // Spins the loading image about its own centre (pivot 0.5, 0.5): one turn per 1000 ms,
        // repeated forever, at constant speed.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        imageViewLoading.startAnimation(rotate);


        LinearLayout layoutRulerValuePicker = new LinearLayout(this);
        layoutRulerValuePicker.setOrientation(LinearLayout.VERTICAL);
        layoutRulerValuePicker.setBackgroundColor(Color.parseColor("#8a929d"));
        layoutRulerValuePicker.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        TextView title = new TextView(this);
        title.setTextColor(Color.parseColor("#ffffff"));
        title.setTextSize(15);
        title.setText("2020-08-23 23:47:28");
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvlp.gravity = Gravity.CENTER_HORIZONTAL;
        tvlp.setMargins(0, 8, 0, 8);
        title.setLayoutParams(tvlp);

        layoutRulerValuePicker.addView(title);

        RulerValuePicker rulerValuePicker = new RulerValuePicker(this);
        rulerValuePicker.setBackgroundColor(Color.parseColor("#8a929d"));
        // The ruler runs from 0 to 250, and the highlighted ranges below fall inside that span.
        rulerValuePicker.setMinMaxValue(0, 250);
        // Converts dp to pixels and truncates. At density 2 the interval is 8 px and the width is
        // 1 px; at density 1 the width (0.5) truncates to 0 px.
        rulerValuePicker.setIndicatorIntervalDistance((int) (4 * getResources().getDisplayMetrics().density));
        rulerValuePicker.setIndicatorWidth((int) (.5 * getResources().getDisplayMetrics().density));
        rulerValuePicker.setIndicatorColor(Color.parseColor("#ffffff"));
        rulerValuePicker.setNotchColor(Color.parseColor("#fe0000"));
        rulerValuePicker.setTextSize(13);

        // Add event time line to time line
        rulerValuePicker.addHighLightRoad(10, 20);
        rulerValuePicker.addHighLightRoad(40, 50);
        rulerValuePicker.addHighLightRoad(80, 100);

        // The ruler height is 70 dp, for example 210 px at density 3.
        rulerValuePicker.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (70 * getResources().getDisplayMetrics().density)
                )
        );

        layoutRulerValuePicker.addView(rulerValuePicker);

        _videoItemsContainer = (LinearLayout) findViewById(R.id.video_items);

        mSurroundLayout.addView(layoutRulerValuePicker);

        layoutRulerValuePicker.setVisibility(View.GONE);

        _playbackBtn = findViewById(R.id.playback_btn);
        // Opens the playback screen with no extras.
        _playbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), VideoPlaybackActivity.class);
                startActivity(intent);
            }
        });

        _viewImagesBtn = findViewById(R.id.btn_view_images);
        _viewImagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), CameraActivity.class);
                startActivity(intent);
            }
        });

        // MapView does not follow the activity lifecycle, so each callback is forwarded by hand:
        // here and in onResume, onPause and onDestroy below.
        _mMapView = (MapView) findViewById(R.id.mapView);
        _mMapView.onCreate(savedInstanceState);
        _mMapView.onResume();

        _mapUtils = new MapUtils(this);
        _currentItem = _app.CurrentItem;
        // The map arrives later. Until createMapItems runs, _currentMarker is null, so an update()
        // arriving earlier fails inside its try block and the exception is only printed.
        _mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                try {
                    _googleMap = googleMap;
                    createMapItems();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        _observer = this;
        // From now on the application calls update() with the current item whenever it changes.
        _app.registerObserverOneItem(this, _currentItem);

        _contentHolder = findViewById(R.id.contentHolder);
        {
            // Container that VideoContainerComponent fills with one video window per channel.
            LinearLayout holder = this.findViewById(R.id.video_windows_holder);

            // Emits exactly one list and then completes. If the fetch or parse throws before the
            // assignment, the exception is printed and the empty list created first is emitted
            // instead, so onError is not reached from here.
            Observable<List<VideoStream>> observable = Observable.create(new ObservableOnSubscribe<List<VideoStream>>() {
                @Override
                public void subscribe(ObservableEmitter<List<VideoStream>> emitter) throws Exception {
                    List<VideoStream> list = new ArrayList<>();

                    try {
                        String channels = "";
                        // Builds the channel list. For gp_channels = 3 the loop gives ",1,2,3" and
                        // substring(1) gives "1,2,3". With 0 channels the string stays empty,
                        // substring(1) throws, and the empty list is emitted.
                        for (int i = 0; i < _app.CurrentItem.Product.gp_channels; i++) {
                            channels = channels + String.format(",%s", (i + 1));
                        }

                        channels = channels.substring(1);

                        // Query on the API area for this device's uin and channels. WebClient
                        // resolves it against the server address and sends the access token.
                        String url = String.format(
                                "%s/Home/GetLiveStreamUrl?uin=%s&channels=%s",
                                _app.Settings.ApiArea,
                                _app.CurrentItem.Product.gp_uin,
                                channels
                        );

                        WebClient client = new WebClient(_app.Settings.ServerAddress);
                        String json = client.get(url, _app.AccessToken);

                        Type type = new TypeToken<List<VideoStream>>() {
                        }.getType();
                        // Maps the JSON array to VideoStream objects, using the camel-case naming
                        // strategy for field names and the given pattern for dates.
                        list = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, type);


                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    emitter.onNext(list);
                    emitter.onComplete();

                }
            });


            DisposableObserver<List<VideoStream>> disposableObserver = new DisposableObserver<List<VideoStream>>() {
                @Override
                public void onNext(List<VideoStream> list) {

                    // Re-checks the current item on the main thread. With zero channels nothing is
                    // built and no message is shown.
                    if (_app.CurrentItem != null && _app.CurrentItem.Product != null) {
                        if (_app.CurrentItem.Product.gp_channels != 0) {

                            // An empty list means the device sent no streams. A long toast is
                            // shown and no component is created, which is why onStop and
                            // onBackPressed null-check _videoContainerComponent.
                            if (list.size() == 0) {
                                Toast.makeText(getApplicationContext(), "Có lỗi xảy ra, không nhận được tín hiệu từ thiết bị, bạn hãy thử lại sau!", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Only the sub-stream URL of each stream is used, kept in the order
                            // the server returned.
                            ArrayList<String> urls = new ArrayList<>();

                            for (VideoStream stream : list) {
                                urls.add(stream.subStreamUrl);
                            }

                            // The component runs these runnables to hide or show the loading
                            // overlay while channels connect.
                            Runnable hideRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingView.setVisibility(View.GONE);
                                }
                            };

                            Runnable showRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingView.setVisibility(View.VISIBLE);
                                }
                            };
                            // One window per gp_channels, fed with the URLs collected above.
                            _videoContainerComponent = new VideoContainerComponent(_this, holder, _app
                                    .CurrentItem.Product.gp_channels, _app.CurrentItem.Product, urls, hideRunnable, showRunnable
                            );

                            // Hands the map holder and the video-and-controls panel to the
                            // component as well as the video windows.
                            _videoContainerComponent.addOtherView(mMapViewHolder);
                            _videoContainerComponent.addOtherView(mSurroundLayout);

                            _videoContainerComponent.render();

                            // Autoplay runs 500 ms after render on the main handler. onDestroy
                            // removes it, so it cannot fire after the screen is gone.
                            _autoPlayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // The saved Config is stored as JSON under
                                    // Constants.configKey, which serves as both the preferences
                                    // file name and the key.
                                    SharedPreferences sharedPreferences = getSharedPreferences(Constants.configKey, Context.MODE_PRIVATE);

                                    String jsonModel = sharedPreferences.getString(Constants.configKey, "");
                                    Type moduleType = new TypeToken<Config>() {
                                    }.getType();

                                    Gson gson = new GsonBuilder()
                                            .serializeNulls()
                                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                            .create();

                                    // When nothing is stored, getString returns the "" default and
                                    // a default Config is used; otherwise the stored JSON is
                                    // parsed.
                                    Config config = jsonModel == "" ? new Config() : gson.fromJson(jsonModel, moduleType);

                                    // The camera model name derived from gp_model decides which
                                    // autoplay flag applies.
                                    final String camModel = CommonHelper.getCamModel(_app.CurrentItem.Product.gp_model);

                                    // For a model in the first list whose flag is set, the overlay
                                    // is shown and all channels start. The return skips the second
                                    // check, even for a model that is in both lists.
                                    if (Constants.StreamaxModels.contains(camModel)) {
                                        if (config.Tc500AutoPlay) {
                                            mLoadingView.setVisibility(View.VISIBLE);
                                            _videoContainerComponent.playAll();
                                            return;
                                        }
                                    }

                                    // For a model in the second list, its own flag decides
                                    // autoplay the same way. A model in neither list never
                                    // autoplays.
                                    if (Constants.JimiModels.contains(camModel)) {
                                        if (config.Tc400AutoPlay) {
                                            mLoadingView.setVisibility(View.VISIBLE);
                                            _videoContainerComponent.playAll();
                                        }
                                    }

                                }
                            }, 500);
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            };

            // The fetch runs on the IO scheduler and results are delivered on the main thread, so
            // network work stays off the UI thread and views are built on it.
            _streams = observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeWith(disposableObserver);
        }

        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Requires _googleMap, so it is called only from onMapReady. It clears the map, adds one
     * marker at the item's last GPS point, sets its icon, and animates the camera to zoom 16 over
     * 200 ms.
     */
    public void createMapItems() {
        _googleMap.clear();
        int resourceId = _mapUtils.getTrackerResourceId2(_currentItem);
        Matrix matrix = _mapUtils.getMatrix(_currentItem);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceId);
        // The icon is first scaled to the default marker size and then transformed by the item's
        // matrix with filtering. A rotated result can be larger than the default size.
        bmp = Bitmap.createScaledBitmap(bmp, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        CustomIconGenerator iconFactory = new CustomIconGenerator(getApplicationContext(), bmp);

        // The options carry no icon, so setMarkerIcon supplies it. The scaled bitmap is used here
        // only so the generator can compute the anchor, which is then shifted by 0.13 and 0.35.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(_currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng))
                .anchor(iconFactory.getAnchorU() - 0.13f, iconFactory.getAnchorV() - 0.35f);

        _currentMarker = _googleMap.addMarker(markerOptions);

        this.setMarkerIcon(_currentItem, _currentMarker);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(_currentMarker.getPosition())
                .zoom(16f)
                .build();

        _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200, null);
    }

    /**
     * Sets a marker icon without a name label, built the same way as in createMapItems: a resource
     * chosen from item, scaled to the default size, then transformed by the matrix.
     */
    public void setMarkerIcon(DataItemViewModel item, Marker marker) {
        int resourceId = _mapUtils.getTrackerResourceId2(item);
        Matrix matrix = _mapUtils.getMatrix(_currentItem);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceId);
        bmp = Bitmap.createScaledBitmap(bmp, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
    }

    /**
     * Receives the observed DataItemViewModel. arg, when present, is the animation duration in
     * milliseconds as a Long; when it is null the duration is 20000 ms. Expired trackers are
     * ignored. Otherwise the marker work is posted to the UI thread.
     */
    @Override
    public void update(java.util.Observable o, Object arg) {

        final DataItemViewModel item = (DataItemViewModel) o;
        final LatLng position = new LatLng(item.GpsReport.Lat, item.GpsReport.Lng);
        final long duration = arg != null ? (Long) arg : 20000;

        if (item.Tracker.Expired) {
            return;
        }

        final LiveVideoV2Activity self = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int resourceId = _mapUtils.getTrackerResourceId2(item);
                    Matrix matrix = _mapUtils.getMatrix(item);
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceId);

                    bmp = Bitmap.createScaledBitmap(bmp, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                    // Unlike setMarkerIcon, this icon is labelled with the tracker's name.
                    CustomIconGenerator iconFactory = new CustomIconGenerator(self.getApplicationContext(), bmp);

                    Bitmap finalBmp = iconFactory.makeIcon(item.Tracker.Name);
                    _currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(finalBmp));
                    // Slides the marker to the new position over the duration above.
                    _mapUtils.animateMarker(_googleMap, _currentMarker, position, duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void processHowenSwitchCamera() {
    }


    /**
     * Stops every channel, blocks the calling thread for 1000 ms, and then runs the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (_videoContainerComponent != null) {
            _videoContainerComponent.stopAll();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onBackPressed();
    }

    /**
     * Also stops playback when the screen leaves view by a route other than Back.
     */
    @Override
    public void onStop() {
        if (_videoContainerComponent != null) {
            _videoContainerComponent.stopAll();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        _mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _mMapView.onPause();
    }

    /**
     * A stream list or autoplay still pending when the screen goes starts nothing; the screen
     * stops following the vehicle and lets its map go.
     */
    @Override
    public void onDestroy() {
        _streams.dispose();
        _autoPlayHandler.removeCallbacksAndMessages(null);
        _app.deleteObserver(_observer, _currentItem);
        _mMapView.onDestroy();
        super.onDestroy();
    }
}
