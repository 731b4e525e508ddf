/*
 * Shows live camera video for the tracked item held in the application's CurrentItem, next to a
 * map whose marker follows that item. onCreate wires the buttons and map and registers the
 * activity as an observer of the item. It then fetches the stream list for every channel on an IO
 * thread and, back on the main thread, hands the sub-stream URLs to a VideoContainerComponent that
 * renders the video windows and, after half a second, plays them for most camera models. Position
 * changes arrive through update(), which redraws and animates the marker. Lifecycle callbacks
 * forward to the MapView and stop playback, and onDestroy cancels the pending fetch and autoplay
 * and unregisters the observer.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.Intent;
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
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.VideoStream;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/**
 * Implements java.util.Observer, not the RxJava type, so the application can push item changes
 * into update().
 */
public class VLCLiveVideoActivity extends BaseActivity implements Observer {
    private static final int VideoSizeChanged = -1;
    VideoContainerComponent _videoContainerComponent;
    FrameLayout mLiveVideoLayout;
    private String mFilePath;

    ImageView mPlayBackBtn;
    private SurfaceView mSurface;
    private SurfaceHolder holder;
    private LibVLC libvlc;
    public static  final String TAG = "LiveVideoActivity";
    private BaseActivity mSuper;
    private int mVideoWidth;
    private int mVideoHeight;
    private TrackProApplication _app;
    private Context _this;

    private  MapUtils _mapUtils = null;
    private  GoogleMap _googleMap;
    private  MapView _mMapView;
    private DataItemViewModel _currentItem;
    private FrameLayout _stopVideoBtn;
    private FrameLayout _playVideoBtn;
    private FrameLayout _playAllBtn;
    private FrameLayout mOnOffVolumeBtn;
    private FrameLayout mFullSreenBtn;
    private FrameLayout _zoomInVideoBtn;
    private FrameLayout _muteVideoBtn;
    RulerValuePicker mRulerValuePicker;

    ImageView mOnOffVolumeIc;
    private FrameLayout mLoadingView;
    private FrameLayout mVideoView;
    private LinearLayout mVideoViewFs;
    private FrameLayout mVideoViewFsLayout;
    /**
     * Static, so this value is shared by every instance of this activity and outlives any single
     * instance within the process.
     */
    private static int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private static boolean mIsFullScreen;


    /**
     * Created in createMapItems once the map is ready; update() re-icons and moves this same
     * marker.
     */
    private Marker _currentMarker = null;
    private MediaPlayer mMediaPlayer = null;

    private void processHowenSwitchCamera() {
    }

    private void processJimiSwitchCamera() {
    }

