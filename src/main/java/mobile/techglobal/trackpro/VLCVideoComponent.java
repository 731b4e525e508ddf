/*
 * Shows one video channel in a SurfaceView through LibVLC, with stop, play, mute and full-screen
 * buttons found by tag in a separate control layout. play() either starts the stored URL at once
 * or, for models in Constants.JimiModels, first sends an RTMP command to the device on an IO
 * thread and starts the stream after a delay. playStream() builds a fresh LibVLC player for every
 * start through createPlayerWithUrl(). PlayerListener stamps lastEvent and sets isPlaying on
 * player events, and for those models a one-second watchdog reads both to show buffering and
 * restart a stalled stream. setPlayUrl() puts the surface into this layout, so it comes before any
 * play or resize.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import mobile.techglobal.trackpro.business.StreamaxPingTask;
import mobile.techglobal.trackpro.helpers.CommandInterfaceHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.ActionResult;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VLCVideoComponent extends FrameLayout implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, IVideoComponent
{
    private static String TAG = "VideoItem";

    private LibVLC libvlc;
    private MediaPlayer mMediaPlayer;
    private Context mContext;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    private IVLCVout vout;

    /**
     * Channel position: 0 asks the device for the "OUT" channel and any other value asks for "IN"
     * in play().
     */
    private int _index = 0;

    private IVideoEventListener _listener;
    private FrameLayout _controlLayout;
    /**
     * Holds this component only weakly, so the player's callback does not keep the view alive.
     */
    private MediaPlayer.EventListener mPlayerListener = new PlayerListener(this);
    private VideoContainerComponent mVideoContainerComponent;

    private boolean mIsActive = false;
    private String _url = "";
    private boolean isMuted = false;

    private Runnable _onPlaying = null;
    private Runnable _onBuffering = null;
    private Runnable _startPlaying = null;

    private int _displayWidth = 0;
    private int _displayHeight = 0;

    /**
     * Runs the stall watchdog, which the constructor schedules only for models in
     * Constants.JimiModels.
     */
    Timer _timer = new Timer();
    /**
     * Sends keep-alive pings for a stream; stop() cancels it, and a cancelled Timer cannot be
     * scheduled again, so playStreamax() makes a new one each time.
     */
    Timer _pingTimer = new Timer();

    /**
     * Time of the latest player event; the watchdog measures stalls from it.
     */
    public Date lastEvent = new java.util.Date();
    /**
     * Set only when LibVLC reports Playing and cleared only by stop(), unlike isPlaying(), which
     * asks the live player.
     */
    public boolean isPlaying = false;
    private Date _lastRetry = new java.util.Date();
    StreamaxPingTask _pingTask;
    /**
     * Lets the anonymous click listener pass this component, where this would mean the listener.
     */
    private VLCVideoComponent _self = this;

    public VLCVideoComponent(Context context, final IVideoEventListener listener, final FrameLayout controlLayout, Runnable onPlaying, Runnable onBuffering, int index)
    {
        super(context);
        mContext = context;
        mSurfaceView = new SurfaceView(context);
        mSurfaceHolder = mSurfaceView.getHolder();

        _index = index;
        _listener = listener;
        _controlLayout = controlLayout;
        _onPlaying = onPlaying;
        _onBuffering = onBuffering;

        // Keeps the part after the first hyphen, so a model such as "X-J1" becomes "J1", while a
        // model without a hyphen is used whole; play() repeats this rule.
        String model = ((TrackProApplication)mContext.getApplicationContext()).CurrentItem.Product.gp_model;
        String[] modelParts = model.split("-");
        if (modelParts.length > 1)
        {
            model = modelParts[1];
        }
        else
        {
            model = modelParts[0];
        }

        final View controlLayoutView = _controlLayout.findViewWithTag("control_layout");
        final View stopBtn = _controlLayout.findViewWithTag("stop_btn");
        final View playBtn = _controlLayout.findViewWithTag("play_btn");
        final View muteBtn = _controlLayout.findViewWithTag("mute_btn");
        final View fullScreenBtn = _controlLayout.findViewWithTag("full_screen_btn");

        // Controls stay hidden until playStream() shows them once a player is running.
        if (controlLayoutView != null) controlLayoutView.setVisibility(View.INVISIBLE);
        if (stopBtn != null)
        {
            stopBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Stops only a player that is running, then offers the play button again.
                    if (isPlaying()) stop();
                    if (playBtn != null) playBtn.setVisibility(View.VISIBLE);
                }
            });
        }

        if (playBtn != null)
        {
            playBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tears down any running player first, because play() builds a new one.
                    if (isPlaying()) stop();
                    playBtn.setVisibility(View.GONE);
                    if (_onBuffering != null) _onBuffering.run();
                    play(false);
                }
            });
        }

        if (muteBtn != null)
        {
            muteBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleMute();
                }
            });
        }

        if (fullScreenBtn != null)
        {
            fullScreenBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mVideoContainerComponent.setFullActiveVideo(_self);
                }
            });
        }

        // Other models get no watchdog, so a stalled stream on them is never retried.
        if (!Constants.JimiModels.contains(model)) return;
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // Recorded files ending in mp4 are not watched, only live streams while isPlaying
                // is set.
                if (mMediaPlayer != null && isPlaying && !_url.contains("mp4"))
                {
                    // Calculate the interval
                    Calendar lastEventCalendar = Calendar.getInstance();
                    lastEventCalendar.setTime(lastEvent);
                    long startTime = lastEventCalendar.getTimeInMillis();

                    Date now = new Date();
                    Calendar nowCalendar = Calendar.getInstance();
                    nowCalendar.setTime(now);
                    long endTime = nowCalendar.getTimeInMillis();
                    long delta = endTime - startTime;
                    Log.w("Delta", String.valueOf(delta));
                    // Example: an event 2500 ms ago gives delta 2500, above 2000, so buffering is
                    // shown; resetting lastEvent means the next report needs another full two
                    // seconds of silence.
                    if (mMediaPlayer != null && delta > 2000)
                    {
                        lastEvent = new Date();
                        if (_onBuffering != null)
                        {
                            new Handler(Looper.getMainLooper()).post(_onBuffering);
                        }
                        // Check if it has stopped for certain amount of time, if so, retry playing
                        Calendar lastRetryCalendar = Calendar.getInstance();
                        lastRetryCalendar.setTime(_lastRetry);
                        long startRetryTime = lastRetryCalendar.getTimeInMillis();
                        long deltaRetry = endTime - startRetryTime;
                        // Example: a last retry 12000 ms ago passes the 10000 ms limit, so one
                        // restart is posted and the next one waits at least ten more seconds.
                        if (deltaRetry > 10000) // 10 seconds
                        {
                            _lastRetry = new Date();
                            // The player and views belong to the main thread, so the retry runs
                            // there, unless the component was stopped in the meantime.
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (isPlaying) playStream();
                                }
                            });
                        }
                    }
                }
            }
        };
        // Starts now and repeats every 1000 ms until onDetachedFromWindow() cancels the timer.
        _timer.schedule(task, new Date(), 1000);
    }

    public void setVideoContainerComponent(VideoContainerComponent videoContainerComponent)
    {
        mVideoContainerComponent = videoContainerComponent;
    }

    public int getIndex()
    {
        return _index;
    }

    public void setDisplayWidth(int value)
    {
        _displayWidth = value;
    }

    public int getDisplayWidth()
    {
        return _displayWidth;
    }

    public void setDisplayHeight(int value)
    {
        _displayHeight = value;
    }

    public int getDisplayHeight()
    {
        return _displayHeight;
    }

    public float getDisplayRatio()
    {
        // Float division, so 1280 by 720 gives about 1.78; with a height of 0 the result is
        // infinite or NaN rather than an exception.
        return _displayWidth * 1.0f / _displayHeight;
    }

    public void pause()
    {
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }

    /**
     * Also called when starting fails, so the caller's playing hook runs in either case and can
     * drop its buffering state.
     */
    public void onPlaying()
    {
        if (_onPlaying != null) _onPlaying.run();
    }

    /**
     * Asks the server for a stream URL for one channel, then keeps that stream alive with pings
     * and plays it.
     */
    private void playStreamax(final String uin, final int channel)
    {
        try
        {
            Observable<ActionResult> observable = Observable.create(new ObservableOnSubscribe<ActionResult>()
            {
                @Override
                public void subscribe(ObservableEmitter<ActionResult> e) throws Exception
                {
                    // Request the stream for the channel
                    ActionResult result = CommandInterfaceHelper.GetStreamaxStream((TrackProApplication) mContext.getApplicationContext(), uin, channel + 1, 1);
                    e.onNext(result);
                    e.onComplete();
                }
            });
            DisposableObserver observer = new DisposableObserver<ActionResult>()
            {
                @Override
                public void onNext(ActionResult actionResult)
                {
                    if (actionResult.IsSuccess)
                    {
                        _url = actionResult.StreamUrl;
                        TrackProApplication app = (TrackProApplication) mContext.getApplicationContext();
                        // Takes the text after the last slash as the stream name, so a URL ending
                        // in "live/abc" gives "abc".
                        String streamName = _url.substring(_url.lastIndexOf('/') + 1);
                        // Keep the stream alive with periodic pings
                        _pingTask = new StreamaxPingTask(app, streamName);
                        _pingTimer = new Timer();
                        // First ping at once, then every 20000 ms until stop() cancels the timer.
                        _pingTimer.schedule(_pingTask, 0, 20000);
                        // onNext runs on the main thread, so this Handler posts there; the
                        // one-second delay gives the server time after the first ping.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                playStream();
                            }
                        }, 1000);
                    }
                    else
                    {
                        Toast.makeText(mContext.getApplicationContext(), actionResult.Message, Toast.LENGTH_LONG).show();
                        onPlaying();
                    }
                }

                @Override
                public void onError(Throwable e)
                {
                    Toast.makeText(mContext.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    onPlaying();
                }

                @Override
                public void onComplete()
                {

                }
            };

            // The request runs on an IO thread and the result comes back on the main thread, where
            // views and Toasts may be touched.
            observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer);
        }
        catch (Exception exception)
        {
            Toast.makeText(mContext.getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With allChannel set, the component at index 0 sends one "RTMP,ON,INOUT" command for both
     * channels and the one at index 1 only waits and plays, so both must be called.
     */
    public void play(boolean allChannel)
    {
        String model = ((TrackProApplication)mContext.getApplicationContext()).CurrentItem.Product.gp_model;
        String[] modelParts = model.split("-");
        if (modelParts.length > 1)
        {
            model = modelParts[1];
        }
        else
        {
            model = modelParts[0];
        }

        // Models outside the list and recorded mp4 files need no device command, so the stored URL
        // is played at once.
        if (!Constants.JimiModels.contains(model) || _url.endsWith("mp4"))
        {
            playStream();
            return;
        }
        String channel = "OUT";
        if (_index != 0) channel = "IN";
        final String command = "RTMP,ON," + (allChannel ? "INOUT" : channel);

        // Switches the URL to the second channel's path and plays after 4000 ms, relying on index
        // 0's INOUT command instead of sending its own.
        if (allChannel && _index == 1)
        {
            _url = _url.replace("/0/", "/1/");
            // new Handler() binds to the calling thread's Looper, so play() must be called from a
            // Looper thread such as the main one.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    playStream();
                }
            }, 4000);
            return;
        }
        // Every other case plays the first channel's path.
        _url = _url.replace("/1/", "/0/");
        // Indices above 1 send nothing when all channels are requested.
        if (allChannel && _index > 0) return;
        try
        {
            Observable<ActionResult> observable = Observable.create(new ObservableOnSubscribe<ActionResult>()
            {
                @Override
                public void subscribe(ObservableEmitter<ActionResult> e) throws Exception
                {
                    // Send RTMP command
                    ActionResult result = CommandInterfaceHelper.sendCommand((TrackProApplication) mContext.getApplicationContext(), command);
                    e.onNext(result);
                    e.onComplete();
                }
            });
            DisposableObserver observer = new DisposableObserver<ActionResult>()
            {
                @Override
                public void onNext(ActionResult actionResult)
                {
                    if (actionResult.IsSuccess)
                    {
                        Handler myHandler = new Handler();
                        // Example: if channel 0 played last and this is index 1, the device is
                        // switching channels and the wait is 10000 ms; a first play (-1) or a
                        // replay of the same channel waits 4000 ms.
                        int waitTime = 10000;
                        if (mVideoContainerComponent.lastPlayChannel == -1 || mVideoContainerComponent.lastPlayChannel == _index) waitTime = 4000;
                        myHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                playStream();
                            }
                        }, waitTime);
                        // Recorded as soon as the command succeeds, so a quick second play()
                        // already sees this channel as the last one.
                        mVideoContainerComponent.lastPlayChannel = _index;
                    }
                    else
                    {
                        Toast.makeText(mContext.getApplicationContext(), actionResult.Message, Toast.LENGTH_LONG).show();
                        onPlaying();
                    }
                }

                @Override
                public void onError(Throwable e)
                {
                    Toast.makeText(mContext.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    onPlaying();
                }

                @Override
                public void onComplete()
                {

                }
            };

            observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer);
        }
        catch (Exception exception)
        {
            Toast.makeText(mContext.getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * createPlayerWithUrl() starts playback itself; this call repeats it, and the title and
     * controls switch only if a player object exists.
     */
    private void playStream()
    {
        createPlayerWithUrl(_url);
        if (mMediaPlayer != null)
        {
            mMediaPlayer.play();
            FrameLayout titleLayout = (FrameLayout)_controlLayout.findViewWithTag("title_layout");
            if (titleLayout != null) titleLayout.setVisibility(View.INVISIBLE);
            LinearLayout controlLayout = (LinearLayout) _controlLayout.findViewWithTag("control_layout");
            if (controlLayout != null) controlLayout.setVisibility(View.VISIBLE);
        }
    }

    public void stop()
    {
        // Clearing the flag keeps the watchdog and any retry it already posted from restarting the
        // stream.
        isPlaying = false;
        // Restarts the retry clock, so the watchdog waits a full ten seconds before retrying after
        // the next start.
        _lastRetry = new java.util.Date();
        _pingTimer.cancel();
        _pingTimer.purge();
        releasePlayer();
        FrameLayout titleLayout = (FrameLayout)_controlLayout.findViewWithTag("title_layout");
        if (titleLayout != null) titleLayout.setVisibility(View.VISIBLE);
        LinearLayout controlLayout = (LinearLayout)_controlLayout.findViewWithTag("control_layout");
        if (controlLayout != null) controlLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs a player to exist, since the volume is set on mMediaPlayer without a null check; 0
     * silences it and 100 restores it.
     */
    public void toggleMute()
    {
        isMuted = !isMuted;
        if (isMuted)
        {
            mMediaPlayer.setVolume(0);
        }
        else
        {
            mMediaPlayer.setVolume(100);
        }
    }

    /**
     * Ignores its argument and only reports this component's index.
     */
    public int setActive(boolean isActive)
    {
        return _index;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void setPlayUrl(String url)
    {
        // Leaves the surface as the only child, which also gives it the FrameLayout.LayoutParams
        // that resize() casts to.
        this.removeAllViews();
        this.addView(mSurfaceView);
        _url = url;
    }

    /**
     * Each call builds a new LibVLC instance and player, so every start, including a watchdog
     * retry, begins from scratch.
     */
    private void createPlayerWithUrl(String url)
    {
        // releasePlayer() stops the old player and frees LibVLC; the next line also releases the
        // old player object itself.
        releasePlayer();
        if (mMediaPlayer != null) mMediaPlayer.release();
        ArrayList<String> options = new ArrayList<String>();

        try
        {
            Log.d(TAG, "Trying to play video: " + url);

            // Create LibVLC
            options.add("--vout=android-display");
            options.add("--aout=opensles");
            options.add("--audio-time-stretch"); // time stretching
            libvlc = new LibVLC(mContext, options);
            mSurfaceHolder.setKeepScreenOn(true);

            // Create media player
            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(mPlayerListener);

            // Set up video output
            vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mSurfaceView);
            // Registers this component for surface callbacks, and attachViews(this) makes it the
            // listener for onNewVideoLayout().
            vout.addCallback(this);
            vout.attachViews(this);

            Media m = new Media(libvlc, Uri.parse(url));
            mMediaPlayer.setMedia(m);
            // The local Media reference is released once it has been handed to the player.
            m.release();
            mMediaPlayer.play();
        }
        catch (Exception e)
        {
            // A failure is only logged, so the caller sees no exception and the player field may
            // still point at the old, released player.
            Log.e(TAG, "Error creating video player: ");
            e.printStackTrace();
        }
    }

    public void releasePlayer()
    {
        // libvlc is set to null after release, so a second call does nothing.
        if (libvlc == null) return;
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            libvlc.release();
            libvlc = null;
        }
    }

    /**
     * A component taken off the screen stops its stall watchdog, whose timer thread would
     * otherwise run and keep it reachable for good.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        _timer.cancel();
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen)
    {
        // A zero width or height from LibVLC is skipped, so a layout with no picture size never
        // reaches the division in setSize().
        if (width * height == 0) return;
        setSize(width, height, false);
    }

    public void setSize(int width, int height, boolean isFullScreen)
    {
        // Rejects an empty size, a 1 by 1 size and any size whose product is negative.
        if (width * height <= 1) return;
        if(mSurfaceHolder == null) return;
        if(mSurfaceView == null) return;

        int w = this.getMeasuredWidth();
        int h = this.getMeasuredHeight();
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        }

        // video size
        float ratio = width / (float) height;
        // Without full screen the surface height becomes half the container height; this view's
        // own height is then set from the video ratio below.
        resize(width, height, isFullScreen);
        // Example: a 1280 by 720 video in a view measured 1080 wide gives a ratio of about 1.78
        // and a height of 607.
        getLayoutParams().height = (int)(getMeasuredWidth() / ratio);
        if (_listener != null)
        {
            // Reports the width and height now in the layout params so the listener can arrange
            // the other views.
            _listener.onSizeChanged(_index, getLayoutParams().width, getLayoutParams().height);
        }
    }

    public void resize(int width, int height)
    {
        // Fixes the surface buffer to the given size, and the layout params center it in this
        // frame.
        mSurfaceHolder.setFixedSize(width, height);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.mSurfaceView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        this.mSurfaceView.setLayoutParams(lp);
        // Sets this view to the same height as the surface.
        getLayoutParams().height = height;
        this.mSurfaceView.invalidate();
    }

    public void resize(int width, int height, boolean isFullScreen)
    {
        if (isFullScreen) {
            resize(width, height);
        }
        else
        {
            // Example: a container 1600 high gives the surface a height of 800; this branch needs
            // a listener to be set.
            resize(width, _listener.getContainerHeight() / 2);
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout)
    {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout)
    {

    }

    /**
     * Static, so it holds no hidden reference to the component; only the weak reference leads back
     * to it.
     */
    private static class PlayerListener implements MediaPlayer.EventListener
    {
        private WeakReference<VLCVideoComponent> mOwner;

        public PlayerListener(VLCVideoComponent owner)
        {
            mOwner = new WeakReference<VLCVideoComponent>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event)
        {
            VLCVideoComponent player = mOwner.get();
            // Every event, of any type, counts as activity for the watchdog.
            player.lastEvent = new java.util.Date();
            Log.d("Media", String.valueOf(player.lastEvent));
            switch(event.type)
            {
                case MediaPlayer.Event.EndReached:
                    // A finished stream frees the player and LibVLC, but isPlaying stays set.
                    player.releasePlayer();
                    break;
                case MediaPlayer.Event.Playing:
                    player.onPlaying();
                    // Setting the flag here is what arms the watchdog for this stream.
                    player.isPlaying = true;
                    break;
                case MediaPlayer.Event.Paused:
                    break;
                case MediaPlayer.Event.Stopped:
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.d("Media", "error");
                    break;
                default:
                    break;
            }
        }
    }
}
