/*
 * Turns a NodePlayer stream view into one tile of a video grid. It wires the stop, play, mute and
 * full-screen buttons found by tag in a host FrameLayout, and builds a fresh player for every
 * stream it starts. play() reads the model of the application's current product to choose between
 * starting the stream at once and first sending an "RTMP,ON,..." command on an io thread, then
 * starting it on the main thread. Player events come back through onEventCallback and a Handler,
 * which run the onPlaying or onBuffering callbacks.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.nodemedia.NodePlayer;
import cn.nodemedia.NodePlayerDelegate;
import cn.nodemedia.NodePlayerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;

import mobile.techglobal.trackpro.business.StreamaxPingTask;
import mobile.techglobal.trackpro.helpers.CommandInterfaceHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.ActionResult;

public class VideoComponent extends NodePlayerView implements NodePlayerDelegate, IVideoComponent {
    private static String TAG = "VideoItem";
private Context mContext;
    private NodePlayer nodePlayer;
    private FrameLayout _controlLayout;
    private int _index = 0;
    private boolean mIsActive = false;
    private String _url = "";
    private boolean isMuted = false;
    private Runnable _onPlaying = null;
    private Runnable _onBuffering = null;
    private Runnable _startPlaying = null;
    private VideoContainerComponent _videoContainerComponent;

    StreamaxPingTask _pingTask;
    Timer _pingTimer = new Timer();

    // Player event codes: 1101 = buffering, 1102 = playing
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This runs on the looper of the thread that built this view, so the callbacks can
            // touch views. Any event code other than 1101 or 1102 is ignored.
            switch (msg.what) {
                case 1102:
                    if (_onPlaying != null) {
                        _onPlaying.run();
                    }
                    break;
                case 1101:
                    if (_onBuffering != null) {
                        _onBuffering.run();
                    }
            }
        }
    };

    /**
     * With this constructor _startPlaying stays null, so the play button calls play(false) itself.
     */
    public VideoComponent(Context context, FrameLayout layout, Runnable onPlaying, Runnable onBuffering, int index) {
        super(context);
        mContext = context;
        _index = index;

        _controlLayout = layout;
        _onPlaying = onPlaying;
        _onBuffering = onBuffering;

        setupEvents();
    }

    /**
     * With this constructor _index stays 0, so play() treats the view as the first channel.
     */
    public VideoComponent(Context context, FrameLayout layout, Runnable onPlaying, Runnable onBuffering, Runnable startPlaying) {
        super(context);
        mContext = context;

        _controlLayout = layout;
        _onPlaying = onPlaying;
        _onBuffering = onBuffering;
        _startPlaying = startPlaying;

        setupEvents();
    }

    /**
     * Lets the anonymous click listeners hand this view to the container.
     */
    private VideoComponent _self = this;

    public void setVideoContainerComponent(VideoContainerComponent videoContainerComponent) {
        _videoContainerComponent = videoContainerComponent;
    }

    public int getIndex() {
        return _index;
    }

    /**
     * Does nothing without a layout. Otherwise the layout must hold views tagged control_layout,
     * stop_btn, play_btn, mute_btn and full_screen_btn, because each one is dereferenced without a
     * check.
     */
    private void setupEvents() {
        if (_controlLayout == null) {
            return;
        }
        TrackProApplication _tpApp = ((TrackProApplication) mContext.getApplicationContext());

        View _controlView = _controlLayout.findViewWithTag("control_layout");
        View _stopBtn = _controlLayout.findViewWithTag("stop_btn");
        View _playBtn = _controlLayout.findViewWithTag("play_btn");
        View _muteBtn = _controlLayout.findViewWithTag("mute_btn");
        View _fullScreenBtn = _controlLayout.findViewWithTag("full_screen_btn");

        // The controls stay hidden until playStream makes them visible.
        _controlView.setVisibility(View.INVISIBLE);

        _stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying()) {
                    stop();
                }
            }
        });

        // findViewWithTag also matches the view it is called on, so this is _playBtn itself when
        // that view carries the tag.
        View _view = _playBtn.findViewWithTag("play_btn");
        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying()) {
                    stop();
                }

                // The play button is hidden here and shown again by stop().
                _controlLayout.findViewWithTag("play_btn").setVisibility(View.GONE);
                if (_startPlaying != null) {
                    _startPlaying.run();
                } else {
                    play(false);
                }
            }
        });

        _muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMute();
            }
        });

        _fullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_videoContainerComponent != null) {
                    _videoContainerComponent.setFullActiveVideo(_self);
                }
            }
        });
    }

    public void onPlaying() {
        if (_onPlaying != null) {
            _onPlaying.run();
        }
    }

    /**
     * Skips the model and command logic in play() and starts the given URL straight away.
     */
    public void playUrl(String url) {
        _url = url;

        if (_onBuffering != null) {
            _onBuffering.run();
        }

        playStream();
    }

    /**
     * The buffering callback runs first, so the host shows a loading state until the player
     * reports event 1102 or onPlaying() is called.
     */
    public void play(boolean isMute) {
        if (_onBuffering != null) {
            _onBuffering.run();
        }

        if (isMute) {
            toggleMute();
        }

        String modelName = ((TrackProApplication) mContext.getApplicationContext()).CurrentItem.Product.gp_model;
        // Only the part after the first hyphen is kept, so "AB-X1" gives "X1", while a name with
        // no hyphen is used whole.
        String[] modelArr = modelName.split("-");

        if (modelArr.length > 1)
            modelName = modelArr[1];
        else
            modelName = modelArr[0];

        // Only Jimi or Streamax models whose URL ends in neither mp4 nor m3u8 get past this test.
        // Every other case, including recorded files, plays directly.
        if ((Constants.JimiModels.contains(modelName) || Constants.StreamaxModels.contains(modelName)) && !_url.endsWith("mp4") && !_url.endsWith("m3u8")) {
        }
        else {
            playStream();
            return;
        }

        // Streamax live streams also play directly, so only Jimi live streams go on to the command
        // below.
        if (Constants.StreamaxModels.contains(modelName)) {
            playStream();
            return;
        }

        // Index 0 sends "RTMP,ON,OUT", any other index sends "RTMP,ON,IN", and a muted call sends
        // "RTMP,ON,INOUT".
        String channel = _index == 0 ? "OUT" : "IN";
        final String command = "RTMP,ON," + (isMute ? "INOUT" : channel);

        // A muted second view sends no command of its own. It switches its URL from path segment
        // /0/ to /1/ and starts playing after 100 ms.
        if (isMute && _index == 1) {
            _url = _url.replace("/0/", "/1/");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playStream();
                }
            }, 100);

            return;
        }

        // Every other case uses the /0/ path segment.
        _url = _url.replace("/1/", "/0/");

        // Index 1 has already returned above, so this stops muted views with index 2 or higher
        // without playing anything.
        if (isMute && _index > 0) {
            return;
        }

        try {
            // sendCommand runs on an io thread, because subscribeOn below picks Schedulers.io(),
            // and its result is delivered on the main thread.
            Observable<ActionResult> observable = Observable.create(new ObservableOnSubscribe<ActionResult>() {
                @Override
                public void subscribe(ObservableEmitter<ActionResult> emitter) throws Exception {
                    ActionResult result = CommandInterfaceHelper.sendCommand(((TrackProApplication) mContext.getApplicationContext()), command);
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            });
            DisposableObserver<ActionResult> observer = new DisposableObserver<ActionResult>() {
                @Override
                public void onNext(ActionResult result) {
                    // A refused command is reported, the buffering state is cleared through
                    // onPlaying(), and the stream is still started.
                    if (!result.IsSuccess) {
                        Toast.makeText((mContext.getApplicationContext()), result.Message, Toast.LENGTH_LONG).show();
                        onPlaying();
                        playStream();
                        return;
                    } else {
                        // After a successful command the stream starts 500 ms later, and the
                        // container records which channel was last played.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playStream();
                            }
                        }, 500);

                        if (_videoContainerComponent != null) {
                            _videoContainerComponent.lastPlayChannel = _index;
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A command that could not be sent is handled like a refused one.
                    Toast.makeText((mContext.getApplicationContext()), e.getMessage(), Toast.LENGTH_LONG).show();
                    onPlaying();
                    playStream();
                }

                @Override
                public void onComplete() {
                }
            };

            observable.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer);
        } catch (Exception ex) {
            // This only catches errors raised while the chain is built. Failures inside
            // sendCommand reach onError instead.
            Toast.makeText((mContext.getApplicationContext()), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new player for _url. When one exists, it starts playback, hides the title and shows
     * the controls, each only if that view is found.
     */
    private void playStream() {
        createPlayerWithUrl(_url);

        if (nodePlayer != null) {
            nodePlayer.start();
            if (_controlLayout != null) {
                FrameLayout titleLayout = (FrameLayout) _controlLayout.findViewWithTag("title_layout");
                if (titleLayout != null) {
                    titleLayout.setVisibility(View.INVISIBLE);
                }

                LinearLayout controlLayout = (LinearLayout) _controlLayout.findViewWithTag("control_layout");
                if (controlLayout != null) {
                    controlLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Unlike playStream, this needs a non-null _controlLayout and a play_btn view inside it.
     */
    public void stop() {
        releasePlayer();

        FrameLayout titleLayout = (FrameLayout) _controlLayout.findViewWithTag("title_layout");
        if (titleLayout != null) {
            titleLayout.setVisibility(View.VISIBLE);
        }

        LinearLayout controlLayout = (LinearLayout) _controlLayout.findViewWithTag("control_layout");
        if (controlLayout != null) {
            controlLayout.setVisibility(View.INVISIBLE);
        }

        View _playBtn = _controlLayout.findViewWithTag("play_btn");
        _playBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The flag flips only while a player exists, so a call made before the first playStream
     * changes nothing.
     */
    public void toggleMute() {
        if (nodePlayer != null) {
            isMuted = !isMuted;
            if (isMuted) {
                nodePlayer.setVolume(0.f);
            } else {
                nodePlayer.setVolume(100.f);
            }
        }
    }

    public boolean isPlaying() {
        return nodePlayer != null && nodePlayer.isPlaying();
    }

    public void setPlayUrl(String url) {
        _url = url;
    }

    /**
     * Any previous player is released first, so only one player is ever bound to this view at a
     * time.
     */
    private void createPlayerWithUrl(String url) {
        releasePlayer();

        setRenderType(RenderType.SURFACEVIEW);
        setUIViewContentMode(UIViewContentMode.ScaleAspectFit);

        nodePlayer = new NodePlayer(mContext);
        nodePlayer.setNodePlayerDelegate(this);
        nodePlayer.setPlayerView(this);

        // For flv URLs the same URL is also passed as the swf URL, and the transport is set to
        // http.
        if (url.endsWith("flv")) {
            nodePlayer.setSwfUrl(url);
            nodePlayer.setInputUrl(url);
            nodePlayer.setRtspTransport("http");
        } else {
            nodePlayer.setInputUrl(url);
        }

        nodePlayer.setBufferTime(300);
        nodePlayer.setMaxBufferTime(10000);
        nodePlayer.setHWEnable(true);
    }

    /**
     * The field is cleared, so isPlaying and toggleMute leave the released player alone.
     */
    public void releasePlayer() {
        // The player is stopped before it is released, and the field is cleared afterwards.
        if (nodePlayer != null) {
            nodePlayer.stop();
            nodePlayer.release();
            nodePlayer = null;
        }
    }

    /**
     * The event code becomes msg.what, so the Handler above sees 1101 and 1102 on its own thread.
     */
    @Override
    public void onEventCallback(NodePlayer nodePlayer, int event, String msg) {
        handler.sendEmptyMessage(event);
    }
}
