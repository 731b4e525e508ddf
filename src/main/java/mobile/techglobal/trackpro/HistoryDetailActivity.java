/*
 * Replays a tracker's recorded route on a Google map, one history page at a time, with a play
 * button, a seek bar and optional stop-point markers. onCreate renders the static FirstHistoryPage
 * through onTaskCompleted. It asks GetBriefInfoTask for distance totals, which arrive in
 * onGetBriefTaskCompleted. Later pages are requested from GetHistoryTask with this activity as its
 * listener. During playback, doStart's worker thread posts each step's index to _handler, whose
 * handleMessage calls updateMap on the main thread. The seek bar, the worker thread and updateMap
 * share index, _message, _runnig and _isSeekto. _googleMap, _polyline and _trackingMarker are
 * assigned only inside the getMapAsync callback, so the map-touching listeners rely on that
 * callback having run.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAddressTask;
import mobile.techglobal.trackpro.business.GetBriefInfoTask;
import mobile.techglobal.trackpro.business.GetBriefTaskComplete;
import mobile.techglobal.trackpro.business.GetHistoryTask;
import mobile.techglobal.trackpro.business.TrackerStatus;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.models.BriefInfo;
import mobile.techglobal.trackpro.models.CameraInfo;
import mobile.techglobal.trackpro.models.HistoryMessage;
import mobile.techglobal.trackpro.models.HistoryPage;
import mobile.techglobal.trackpro.models.MarkerData;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.StopMessage;

/**
 * Implements both task callbacks: AsyncTaskComplete receives a HistoryPage, and
 * GetBriefTaskComplete receives a BriefInfo.
 */
public class HistoryDetailActivity extends BaseActivity implements AsyncTaskComplete,GetBriefTaskComplete {
    private TextView _btnBackPage;
    private MapView _mMapView;
    private Marker _trackingMarker;

    private GoogleMap _googleMap;
    private SeekBar _seekBar;

    private Button _btnPlay;
    private Button _btnUpOrDown;

    private RelativeLayout _editSpeed;
    private TextView _tvSpeed;
    private TextView _tvTime;
    private TextView _tvTotalDistance;
    private TextView _tvDistaceInMonth;
    private Polyline _polyline;
    private CheckBox _tvDisplayType;
    private CheckBox _tvDisplayStop;
    private TextView _tvName;
    private TextView _tvShowPage;
    private RelativeLayout _btnMapType;
    private RelativeLayout _nextPage;
    private RelativeLayout _prePage;
    private TextView _tvTypeSpeed;

    private FrameLayout _layoutLoadding;
    private LinearLayout _layoutOption;
    private LinearLayout _layoutBottom;
    private FrameLayout _cameraImageViewLayout;

    /**
     * Query values read from the launching intent's extras and passed unchanged to
     * GetBriefInfoTask and GetHistoryTask.
     */
    private String _uin;
    private String _accessToken;
    private String _distanceInMonth;
    private String _distance;
    private String _month;
    private String _fromTime;
    private String _fromDate;
    private String _toDate;
    private String _toTime;

    private String _name;

    /**
     * Stop markers currently on the map; they are removed and the list replaced when the stop
     * checkbox is cleared.
     */
    private List<Marker> _stopMarkers = new ArrayList<Marker>();
    private Marker _startMarker;
    private Marker _endMarker;

    /**
     * Points of the page being shown; onTaskCompleted replaces the reference with the new page's
     * list.
     */
    private List<HistoryMessage> _message = new ArrayList<HistoryMessage>();
    private List<StopMessage> _stopMessage = new ArrayList<StopMessage>();

    /**
     * Playback position into _message, from 0 to _message.size(); the seek bar listener, the
     * playback thread and the page loader all write it.
     */
    private int index = 0;
    /**
     * Milliseconds the playback thread sleeps between steps; it cycles through 300, 600 and 900.
     */
    private int _speed = 300;
    private int _pageIndex = 0;

    /**
     * Cleared by the pause click, page changes and the thread itself; the playback loop stops at
     * its next check.
     */
    private boolean _runnig = false;
    private boolean _displayType = true;
    private boolean _displayStop = false;
    private boolean _layoutOptionDisplaying = true;
    /**
     * True while the user drags the seek bar, so updateMap does not move the thumb under their
     * finger.
     */
    private boolean _isSeekto = false;

