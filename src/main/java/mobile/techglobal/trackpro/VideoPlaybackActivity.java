/*
 * Shows recorded camera video for the current tracked item next to its live position on a map. On
 * start it draws the item's marker once the map is ready, registers as an observer so later
 * position changes move that marker, and loads the day's recorded segments. Segments of the
 * selected channel are drawn as highlighted stretches on a minute-based ruler; moving the ruler
 * sets _seekTime, and pressing play asks the server for a stream at that time and hands its URL to
 * a newly created VideoComponent. Network calls run on RxJava's io scheduler and results are
 * applied on the main thread, with _seekTime and _currentChannelId as the state the play paths
 * read.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.google.maps.android.ui.IconGenerator;
import com.kevalpatel2106.rulerpicker.RulerValuePicker;
import com.kevalpatel2106.rulerpicker.RulerValuePickerListener;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.maputils.CustomIconGenerator;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Range;
import mobile.techglobal.trackpro.models.VideoSegment;
import mobile.techglobal.trackpro.models.VideoStream;

import org.json.JSONObject;

/**
 * Implements java.util.Observer so the application can push changes of the current item into
 * update().
 */
public class VideoPlaybackActivity extends BaseActivity implements Observer {

    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private DataItemViewModel mCurrentItem;
    private TrackProApplication mApp;
    private Observer mObserver;
    private MapUtils mMapUtils = null;
    /**
     * Created in createMapItems, so it stays null until the map is ready; update() replaces its
     * icon and moves it.
     */
    private Marker mCurrentMarker = null;
    private boolean mIsFrontCamera = true;

    private LinearLayout mSwitchCamera;
    private LinearLayout mSurroundLayout;
    private FrameLayout mControlLayout;

    private ImageView mTimerSelect;
    private FrameLayout mPlayVideo;
    private FrameLayout mStopVideo;
    private FrameLayout mViewImagesBtn;
    private FrameLayout mMuteVideo;
    private FrameLayout mLoadingView;
    private FrameLayout _controlLayout;
    private FrameLayout mVideoContainer;
    private FrameLayout mMapViewHolder;
    private RelativeLayout mHeaderLayout;
    private LinearLayout mVideoViewFs;
    private String mPlaybackVideoToken = "";
    private LinearLayout mRulerValuePickerLayout;

    TextView mRulerValueTv;

    /**
     * Playback start time. initRuler sets it to the first segment's start, and the ruler listener
     * moves it in whole minutes. It is null until segments have loaded.
     */
    private Date _seekTime;

    /**
     * A new instance replaces this one on every playback request, so code must read the field
     * again rather than keep an older reference.
     */
    private VideoComponent mVideoComponent;
    private FrameLayout mVideoLayout;