    private boolean _isFrontCamera = true;
    private boolean _isSwitching = false;
    private Observer _observer;
    private FrameLayout mViewImagesBtn;
    private FrameLayout _playbackBtn;
    private LinearLayout _videoItemsContainer;
    private FrameLayout mControlLayout;
    private LinearLayout mSurroundLayout;
    private Timer _timer;
    private FrameLayout mMapViewHolder;
    private LinearLayout _contentHolder;
    /**
     * Handle of the stream-list subscription, kept so onDestroy can dispose it.
     */
    private DisposableObserver<List<VideoStream>> _streams;
    /**
     * Built during field initialisation on the main thread, so the autoplay it posts runs on the
     * UI thread; onDestroy clears its queue.
     */
    private Handler _autoPlayHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSuper = VLCLiveVideoActivity.this;
        _this = this;
        // Holds CurrentItem, Settings and AccessToken, which the rest of this screen reads; the
        // cast requires the application class to be TrackProApplication.
        _app = (TrackProApplication) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video_v2);
        mLoadingView = (FrameLayout) findViewById(R.id.loading_view);
        mControlLayout = (FrameLayout)findViewById(R.id.controlLayout);
        mSurroundLayout = (LinearLayout)findViewById(R.id.videoAndControls);
        // Hidden at start; it only reappears through the video component's start callback or the
        // autoplay step.
        mLoadingView.setVisibility(View.GONE);

        mMapViewHolder = (FrameLayout)findViewById(R.id.mapViewHolder);

        ImageView loadingImage =  (ImageView) findViewById(R.id.loadding_image);

        // Spin the loading indicator endlessly
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn per 1000 ms about the view's own centre (pivot 0.5, 0.5), with a linear
        // interpolator so the speed stays even across repeats.
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator( new LinearInterpolator());
        loadingImage.startAnimation(anim);

        // Builds a panel with a time label and a ruler picker in code; it is added below the video
        // controls but set to GONE, so it takes no space unless made visible.
        LinearLayout parentViewSlider = new LinearLayout(this);
        parentViewSlider.setOrientation(LinearLayout.VERTICAL);
        parentViewSlider.setBackgroundColor(Color.parseColor("#8a929d"));
        parentViewSlider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView dateTime = new TextView(this);
        dateTime.setTextColor(Color.parseColor("#ffffff"));
        dateTime.setTextSize(15);
        dateTime.setText("2020-08-23 23:47:28");

        LinearLayout.LayoutParams timeParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeParam.gravity = Gravity.CENTER_HORIZONTAL;
        timeParam.setMargins(0, 8, 0, 8);
        dateTime.setLayoutParams(timeParam);

        parentViewSlider.addView(dateTime);

        RulerValuePicker rulerValuePicker = new RulerValuePicker(this);
        rulerValuePicker.setBackgroundColor(Color.parseColor("#8a929d"));
        rulerValuePicker.setMinMaxValue(0, 250);
        // Spacing and width are given in dp and converted to pixels with an int cast; at density
        // 2.0 the interval is 8 px and the width 1 px (0.5 × 2).
        rulerValuePicker.setIndicatorIntervalDistance((int)(4 * getResources().getDisplayMetrics().density));
        rulerValuePicker.setIndicatorWidth((int)(0.5 * getResources().getDisplayMetrics().density));
        rulerValuePicker.setIndicatorColor(Color.parseColor("#ffffff"));
        rulerValuePicker.setNotchColor(Color.parseColor("#fe0000"));
        rulerValuePicker.setTextSize(13);
        // Highlighted ranges on the picker's 0 to 250 scale.
        rulerValuePicker.addHighLightRoad(10,20);
        rulerValuePicker.addHighLightRoad(40,50);
        rulerValuePicker.addHighLightRoad(80,100);

        // Height of 70 dp, e.g. 140 px at density 2.0; at density 1.5 the cast yields 105 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (70 * getResources().getDisplayMetrics().density));
        rulerValuePicker.setLayoutParams(params);
        parentViewSlider.addView(rulerValuePicker);
        _videoItemsContainer = (LinearLayout)findViewById(R.id.video_items);

        mSurroundLayout.addView(parentViewSlider);

        parentViewSlider.setVisibility(View.GONE);

        _playbackBtn = (FrameLayout) findViewById(R.id.playback_btn);
        _playbackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Products whose gp_model is in the model set checked here get a long toast, and
                // the playback screen is not opened.
                if (Constants.StreamaxModels.contains(_app.CurrentItem.Product.gp_model)) {
                    Toast.makeText(getApplicationContext(), "Chức năng đang hoàn thiện, bạn vui lòng quay lại sau!",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // No extras are put on the intent.
                Intent intent = new Intent(view.getContext(), VideoPlaybackActivity.class);
                startActivity(intent);
            }
        });

        mViewImagesBtn = (FrameLayout) findViewById(R.id.btn_view_images);
        mViewImagesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), CameraActivity.class);
                startActivity(intent);
            }
        });

        _mMapView = (MapView) findViewById(R.id.mapView);
        // A MapView outside a fragment needs its host to forward lifecycle calls; onCreate and
        // onResume are forwarded here, and onResume, onPause and onDestroy below keep it in step.
        _mMapView.onCreate(savedInstanceState);
        _mMapView.onResume();

        _mapUtils = new MapUtils(this);
        // Captured once; the marker, the observer registration and its removal in onDestroy all
        // use this same item.
        _currentItem = _app.CurrentItem;

        // The callback runs on the main thread once the map is ready; any exception while drawing
        // the first marker is printed instead of ending the screen.
        _mMapView.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap mMap) {
                try {

                    _googleMap = mMap;
                    createMapItems();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        _observer = this;
        // From here the application may call update() for this item; onDestroy undoes the
        // registration with the same item.
        _app.registerObserverOneItem(_observer, _currentItem);

        _contentHolder = (LinearLayout)findViewById(R.id.contentHolder);
        final LinearLayout videoWindowsHolder = (LinearLayout)findViewById(R.id.video_windows_holder);



        // The subscribe body runs on an IO thread (see subscribeOn below) and always emits exactly
        // one list and then completes; a failure in building the URL, the request or parsing is
        // printed and the empty list made first is emitted instead.
        Observable<List<VideoStream>> observable = Observable.create(new ObservableOnSubscribe<List<VideoStream>>() {
            @Override
            public void subscribe(ObservableEmitter<List<VideoStream>> emitter) {
                List<VideoStream> streams = new ArrayList<>();

                try {
                    String listOfChannels = "";
                    // Joins channel numbers from 1 up to gp_channels: with 3 channels the loop
                    // gives ",1,2,3" and substring(1) drops the leading comma to leave "1,2,3".
                    for (int i = 0; i < _app.CurrentItem.Product.gp_channels; i++) {
                        listOfChannels += String.format(",%s", (i + 1));
                    }

                    listOfChannels = listOfChannels.substring(1);

                    // ApiArea leads the request path, ServerAddress is given to the WebClient, and
                    // the access token goes with the request.
                    String url = String.format("%s/Home/GetLiveStreamUrl?uin=%s&channels=%s", _app.Settings.ApiArea,
                            _app.CurrentItem.Product.gp_uin, listOfChannels);

                    WebClient webClient = new WebClient(_app.Settings.ServerAddress);
                    String response = webClient.get(url, _app.AccessToken);

                    Type listType = new TypeToken<List<VideoStream>>(){}.getType();
                    // Field names are mapped through the camel-case naming strategy, and dates are
                    // parsed with the given pattern, which carries no time zone.
                    Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    streams = gson.fromJson(response, listType);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                emitter.onNext(streams);
                emitter.onComplete();
            }
        });

        DisposableObserver<List<VideoStream>> observer = new DisposableObserver<List<VideoStream>>() {
            @Override
            public void onNext(List<VideoStream> videoStreams) {
                // Only each stream's sub-stream URL is kept, in the order the server returned
                // them.
                ArrayList<String> subStreams = new ArrayList<>();

                for (VideoStream videoStream : videoStreams) {
                    subStreams.add(videoStream.subStreamUrl);
                }

                // These two runnables let the component hide and show the shared loading overlay.
                Runnable onProgressStop =
                        new Runnable() {
                            @Override
                            public void run() {
                                mLoadingView.setVisibility(View.GONE);
                            }
                };

                Runnable onProgressStart =
                        new Runnable() {
                            @Override
                            public void run() {
                                mLoadingView.setVisibility(View.VISIBLE);
                            }
                        };

                // Created only after the stream list arrives, so the field stays null until then;
                // onBackPressed and onStop check for null for that reason.
                _videoContainerComponent = new VideoContainerComponent(_this, videoWindowsHolder, _app.CurrentItem.Product.gp_channels,
                        _app.CurrentItem.Product, subStreams, onProgressStop, onProgressStart);
                _videoContainerComponent.addOtherView(mMapViewHolder);
                _videoContainerComponent.addOtherView(mSurroundLayout);
                _videoContainerComponent.render();

                // Autoplay waits 500 ms after rendering; camera models found in one constant list
                // are not started here, and for all others the loading overlay is shown before
                // playAll.
                _autoPlayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Constants.JimiModels.contains(CommonHelper.getCamModel(_app.CurrentItem.Product.gp_model))) {
                            mLoadingView.setVisibility(View.VISIBLE);
                            _videoContainerComponent.playAll();
                        }
                    }
                }, 500);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };

        // subscribeOn moves the fetch to the IO pool and observeOn delivers onNext on the main
        // thread, where the views are built; subscribeWith returns the observer itself so
        // onDestroy can dispose it.
        _streams = observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeWith(observer);

        // Locks this screen to portrait.
        VLCLiveVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    /**
     * Clears the map, places one marker at the GPS position of _currentItem and moves the camera
     * there at zoom 16 over 200 ms. It runs from onMapReady, so _googleMap is set; clear() removes
     * any earlier marker, so a call never leaves two.
     */
    public void createMapItems() {
        _googleMap.clear();
        int resId = _mapUtils.getTrackerResourceId2(_currentItem);
        Matrix matrix = _mapUtils.getMatrix(_currentItem);

        Bitmap trackerBitmap = BitmapFactory.decodeResource(getResources(), resId);
        // Icon pipeline: decode the resource MapUtils picks, scale it to the default marker size
        // without filtering, then apply the item's rotation matrix with filtering.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(trackerBitmap, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);
        final Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        CustomIconGenerator rotatedIcon = new CustomIconGenerator(getApplicationContext(), rotatedBitmap);

        // Here the generator supplies only the anchor, shifted by fixed offsets; the marker is
        // added with the default icon, and setMarkerIcon then replaces it.
        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(_currentItem.GpsReport.Lat, _currentItem.GpsReport.Lng)).anchor(rotatedIcon.getAnchorU() - 0.13f, rotatedIcon.getAnchorV() - 0.35f);
        _currentMarker = _googleMap.addMarker(markerOptions);
        setMarkerIcon(_currentItem, _currentMarker);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(_currentMarker.getPosition()).zoom(16).build();
        _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200, null);
    }

    /**
     * Sets the rotated tracker bitmap as the marker icon, without the name label that update()
     * draws.
     */
    public void setMarkerIcon(DataItemViewModel trackerInfo, Marker marker) {
        int resId = _mapUtils.getTrackerResourceId2(trackerInfo);
        Matrix matrix = _mapUtils.getMatrix(_currentItem);

        Bitmap trackerBitmap = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(trackerBitmap, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);
        final Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(rotatedBitmap));
    }

    /**
     * Called by the observed item: o, when present, must be a Long giving the marker animation
     * time in milliseconds, and null falls back to 20 000 ms. Items whose tracker is expired leave
     * the marker unchanged. The drawing is posted to the UI thread because the map and marker are
     * touched there.
     */
    @Override
    public  void update(java.util.Observable observable, Object o) {
        final DataItemViewModel item = (DataItemViewModel)observable;
        final LatLng latLng = new LatLng(item.GpsReport.Lat, item.GpsReport.Lng);

        final long milis = o != null ? (Long) o : 20_000;
        if (item.Tracker.Expired)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    int resId = _mapUtils.getTrackerResourceId2(item);
                    Matrix matrix = _mapUtils.getMatrix(item);

                    Bitmap trackerBitmap = BitmapFactory.decodeResource(getResources(), resId);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(trackerBitmap, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                    CustomIconGenerator rotatedIcon = new CustomIconGenerator(getApplicationContext(), rotatedBitmap);

                    // makeIcon draws the tracker name along with the rotated bitmap, so this icon
                    // differs from the one setMarkerIcon sets.
                    Bitmap icon = rotatedIcon.makeIcon(item.Tracker.Name);
                    _currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                    // Moves the marker to the new position over milis ms, e.g. 20 000 ms when the
                    // update passed no duration.
                    _mapUtils.animateMarker(_googleMap, _currentMarker, latLng, milis);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The component is stopped after the base class has handled back, and only if the stream
        // list had arrived and created it.
        super.onBackPressed();
        if (_videoContainerComponent != null)
            _videoContainerComponent.stop();
    }

    @Override
    public void onStop() {
        // stopAll runs before super.onStop, so the video windows are halted whenever the screen
        // leaves view; the component is still null if the stream list has not arrived.
        if (_videoContainerComponent != null)
            _videoContainerComponent.stopAll();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the MapView in step with the activity; it was already resumed once in onCreate.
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