    /**
     * Maps each stop marker to its info text and address; the info window adapter reads it when a
     * marker is tapped.
     */
    private Map<Marker,MarkerData> _stopMarkerMap = new HashMap<Marker,MarkerData>();
    private Activity _activity = null;

    private HistoryPage _history;
    private Handler _handler;
    private TrackProApplication _app;
    private ImageView _historyImageView;
    private TextView _imageTimeTextView;
    private ImageView _switchCameraImageView;
    /**
     * Zero-based camera channel shown in the image panel; cameraId values in messages are
     * one-based.
     */
    private int _currentChanel = 0;
    private String _currentImageName;
    /**
     * Latest image file name per channel; updateMap fills it and the switch-camera click reads it.
     */
    private String[] _currentImages = new String[2];
    /**
     * Rendered by onCreate as the opening page without a fetch; later pages replace _history but
     * leave this field as it is.
     */
    public static HistoryPage FirstHistoryPage = new HistoryPage();

    /**
     * Volatile so the playback loop's identity check sees the most recently started thread.
     */
    private volatile Thread _thread;
    private SimpleDateFormat _sdfDate;
    private SimpleDateFormat _sdfDateDefault;

    private Settings _settings;
    /**
     * Last point drawn by updateMap; the switch-camera click needs it to have camera items before
     * it loads anything.
     */
    HistoryMessage _lastMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);

        this._activity = this;
        Intent intent = getIntent();
        // The "page" extra is unboxed from Integer, so it must be present whenever any extras are
        // passed.
        if(intent.getExtras()!=null){
            this._uin = (String) intent.getExtras().get("uin");
            this._fromTime = (String) intent.getExtras().get("fromTime");
            this._fromDate = (String) intent.getExtras().get("fromDate");
            this._toDate = (String) intent.getExtras().get("toDate");
            this._toTime= (String) intent.getExtras().get("toTime");
            this._pageIndex = (Integer) intent.getExtras().get("page");
            this._name = (String) intent.getExtras().get("name");
        }

        this._app = (TrackProApplication) getApplication();
        this._settings = this._app.Settings;
        this._accessToken = this._app.AccessToken;

        this._tvName =   (TextView)findViewById(R.id.tv_name);
        this._btnPlay = (Button) findViewById(R.id.btn_play);
        this._btnUpOrDown = (Button) findViewById(R.id.btn_up_or_down);
        this._seekBar = (SeekBar) findViewById(R.id.seekBar);
        this._editSpeed = (RelativeLayout) findViewById(R.id.speed_bar);
        this._tvTypeSpeed = (TextView) findViewById(R.id.tv_type_speed);
        this._tvDisplayType = (CheckBox) findViewById(R.id.tv_display_type);
        this._tvSpeed = (TextView) findViewById(R.id.tv_speed);
        this._tvTime = (TextView) findViewById(R.id.tv_time);
        this._tvTotalDistance = (TextView)findViewById(R.id.tv_total_km);
        this._tvDistaceInMonth = (TextView)findViewById(R.id.tv_total_km_inmonth);
        this._nextPage  = (RelativeLayout)findViewById(R.id.btn_next_page);
        this._prePage  = (RelativeLayout)findViewById(R.id.btn_pre_page);
        this._tvShowPage = (TextView)findViewById(R.id.tv_show_page) ;
        this._tvDisplayStop = (CheckBox)findViewById(R.id.tv_display_stop);
        this._layoutLoadding = (FrameLayout)findViewById(R.id.layout_loadding);
        this._layoutOption = (LinearLayout)findViewById(R.id.layout_option);
        this._layoutBottom= (LinearLayout)findViewById(R.id.layout_bottom);
        this._btnMapType= (RelativeLayout)findViewById(R.id.btn_maptype);
        this._btnBackPage = (TextView)findViewById(R.id.btn_back_page);
        this._cameraImageViewLayout = (FrameLayout)findViewById(R.id.cameraImageViewLayout);

        // Server timestamps come in the first pattern, and convertTime reformats them into the
        // second for display.
        this._sdfDateDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        this._sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        _mMapView = (MapView) findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded to it; the overrides at the end of the
        // class forward the later events.
        _mMapView.onCreate(savedInstanceState);
        _mMapView.onResume();

        this._historyImageView = (ImageView)findViewById(R.id.historyImageView);
        this._imageTimeTextView = (TextView)findViewById(R.id.imageTimeTextView);
        this._switchCameraImageView = (ImageView)findViewById(R.id.imgViewSwitchCamera);
        this._cameraImageViewLayout.setVisibility(View.GONE);

        // The product for this device comes from the application's cached DataItems; without it,
        // everything below is skipped, including listeners and the first page.
        final Product product = (this._app.DataItems.get(this._uin)!= null) ? this._app.DataItems.get(this._uin).Product : null;

        if (product == null) return;

        // Only multi-channel products get the camera image panel and a per-channel name array;
        // otherwise the panel stays hidden as set just above.
        if (product.gp_channels > 0) {
            this._currentImages = new String[product.gp_channels];
            this._cameraImageViewLayout.setVisibility(View.VISIBLE);
        }

        ImageView loaddingImage = (ImageView)findViewById(R.id.loadding_image);
        // Spinner turns once per second around its own centre, with no end; onTaskCompleted hides
        // the overlay.
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);

        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        loaddingImage.startAnimation(anim);
        this._layoutLoadding.setVisibility(View.VISIBLE);

        // The first page is drawn directly from the static field, the same way a fetched page is
        // drawn.
        onTaskCompleted(FirstHistoryPage);

        this._tvDistaceInMonth.setText(getString("common_loading"));
        // Both distance labels show a loading text until the brief-info callback replaces it.
        this._tvTotalDistance.setText(getString("common_loading"));

        // Distance totals are fetched in the background for the whole requested range, independent
        // of the page being shown.
        new GetBriefInfoTask(this._app, this._settings.ServerAddress, this._uin, product.gp_belong, this._fromDate, this._fromTime, this._toDate, this._toTime, this._app.AccessToken ,  this).execute();

        this._seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                _isSeekto = false;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                _isSeekto = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // The seek bar's default range is 0 to 100, so progress is scaled to a message
                // index: with 250 messages, f is 2.5 and progress 40 gives index 100; progress 100
                // gives index 250, which updateMap handles with its size branch. fromUser is not
                // checked, so progress changes set from code also land here.
                float f = (float) _message.size()/100;
                index =  Math.round((f*progress));

                updateMap(index);
            }
        });

        this._btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Play starts a new worker thread; pause only clears the flag, and the running
                // loop exits after its current sleep.
                _runnig = !_runnig;

                if(_runnig){
                    doStart();
                    _btnPlay.setBackgroundResource(R.drawable.video_play);
                }else{
                    _btnPlay.setBackgroundResource(R.drawable.video_pause);
                }
            }
        });

        this._editSpeed .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cycles 300 to 600 to 900 and back: at 900 it resets to 0, then adds 300. Longer
                // sleeps play slower, so 300 is labelled fast and 900 slow.
                if(_speed == 900){
                    _speed = 0;
                }

                _speed = _speed +300;

                if(_speed == 300){
                    _tvTypeSpeed.setText(getString("history_detail_fast"));
                }else if(_speed == 600){
                    _tvTypeSpeed.setText(getString("history_detail_medium"));
                }else {
                    _tvTypeSpeed.setText(getString("history_detail_slow"));
                }
            }
        });

        this._tvDisplayType.setText(getString("history_detail_all_line"));
        // Checked draws the whole route; unchecked draws only the points up to the current index,
        // and updateMap then grows the line each step.
        this._tvDisplayType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isCheck) {

                List<LatLng> latLngs = new ArrayList<LatLng>();

                // Empties the line first, so the branch below can rebuild it from scratch.
                _polyline.setPoints(latLngs);

                _displayType = isCheck;

                if(!_displayType){

                    // At index 0 the prefix is empty, so the line disappears until playback moves.
                    List<HistoryMessage> historyMessage = _message.subList(0, index);
                    for(int i = 0 ; i < historyMessage.size() ; i++){
                        latLngs.add(new LatLng(historyMessage.get(i).lat, historyMessage.get(i).lng));
                    }
                    _polyline.setPoints(latLngs);
                }else {
                    for(int i = 0 ; i < _message.size() ; i++){
                        latLngs.add(new LatLng(_message.get(i).lat, _message.get(i).lng));
                    }

                    _polyline.setPoints(latLngs);
                }
            }
        });

        this._tvDisplayStop.setText(getString("history_detail_show_stop_poins"));
        // Checking adds one marker per stop item of the current page; clearing removes them and
        // resets both the list and the lookup map.
        this._tvDisplayStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isCheck) {

                if(isCheck){

                    for(int i = 0 ; i < _stopMessage.size() ; i++){

                        Marker stopMark = drawMarker(_googleMap,R.drawable.device_marker_stop, new LatLng(_stopMessage.get(i).lat, _stopMessage.get(i).lng), Math.round(getResources().getDimension(R.dimen.smallMarkerWidth)), Math.round(getResources().getDimension(R.dimen.smallMarkerHeight)));
                        // The text ends with an empty address field; the info window appends
                        // either the fetched address or a loading text.
                        String _markerText = getString("common_from_time") + ": " + convertTime(_stopMessage.get(i).startDate) + "\r\n" +
                                getString("common_to_time") + ": " + convertTime(_stopMessage.get(i).endDate) + "\r\n" +
                                getString("history_detail_stop_duration") + ": " + _stopMessage.get(i).stoppingDuration + "\r\n" +
                                getString("common_address") + ": " ;
                        // A title is set so the info window adapter, which skips markers without
                        // one, shows a window for this marker.
                        stopMark.setTitle(_markerText);
                        _stopMarkers.add(stopMark);
                        // Each new marker is its own key, so every stop item gets an entry.
                        if(!_stopMarkerMap.containsKey(stopMark)){
                            MarkerData markerData = new MarkerData();
                            markerData.Contents = _markerText;
                            markerData.Address ="";
                            markerData.Lat = _stopMessage.get(i).lat;
                            markerData.Lng = _stopMessage.get(i).lng;
                            _stopMarkerMap.put(stopMark, markerData);
                        }
                    }
                }else{

                    for(Marker m : _stopMarkers){
                        m.remove();
                    }

                    _stopMarkers = new ArrayList<Marker>();
                    _stopMarkerMap = new HashMap<Marker, MarkerData>();
                }

            }
        });

        this._nextPage.setOnClickListener(new  View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Requests the next page only if one exists: with pageCount 3 and _pageIndex 2, 3
                // < 3 is false and nothing happens. Playback is stopped and the overlay shown
                // until the page arrives.
                if(_pageIndex+1 < _history.pageCount){
                    _runnig= false;
                    _pageIndex = _pageIndex+1;
                    _layoutLoadding.setVisibility(View.VISIBLE);
                    GetHistoryTask history = new GetHistoryTask(_app, _settings.ServerAddress, _uin, _settings.Username, _fromDate, _fromTime, _toDate, _toTime,_accessToken, _pageIndex, HistoryDetailActivity.this);
                    history.execute();
                }
            }
        });

        this._btnUpOrDown.setOnClickListener(new  View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Toggles the option panel; the arrow drawable flips to match.
                _layoutOptionDisplaying = !_layoutOptionDisplaying;
                if(!_layoutOptionDisplaying){
                    _layoutOption.setVisibility(View.GONE);
                    _btnUpOrDown.setBackgroundResource(R.drawable.main_home_foot_arrow_up);
                }else{
                    _layoutOption.setVisibility(View.VISIBLE);

                    _btnUpOrDown.setBackgroundResource(R.drawable.main_home_foot_arrow_down);
                }
            }
        });

        this._prePage.setOnClickListener(new  View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Page 0 has no previous page, so the click does nothing there.
                if(_pageIndex-1 >=0){
                    _runnig= false;
                    _pageIndex = _pageIndex-1;
                    _layoutLoadding.setVisibility(View.VISIBLE);
                    GetHistoryTask history = new GetHistoryTask(_app, _settings.ServerAddress, _uin, _settings.Username, _fromDate, _fromTime, _toDate, _toTime, _accessToken, _pageIndex, HistoryDetailActivity.this);
                    history.execute();
                }
            }
        });

        this._btnMapType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles between normal and hybrid; any other map type goes back to normal.
                if(_googleMap.getMapType()==GoogleMap.MAP_TYPE_NORMAL){
                    _googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    _btnMapType.setBackgroundResource(R.drawable.main_home_map_pressed );
                }else{
                    _googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    _btnMapType.setBackgroundResource(R.drawable.main_home_map_normal );
                }
            }
        });

        this._btnBackPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Created on the main thread, so updateMap runs where views and the map can be touched;
        // arg1 carries the step's index.
        this._handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateMap(msg.arg1);
            }
        };

        this._switchCameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through channels 0 to gp_channels - 1: with two channels it goes 0, 1, 0.
                // It uses the product captured in onCreate.
                _currentChanel++;
                if(_currentChanel > product.gp_channels -1){
                    _currentChanel = 0;
                }
                // Nothing is loaded until updateMap has recorded a message that carries camera
                // items.
                if(_lastMessage == null || _lastMessage.cameraItems==null) return;
                if(_currentImages.length <= _currentChanel) return;
                // The slot holds the name updateMap last stored for this channel; it is null if no
                // message has carried that channel yet.
                _currentImageName = _currentImages[_currentChanel];
                String imageUrl = String.format(_currentImageName);
                Picasso.get().load(imageUrl).into(_historyImageView);
            }
        });
    }

    /**
     * Draws the route state at a position: the prefix of points, the tracking marker, the speed
     * and time labels, the seek bar, the map camera and, for camera products, the current image.
     * The point shown is index - 1, and index 0 also shows point 0.
     */
    public void updateMap(int index){

        List<HistoryMessage> historyMessage = new ArrayList<HistoryMessage>();
        // A page without messages has no point to show.
        if(_message.size() == 0) return;
        // Index 0 still keeps the first point, so the list is never empty and get(size - 1) below
        // has an element.
        if(index==0){
            historyMessage = _message.subList(0, 1);
        }else if(index == _message.size()){
            // At the end position the prefix drops the last point: with 5 messages, index 5 shows
            // points 0 to 3, the same as index 4.
            historyMessage = _message.subList(0,_message.size()-1);
        }else{
            historyMessage = _message.subList(0, index);
        }
        List<LatLng> latLngs = new ArrayList<LatLng>();
        for(int i = 0 ; i < historyMessage.size() ; i++) {
            latLngs.add(new LatLng(historyMessage.get(i).lat, historyMessage.get(i).lng));
        }


        // The newest point in the prefix drives the marker, the labels and the camera.
        _lastMessage = historyMessage.get(historyMessage.size() - 1);

        LatLng lastLatLng = latLngs.get(latLngs.size() - 1);


        // Only the partial-line mode follows playback; the full-route mode keeps the whole page
        // drawn.
        if(!_displayType){
            _polyline.setPoints(latLngs);
        }
        // Without a cached product, the marker and everything after it are left unchanged.
        Product product = (_app.DataItems.get(this._uin)!= null) ? _app.DataItems.get(this._uin).Product : null;

        if(product==null) return;
        drawTrackingMarker(_lastMessage, product);

        this._tvSpeed.setText(String.valueOf(_lastMessage.speed) + " km/h");
        this._tvTime.setText(convertTime(_lastMessage.gpsTime));
        // Inverse of the seek bar mapping: with 250 messages, index 100 gives 100 / 2.5 = 40. With
        // 40 messages, index 10 gives 10 / 0.4 = 25.
        float f = (float) _message.size()/100;
        int value =  Math.round((float)index/f);
        if(!_isSeekto){
            _seekBar.setProgress(value);
        }

        // The map pans only when the newest point leaves the visible region, keeping the current
        // zoom, with a 150 ms animation.
        LatLngBounds bounds = _googleMap.getProjection().getVisibleRegion().latLngBounds;

        if(!bounds.contains(lastLatLng)){
            float currentZoom = _googleMap.getCameraPosition().zoom;

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(lastLatLng)
                    .zoom(currentZoom)
                    .build();
            _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),150,null);
        }

        // Camera images are handled only for products with channels.
        if(product.gp_channels <= 0) return;

        String _tempCurrentImage = _currentImageName;
        Date date = new Date();
        if(_lastMessage.cameraItems == null) return;
        // Each cameraId is one-based and must parse to 1 through gp_channels: id "1" fills slot 0.
        for (CameraInfo cameraInfo: _lastMessage.cameraItems){
            int chanel = Integer.parseInt(cameraInfo.cameraId);
            this._currentImages[chanel -1] = cameraInfo.fileName;
        }
        // The channel picks a position in this message's cameraItems array, not a cameraId; with
        // fewer items than that, the previous image stays.
        if(_lastMessage.cameraItems.length <= _currentChanel) return;
        _tempCurrentImage = _lastMessage.cameraItems[_currentChanel].fileName;
        date = _lastMessage.cameraItems[_currentChanel].time;
        // The image and its time are reloaded only when the file name differs from the last one
        // loaded, not on every step.
        if(_tempCurrentImage != _currentImageName){
            String imageUrl = String.format(_tempCurrentImage);
            Picasso.get().load(imageUrl).into(_historyImageView);
            _currentImageName = _tempCurrentImage;
            // The image time is shown time first, then date.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss - dd/MM/yyyy");
            _imageTimeTextView.setText(sdf.format(date));
        }

    }

    /**
     * Starts a worker thread that steps index forward: it sleeps _speed ms, posts the index to the
     * main thread, then increments. Seek bar moves during playback change where it continues.
     */
    public void doStart(){

        this._thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Both conditions are rechecked each step, so a pause or a page change ends the
                // loop after the current sleep.
                while (index < _message.size() && _runnig) {

                    SystemClock.sleep(_speed);
                    // A pause and a new play while this thread slept started another thread; this one stops.
                    if (_thread != Thread.currentThread()) return;
                    Message msg = _handler.obtainMessage();
                    // arg1 holds a copy of the index, so the main thread draws this step even
                    // after the worker has moved on.
                    msg.arg1 = index;
                    _handler.sendMessage(msg);
                    index ++;
                }
                // Reaching the end resets index to 0 so the next play starts over; a pause leaves
                // index where it stopped, so play resumes there. The button change is posted
                // because views are only touched on the main thread.
                if(index == _message.size()){
                    index = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _btnPlay.setBackgroundResource(R.drawable.video_pause);
                        }
                    });
                }
                // Clears the flag so the next play click toggles back to running.
                _runnig = false;
                _thread.interrupt();
            }
        });

        this._thread.start();
    }

    /**
     * Scales the car drawable to smallMarkerSize wide by 1.8 times that tall, rotates it by ori
     * degrees, and sets it as the tracking marker's icon and position. With a size of 20 px the
     * icon is 20 by 36 before rotation.
     */
    public void drawTrackingMarker(float ori, LatLng latLng){
        int markerHeight = (int) Math.round(1.8* getResources().getDimension(R.dimen.smallMarkerSize));
        int markerWidth = Math.round(getResources().getDimension(R.dimen.smallMarkerSize));

        Matrix matrix = new Matrix();
        matrix.postRotate(ori);

        Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car_backgroud);
        markerBitmap = Bitmap.createScaledBitmap(markerBitmap, markerWidth, markerHeight, false);
        Bitmap bitmap = Bitmap.createBitmap(markerBitmap, 0, 0, markerBitmap.getWidth(),
                markerBitmap.getHeight(), matrix, true);
        _trackingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        _trackingMarker.setPosition(latLng);
    }

    /**
     * Picks an icon by the point's alarm flag and status, falling back to the car drawable if the
     * lookup throws. It scales the icon to MapUtils' default size, rotates it by getMatrix, and
     * moves the tracking marker to the point.
     */
    public void drawTrackingMarker(HistoryMessage historyMessage, Product product){
        int markerHeight = MapUtils.DefaultMarkerIconHeight;
        int markerWidth = MapUtils.DefaultMarkerIconWidth;

        Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car_backgroud);
        try{
            // getTrackerResourceId throws on a non-numeric cmd; the catch keeps the car bitmap
            // decoded above.
            int resourceId = getTrackerResourceId(historyMessage, product);
            markerBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        }catch (Exception ex){
                ex.printStackTrace();
        }
        markerBitmap = Bitmap.createScaledBitmap(markerBitmap, markerWidth, markerHeight, false);
        Bitmap bitmap = Bitmap.createBitmap(markerBitmap, 0, 0, markerBitmap.getWidth(),
                markerBitmap.getHeight(), getMatrix(historyMessage, product), true);
        _trackingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        _trackingMarker.setPosition(new LatLng(historyMessage.lat, historyMessage.lng));
    }

    /**
     * Scales the drawable to the given pixel size and adds it to the given map; the marker is
     * returned so callers can keep or remove it.
     */
    public Marker drawMarker(GoogleMap map,int icon, LatLng latLng,int width, int height){
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), icon);
        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, width, height, false);
        return map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)));
    }

    @Override
    public void onGetBriefTaskCompleted(Object result){
        try{
            // A null result or one of another type throws here, and both labels then show the
            // no-data text.
            BriefInfo briefInfo = (BriefInfo)result;
            this._distance = String.valueOf(briefInfo.totalDistance);
            this._distanceInMonth = String.valueOf(briefInfo.distanceInMonth);
            this._month = briefInfo.month;
            this._tvDistaceInMonth.setText(getString("history_detail_total_distance_month") +" " + this._month + ": " + this._distanceInMonth );
            this._tvTotalDistance.setText(getString("history_detail_total_distance") + " " + this._distance + " ");
        }catch (Exception ex){
            this._tvDistaceInMonth.setText(getString("common_no_data_found_alert") );
            this._tvTotalDistance.setText(getString("common_no_data_found_alert"));
        }
    }

    @Override
    public void onTaskCompleted(final Object result) {
        try {
            this._history = (HistoryPage)result;
            // A page whose data is null throws at the size call below; the catch only logs, and
            // the overlay stays visible because it is hidden after this point.
            this._message = _history.data;
            this._stopMessage = _history.stopReportItems;
            Log.v("_messageSIZE", "" + _message.size());
            this._seekBar.setProgress(0);
            this.index = 0;
            // Clearing the flag ends a running playback thread after its sleep; index 0 restarts
            // the new page from its first point.
            this._runnig = false;
            this._speed = 300;
            this._displayType = true;
            this._displayStop = false;
            this._tvName.setText(this._name);
            // setChecked runs the checkbox listeners when the state changes, so stop markers from
            // the previous page are removed.
            this._tvDisplayStop.setChecked(false);
            this._tvDisplayType.setChecked(true);
            this._tvShowPage.setText(getString("history_detail_page") +" " + String.valueOf(this._pageIndex+1)+"/"+_history.pageCount);

            this._mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    _googleMap = googleMap;
                    // clear() removes every marker and line from the earlier page, so a new
                    // tracking marker and polyline are made below and the fields are re-pointed at
                    // them.
                    _googleMap.clear();
                    _googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                        @Override
                        public View getInfoWindow(Marker marker) {
                            // Markers without a title, such as the start, end and tracking
                            // markers, get the map's default info window.
                            if (marker.getTitle() == null || marker.getTitle() == "") return null;
                            View v = getLayoutInflater().inflate(R.layout.custom_info_contents, null);

                            TextView contentText = (TextView) v.findViewById(R.id.content);
                            MarkerData markerData = _stopMarkerMap.get(marker);

                            // An empty address means it has not been fetched: the window shows a
                            // loading text and hands the view, the marker and its data to
                            // GetAddressTask.
                            if (markerData != null && markerData.Address.equals("")) {
                                contentText.setText(markerData.Contents + getString("common_loading"));
                                new GetAddressTask(_app, _activity, v, marker, markerData);
                            } else if (markerData != null && !markerData.Address.equals("")) {
                                contentText.setText(markerData.Contents + markerData.Address);
                            }

                            return v;
                        }

                        @Override
                        public View getInfoContents(Marker arg0) {
                            return null;
                        }
                    });

                    // Placed at 0,0 and anchored at its centre until the first updateMap moves it
                    // and sets its icon.
                    MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(0,0)).anchor(0.5f, 0.5f);
                    _trackingMarker = _googleMap.addMarker(markerOptions);
                    PolylineOptions options = new PolylineOptions();
                    // The full-route line is drawn before the empty check, so an empty page still
                    // gets an empty line.
                    _polyline = googleMap.addPolyline(options.color(Color.RED));

                    List<LatLng> latLngs = new ArrayList<LatLng>();
                    for(int i = 0 ; i < _message.size() ; i++){
                        latLngs.add(new LatLng(_message.get(i).lat, _message.get(i).lng));
                    }

                    _polyline.setPoints(latLngs);

                    // An empty page ends here, with no start or end marker and no camera move.
                    if(_message.size() == 0) return;

                    LatLng startLatLng = new LatLng(_message.get(0).lat,_message.get(0).lng);
                    LatLng endLatLng = new LatLng(_message.get(_message.size()-1).lat,_message.get(_message.size()-1).lng);
                    // Start and end markers are smallMarkerSize wide and 1.32 times that tall.
                    _startMarker = drawMarker(googleMap, R.drawable.track_marker_start, startLatLng, Math.round(getResources().getDimension(R.dimen.smallMarkerSize)), (int)Math.round(1.32* getResources().getDimension(R.dimen.smallMarkerSize)));
                    _endMarker = drawMarker(googleMap, R.drawable.track_marker_end, endLatLng, Math.round(getResources().getDimension(R.dimen.smallMarkerSize)), (int)Math.round(1.32 *getResources().getDimension(R.dimen.smallMarkerSize)));
                    // The view centres on the first point at zoom 14.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(startLatLng)
                            .zoom(14)
                            .build();
                    _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });

            // Runs right after the map request, before the map callback has necessarily drawn
            // anything.
            _layoutLoadding.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses a server timestamp in the default pattern and returns it in the display pattern; a
     * null or unparsable input gives an empty string.
     */
    public String convertTime(String strDate) {
        Date date = new Date();
        try {
            date = _sdfDateDefault.parse(strDate);
            return _sdfDate.format(date);
        }catch (Exception ex) {
            return "";
        }
    }

    /**
     * No signal wins over speed; otherwise a speed strictly above Constants.MinimumSpeed counts as
     * moving, and anything else counts as static.
     */
    private TrackerStatus getTrackerStatus(HistoryMessage historyMessage, Product product) throws Exception{
        if(historyMessage.signal<=0){
            return TrackerStatus.NOSIGNAL;
        }else if(historyMessage.speed > Constants.MinimumSpeed){
            return TrackerStatus.MOVING;
        }else{
            return TrackerStatus.STATIC;
        }
    }

    /**
     * Builds a drawable name from the product's gp_icon plus a suffix, so "car" with a moving
     * status looks up "car_2_moving". An alarm (cmd above 0) is chosen before any status, and a
     * non-numeric cmd throws to the caller.
     */
    private int getTrackerResourceId(HistoryMessage historyMessage, Product product) throws Exception{
        MapUtils mapUtils = new MapUtils(getBaseContext());
        if (Integer.parseInt(historyMessage.cmd)>0){
            return mapUtils.getResourceByName(String.format("%s_2_alarm", product.gp_icon));
        }

        TrackerStatus status = getTrackerStatus(historyMessage, product);
        switch (status){
            case STATIC:
                return mapUtils.getResourceByName(String.format("%s_2_static", product.gp_icon));
            case MOVING:
                return mapUtils.getResourceByName(String.format("%s_2_moving", product.gp_icon));
            case NOSIGNAL:
                return mapUtils.getResourceByName(String.format("%s_2_nosignal", product.gp_icon));
            default:
                return mapUtils.getResourceByName(String.format("%s_2_avatar", product.gp_icon));
        }
    }

    /**
     * Returns a rotation by the point's ori in degrees, or an unrotated matrix for a null product,
     * the three listed icons, or icon names starting with "norotate". ori must parse as a float.
     */
    private Matrix getMatrix(HistoryMessage historyMessage, Product product) {
        Matrix matrix = new Matrix();

        if (product == null) {
            return matrix;
        }

        if (product.gp_icon == "mayxuc" || product.gp_icon == "ship" || product.gp_icon == "device") {
            return matrix;
        }

        if (product.gp_icon.startsWith("norotate")) {
            return matrix;
        }

        matrix.postRotate(Float.parseFloat(historyMessage.ori));
        return matrix;
    }

    /**
     * Each lifecycle event is forwarded to the MapView after the activity's own handling.
     */
    @Override
    public void onResume() {
        super.onResume();
        this._mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this._mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this._mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this._mMapView.onLowMemory();
    }
}