    /**
     * One-based channel number shown to the user. Server requests receive it minus one, while
     * segment filtering compares against it unchanged.
     */
    private int _currentChannelId = 1;
    /**
     * True while the video is full screen. setVideoFullScreen picks its branch from this value and
     * then flips it.
     */
    private boolean _zoomedIn = false;
    /**
     * Handed to VideoComponent together with showLoading and startPlaying, so the component can
     * toggle the spinner overlay itself.
     */
    Runnable hideLoading = new Runnable() {
        @Override
        public void run() {
            mLoadingView.setVisibility(View.GONE);
        }
    };
    Runnable showLoading = new Runnable() {
        @Override
        public void run() {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reads _seekTime and _currentChannelId when it runs, not when it is created, so it uses the
     * latest ruler position and channel.
     */
    Runnable startPlaying = new Runnable() {
        @Override
        public void run() {
            playVideoAtTime(_seekTime, _currentChannelId - 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);

        mApp = (TrackProApplication) getApplication();
        mSurroundLayout = (LinearLayout) findViewById(R.id.videoAndControls);
        mRulerValuePickerLayout = new LinearLayout(this);
        // The ruler container is built in code and inserted as the first child. initRuler fills it
        // and clears it.
        mSurroundLayout.addView(mRulerValuePickerLayout, 0);
        mControlLayout = (FrameLayout) findViewById(R.id.control_layout);
        mVideoLayout = (FrameLayout) findViewById(R.id.video_layout);
        mPlayVideo = (FrameLayout) findViewById(R.id.play_video);
        mStopVideo = (FrameLayout) findViewById(R.id.stop_video);
        mViewImagesBtn = (FrameLayout) findViewById(R.id.btn_view_images);
        mMuteVideo = (FrameLayout) findViewById(R.id.mute_video);
        mLoadingView = (FrameLayout) findViewById(R.id.loading_view);
        mTimerSelect = (ImageView) findViewById(R.id.timer_select);
        mHeaderLayout = (RelativeLayout) findViewById(R.id.headerLayout);
        mMapViewHolder = (FrameLayout) findViewById(R.id.mapViewHolder);
        mMapView = (MapView) findViewById(R.id.mapView);
        mVideoContainer = (FrameLayout) findViewById(R.id.video_container);
        _controlLayout = (FrameLayout) findViewById(R.id.controlLayout);
        // A MapView needs its lifecycle calls forwarded by hand. Here it is resumed right after
        // its creation, and the overrides at the end forward the later calls.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        mSwitchCamera = (LinearLayout) findViewById(R.id.switchCamera);
        mMapUtils = new MapUtils(this);

        // The item to show comes from the application. The marker position, product model, uin and
        // channel count are all read from it.
        mCurrentItem = mApp.CurrentItem;
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                try {
                    mGoogleMap = googleMap;
                    createMapItems();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        mObserver = this;
        // From here on, changes of mCurrentItem arrive in update() with this activity as the
        // observer.
        mApp.registerObserverOneItem(this, mCurrentItem);

        ImageView imageView = (ImageView) findViewById(R.id.loadding_image);
        // Spins the loading image one full turn per second around its centre, forever, at constant
        // speed.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        imageView.startAnimation(rotate);

        // Builds the component before any segments load, so the stop and mute buttons have
        // something to act on from the start.
        CreateVideoComponent(hideLoading, showLoading, startPlaying);
        // Loads today's segments. The ruler stays empty until the response arrives.
        getVideosSegments(new Date());
        mPlayVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoComponent != null) {
                    // Server channels count from zero, so CH1 is sent as 0.
                    playVideoAtTime(_seekTime, _currentChannelId - 1);
                }
            }
        });
        mStopVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoComponent != null) {
                    mVideoComponent.stop();
                }
            }
        });
        mMuteVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoComponent != null) {
                    mVideoComponent.toggleMute();
                }
            }
        });
        mSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops playback and cycles the channel through 1 to gp_channels, then back to 1.
                // For example, with 2 channels, 2 becomes 3, which exceeds 2, so it wraps to 1.
                // The toast names the new channel.
                mVideoComponent.stop();
                _currentChannelId++;
                if (_currentChannelId > mApp.CurrentItem.Product.gp_channels)
                    _currentChannelId = 1;

                Toast.makeText(getApplicationContext(), "Bạn đang xem lại video của kênh CH" + _currentChannelId, Toast.LENGTH_LONG).show();
            }
        });
        mViewImagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), CameraActivity.class);
                startActivity(i);
            }
        });
        // Shared by the dialog and its listener, so the picker reopens on the last chosen day.
        final Calendar calendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener datePickerDialog = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The deprecated Date constructor counts years from 1900, hence the subtraction.
                // The result is local midnight of the chosen day; only its day matters, because
                // getVideosSegments formats it as yyyyMMdd.
                Date choseDate = new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                getVideosSegments(choseDate);
            }
        };

        mTimerSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(v.getContext(), datePickerDialog,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // Shows the spinner-style picker instead of the calendar grid.
                dialog.getDatePicker().setCalendarViewShown(false);
                dialog.getDatePicker().setSpinnersShown(true);
                dialog.show();
            }
        });
    }

    /**
     * Removes the previous component before adding a new one, so mVideoLayout holds at most one
     * VideoComponent. The height is a fixed 800 pixels, the same value setVideoFullScreen restores
     * when leaving full screen. Each new component is given an empty play URL right away.
     */
    private void CreateVideoComponent(Runnable hideLoading, Runnable showLoading, Runnable startPlaying) {
        if (mVideoComponent != null) {
            mVideoLayout.removeView(mVideoComponent);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 800);
        mVideoComponent = new VideoComponent(VideoPlaybackActivity.this, mControlLayout, hideLoading, showLoading, startPlaying);
        mVideoComponent.setLayoutParams(params);
        mVideoLayout.addView(mVideoComponent);
        mVideoComponent.setPlayUrl("");
    }

    /**
     * Picks the tracker bitmap for item, scales it to the default marker size, then rotates it
     * with the matrix MapUtils builds for mCurrentItem. The icon has no name label, unlike the one
     * update() sets.
     */
    public void setMarkerIcon(DataItemViewModel item, Marker marker) {
        int trackerResourceId = mMapUtils.getTrackerResourceId2(item);
        Matrix matrix = mMapUtils.getMatrix(mCurrentItem);
        Bitmap smallMarker = BitmapFactory.decodeResource(getResources(), trackerResourceId);
        int width = MapUtils.DefaultMarkerIconWidth;
        int height = MapUtils.DefaultMarkerIconHeight;
        smallMarker = Bitmap.createScaledBitmap(smallMarker, width, height, false);
        Bitmap rotatedBitmap = Bitmap.createBitmap(smallMarker, 0, 0, smallMarker.getWidth(), smallMarker.getHeight(), matrix, true);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(rotatedBitmap));
    }

    /**
     * Clears the map and places a single marker for mCurrentItem. The icon generator here only
     * supplies the anchor, shifted by 0.13 and 0.35 of the icon size; the visible icon comes from
     * setMarkerIcon. This runs from onMapReady, after mGoogleMap has been assigned.
     */
    public void createMapItems() {
        mGoogleMap.clear();
        int trackerResourceId = mMapUtils.getTrackerResourceId2(mCurrentItem);
        Matrix matrix = mMapUtils.getMatrix(mCurrentItem);
        Bitmap smallMarker = BitmapFactory.decodeResource(getResources(), trackerResourceId);
        int width = MapUtils.DefaultMarkerIconWidth;
        int height = MapUtils.DefaultMarkerIconHeight;
        smallMarker = Bitmap.createScaledBitmap(smallMarker, width, height, false);
        Bitmap rotatedBitmap = Bitmap.createBitmap(smallMarker, 0, 0, smallMarker.getWidth(), smallMarker.getHeight(), matrix, true);
        IconGenerator iconFactory = new CustomIconGenerator(getApplicationContext(), rotatedBitmap);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(mCurrentItem.GpsReport.Lat, mCurrentItem.GpsReport.Lng))
                .anchor(iconFactory.getAnchorU() - 0.13f, iconFactory.getAnchorV() - 0.35f);
        mCurrentMarker = mGoogleMap.addMarker(markerOptions);
        setMarkerIcon(mCurrentItem, mCurrentMarker);
        // Centres the camera on the marker at zoom 16, animated over 200 ms.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(mCurrentMarker.getPosition()).zoom(16).build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200, null);
    }

    /**
     * Called by the application's observable for mCurrentItem. When arg is present it gives the
     * animation length in milliseconds; when it is null the marker glides over 20 seconds. Updates
     * for expired trackers are dropped. Marker work runs on the UI thread, and if the map is not
     * ready yet, mCurrentMarker is null and the resulting exception is caught and printed.
     */
    @Override
    public void update(Observable observable, final Object arg) {
        final DataItemViewModel item = (DataItemViewModel) observable;
        final LatLng newPos = new LatLng(item.GpsReport.Lat, item.GpsReport.Lng);
        final long milis = arg != null ? ((Long) arg).longValue() : 20000;
        if (item.Tracker.Expired) {
            return;
        }
        final Activity act = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int trackerResourceId = mMapUtils.getTrackerResourceId2(item);
                    Matrix matrix = mMapUtils.getMatrix(item);
                    Bitmap smallMarker = BitmapFactory.decodeResource(getResources(), trackerResourceId);
                    int width = MapUtils.DefaultMarkerIconWidth;
                    int height = MapUtils.DefaultMarkerIconHeight;
                    smallMarker = Bitmap.createScaledBitmap(smallMarker, width, height, false);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(smallMarker, 0, 0, smallMarker.getWidth(), smallMarker.getHeight(), matrix, true);
                    IconGenerator iconFactory = new CustomIconGenerator(act.getApplicationContext(), rotatedBitmap);
                    // Builds the icon from the tracker's name and the rotated bitmap that was
                    // passed to the generator.
                    Bitmap icon = iconFactory.makeIcon(item.Tracker.Name);
                    mCurrentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                    mMapUtils.animateMarker(mGoogleMap, mCurrentMarker, newPos, milis);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns each segment into a minute range measured from the first segment's start, whose
     * seconds are zeroed in place. Integer division drops partial minutes. For example, a first
     * start of 08:15:40 becomes 08:15:00, and a segment from 09:00:10 to 09:30:50 gives start 45
     * and stop 45 + 30 = 75. The list must not be empty, because get(0) is read first.
     */
    private ArrayList<Range> getHiglightRanges(ArrayList<VideoSegment> segments) {
        segments.get(0).start.setSeconds(0);
        Date startTime = segments.get(0).start;

        ArrayList<Range> ranges = new ArrayList<>();

        for (VideoSegment segment : segments) {
            int start = (int) (segment.start.getTime() - startTime.getTime()) / (60 * 1000);
            int stop = (int) ((segment.stop.getTime() - segment.start.getTime()) / (60 * 1000)) + start;

            ranges.add(new Range(start, stop));
        }

        return ranges;
    }

    /**
     * Rebuilds the ruler from scratch. With no segments it only clears the layout and leaves
     * _seekTime as it was. Otherwise each tick is one minute, running from the first segment's
     * start, with seconds zeroed, to the last segment's stop, and each segment is highlighted. The
     * first and last list elements set the bounds, so the list is taken to be in time order.
     */
    private void initRuler(ArrayList<VideoSegment> segments) {
        mRulerValuePickerLayout.removeAllViews();

        if (segments.size() == 0)
            return;

        segments.get(0).start.setSeconds(0);
        Date startTime = segments.get(0).start;
        Date stopTime = segments.get(segments.size() - 1).stop;
        // _seekTime is the same Date object as the first segment's start, so the seek point begins
        // at the left end of the ruler.
        _seekTime = startTime;

        mRulerValuePickerLayout.setOrientation(LinearLayout.VERTICAL);
        mRulerValuePickerLayout.setBackgroundColor(Color.parseColor("#8a929d"));

        LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mRulerValuePickerLayout.setLayoutParams(layoutParamsLinear);

        mRulerValueTv = new TextView(this);
        mRulerValueTv.setTextColor(Color.parseColor("#ffffff"));
        mRulerValueTv.setTextSize(15);
        // The literal :00 matches the seconds zeroed just above.
        String sTime = new SimpleDateFormat("HH:mm:00 dd/MM/yyyy").format(startTime);
        mRulerValueTv.setText(sTime);

        LinearLayout.LayoutParams layoutParamsTv = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsTv.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsTv.setMargins(0, 8, 0, 8);
        mRulerValueTv.setLayoutParams(layoutParamsTv);
        mRulerValuePickerLayout.addView(mRulerValueTv);

        RulerValuePicker picker = new RulerValuePicker(this);
        picker.setBackgroundColor(Color.parseColor("#8a929d"));
        // one ruler unit per minute of recording
        picker.setMinMaxValue(0, (int) ((stopTime.getTime() - startTime.getTime()) / (60 * 1000)));
        // Tick spacing is 4 dp and tick width 0.5 dp, converted to pixels with the screen density.
        picker.setIndicatorIntervalDistance((int) (4 * getResources().getDisplayMetrics().density));
        picker.setIndicatorWidth((int) (0.5 * getResources().getDisplayMetrics().density));
        picker.setIndicatorColor(Color.parseColor("#ffffff"));
        picker.setNotchColor(Color.parseColor("#fe0000"));
        picker.setTextSize(13);

        for (Range range : getHiglightRanges(segments)) {
            // The highlight ends one below the range end, so a range of 45 to 75 highlights ticks
            // 45 through 74.
            picker.addHighLightRoad(range.start, range.end - 1);
        }

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (70 * getResources().getDisplayMetrics().density));
        picker.setLayoutParams(layoutParams);

        mRulerValuePickerLayout.addView(picker);

        picker.setValuePickerListener(new RulerValuePickerListener() {
            @Override
            public void onValueChange(int selectedValue) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startTime);
                calendar.add(Calendar.MINUTE, selectedValue);

                _seekTime = calendar.getTime();
                SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
                mRulerValueTv.setText(timeSdf.format(_seekTime));
                mVideoComponent.stop();
            }

            @Override
            public void onIntermediateValueChange(int selectedValue) {

            }
        });
    }

    /**
     * Stops and replaces the video component and shows the spinner. It then asks the server for a
     * stream of the given zero-based channel starting at seekTime. The request runs on the io
     * scheduler; on the main thread the returned sub-stream URL is decoded and played.
     */
    private void playVideoAtTime(final Date seekTime, final int channelId) {
        mVideoComponent.stop();
        CreateVideoComponent(hideLoading, showLoading, startPlaying);
        mLoadingView.setVisibility(View.VISIBLE);

        io.reactivex.Observable<VideoStream> observable = io.reactivex.Observable.create(new ObservableOnSubscribe<VideoStream>() {

            @Override
            public void subscribe(ObservableEmitter<VideoStream> subscriber) throws Exception {
                VideoStream videoStream = null;

                // up to two attempts, half a second apart
                int retry = 0;

                // Tries at most twice. A failed attempt is logged and followed by a 500 ms pause
                // before the next one. If both attempts fail, null is emitted, which the emitter
                // turns into an error: onError shows its toast and hides the loading view.
                while (retry < 2) {
                    retry++;
                    try {
                        String serverAddress = mApp.Settings.ServerAddress;

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        // The start time goes to the server as a local-time stamp in the format
                        // yyyyMMddHHmmss.
                        String stringDate = sdf.format(seekTime);
                        String camModel = CommonHelper.getCamModel(mApp.CurrentItem.Product.gp_model);

                        String url;

                        // Jimi camera models are served on port 7000 of the same host and use
                        // their own endpoint; every other model uses the apiv1 route.
                        if (Constants.JimiModels.contains(camModel)) {
                            serverAddress = serverAddress + ":7000";
                            url = String.format("Jimi/V1/PlaybackV2?uin=%s&startTime=%s&channel=%s",
                                    mApp.CurrentItem.Product.gp_uin,
                                    stringDate,
                                    channelId);

                        } else {
                            url = String.format("apiv1/home/GetPlayBackUrl?uin=%s&startTime=%s&channel=%s",
                                    mApp.CurrentItem.Product.gp_uin,
                                    stringDate,
                                    channelId);
                        }

                        WebClient client = new WebClient(serverAddress);
                        // The request carries the application's access token.
                        String response = client.get(url, mApp.AccessToken);

                        Type type = new TypeToken<VideoStream>() {}.getType();
                        // Server field names are mapped with the camel-case naming strategy, and
                        // dates are parsed in this pattern without a time zone.
                        Gson gson = new GsonBuilder()
                                .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                .create();
                        videoStream = gson.fromJson(response, type);

                        // Leaves the loop after the first response that parses without throwing.
                        break;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                }

                subscriber.onNext(videoStream);
                subscriber.onComplete();
            }
        });

        DisposableObserver<VideoStream> observer = new DisposableObserver<VideoStream>() {
            @Override
            public void onNext(VideoStream videoStream) {

                if (videoStream == null) {
                    Toast.makeText(getApplicationContext(), "Không liên lạc được với thiết bị. Bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();

                    return;

                }

                try {
                    // The URL arrives percent-encoded and is decoded as UTF-8 before playback. Any
                    // failure here is only printed.
                    videoStream.subStreamUrl = URLDecoder.decode(videoStream.subStreamUrl, "UTF-8");
                    mVideoComponent.playUrl(videoStream.subStreamUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getApplicationContext(), "Có lỗi xảy ra khi tải video. Bạn vui lòng thử lại sau!", Toast.LENGTH_LONG).show();
                // Hides the spinner, because no stream will start.
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
            }
        };

        // subscribeOn puts subscribe() and its blocking HTTP call on the io scheduler wherever it
        // sits in the chain. observeOn delivers the result on the main thread for UI work.
        observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Loads the recorded segments for the calendar day of date and rebuilds the ruler for the
     * current channel. The loading view is shown at once and hidden in onNext.
     */
    protected void getVideosSegments(Date date) {
        mLoadingView.setVisibility(View.VISIBLE);


        // Only the day is sent to the server, and it is formatted on the caller's thread before
        // the background work starts.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final String stringDate = sdf.format(date);
        io.reactivex.Observable<ArrayList<VideoSegment>> observable = io.reactivex.Observable.create(new ObservableOnSubscribe<ArrayList<VideoSegment>>() {

            @Override
            public void subscribe(ObservableEmitter<ArrayList<VideoSegment>> subscriber) throws Exception {
                // Starts as an empty list, so a request that throws still emits a list and ends in
                // onNext rather than onError.
                ArrayList<VideoSegment> objects = new ArrayList<>();

                try {
                    String serverAddress = mApp.Settings.ServerAddress;
                    String url;
                    String camModel = CommonHelper.getCamModel(mApp.CurrentItem.Product.gp_model);

                    if (Constants.JimiModels.contains(camModel)) {
                        serverAddress = serverAddress + ":7000";
                        url = String.format("Jimi/V1/GetPlaybackVideoSegmentsForMobile?uin=%s&date=%s",
                                mApp.CurrentItem.Product.gp_uin,
                                stringDate);

                    } else {
                        url = String.format("apiv1/home/GetPlaybackVideoSegmentsForMobile?uin=%s&date=%s",
                                mApp.CurrentItem.Product.gp_uin,
                                stringDate);
                    }

                    WebClient client = new WebClient(serverAddress);
                    String response = client.get(url, mApp.AccessToken);
                    JSONObject jsonObject = new JSONObject(response);

                    // Stores the playback token from token.token. A response without it throws,
                    // which leaves objects empty.
                    mPlaybackVideoToken = jsonObject.getJSONObject("token").getString("token");

                    Type type = new TypeToken<List<VideoSegment>>() {}.getType();
                    Gson gson = new GsonBuilder()
                            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create();
                    // videoSegments is read as a JSON string and then parsed by Gson into the
                    // segment list.
                    objects = gson.fromJson(jsonObject.getString("videoSegments"), type);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                subscriber.onNext(objects);
                subscriber.onComplete();
            }
        });

        DisposableObserver<ArrayList<VideoSegment>> observer = new DisposableObserver<ArrayList<VideoSegment>>() {
            @Override
            public void onNext(ArrayList<VideoSegment> objects) {
                // With no data, the ruler is cleared and the spinner hidden.
                if (objects == null || objects.size() == 0) {
                    mLoadingView.setVisibility(View.GONE);
                    initRuler(new ArrayList<VideoSegment>());
                    return;
                }
                try {
                    ArrayList<VideoSegment> segments = new ArrayList<>();

                    for (VideoSegment seg : objects) {
                        // Keeps only segments whose channel equals the current one-based channel
                        // id.
                        if (seg.channel == _currentChannelId) {
                            segments.add(seg);
                        }
                    }

                    initRuler(segments);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs even if initRuler throws, so the spinner never stays up after a
                    // response.
                    mLoadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // A null videoSegments reaches here, since the emitter turns a null into an error.
                mLoadingView.setVisibility(View.GONE);
                initRuler(new ArrayList<VideoSegment>());
            }

            @Override
            public void onComplete() {
            }
        };

        observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity's lifecycle to the MapView, which does not receive these calls on
        // its own.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    public int getContainerHeight() {
        return 0;
    }

    /**
     * Toggles full-screen video. Entering forces landscape, sets the window's fullscreen flag,
     * hides the header, controls and map, and stretches the container and video to fill the
     * screen. Leaving reverses each step and restores the 800-pixel video height that
     * CreateVideoComponent uses.
     */
    void setVideoFullScreen(VideoComponent video) {
        if (!_zoomedIn) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mHeaderLayout.setVisibility(View.GONE);

            _controlLayout.setVisibility(View.GONE);
            mMapViewHolder.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = mVideoContainer.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoContainer.setLayoutParams(params);
            video.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mHeaderLayout.setVisibility(View.VISIBLE);

            _controlLayout.setVisibility(View.VISIBLE);
            mMapViewHolder.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = mVideoContainer.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mVideoContainer.setLayoutParams(params);

            video.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800));
        }

        _zoomedIn = !_zoomedIn;
    }
}
