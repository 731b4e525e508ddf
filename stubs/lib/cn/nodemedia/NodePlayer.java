// Stand-in for NodeMediaClient's NodePlayer (not served by the registries here): decodes nothing. It keeps
// the input URL and settings, and reports to its delegate on the main looper with NodeMedia's event codes:
// 1000 connecting, then 1001 connected, 1101 buffering and 1102 buffer full (playing), or 1002 connect
// failed for an empty URL; 1004 when stopped.
package cn.nodemedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class NodePlayer {
    private static final int EVENT_CONNECTING = 1000;
    private static final int EVENT_CONNECTED = 1001;
    private static final int EVENT_CONNECT_FAILED = 1002;
    private static final int EVENT_STOPPED = 1004;
    private static final int EVENT_BUFFERING = 1101;
    private static final int EVENT_BUFFER_FULL = 1102;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private NodePlayerDelegate mDelegate;
    private NodePlayerView mPlayerView;
    private String mInputUrl;
    private String mSwfUrl;
    private String mRtspTransport;
    private int mBufferTime;
    private int mMaxBufferTime;
    private boolean mHWEnable;
    private float mVolume = 1f;
    private boolean mPlaying;
    private boolean mReleased;

    public NodePlayer(Context context) {
        mContext = context;
    }

    public void setNodePlayerDelegate(NodePlayerDelegate delegate) {
        mDelegate = delegate;
    }

    public void setPlayerView(NodePlayerView view) {
        mPlayerView = view;
    }

    public void setInputUrl(String url) {
        mInputUrl = url;
    }

    public void setSwfUrl(String url) {
        mSwfUrl = url;
    }

    public void setRtspTransport(String transport) {
        mRtspTransport = transport;
    }

    /**
     * Buffer times, SWF URL, RTSP transport, hardware decoding and volume are only stored. Nothing
     * here reads them, so they change no event, unlike the real player, where they shape playback.
     */
    public void setBufferTime(int ms) {
        mBufferTime = ms;
    }

    public void setMaxBufferTime(int ms) {
        mMaxBufferTime = ms;
    }

    public void setHWEnable(boolean enable) {
        mHWEnable = enable;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    /** @return 0 when started, -1 when released or already playing. */
    public int start() {
        if (mReleased || mPlaying) {
            return -1;
        }
        report(EVENT_CONNECTING, "Connecting");
        if (TextUtils.isEmpty(mInputUrl)) {
            report(EVENT_CONNECT_FAILED, "Connection failed");
            return 0;
        }
        // Any non-empty URL counts as reachable: the URL is never opened, and connected, buffering
        // and buffer full are posted at once. The real player reports these only after it actually
        // reaches the stream.
        mPlaying = true;
        report(EVENT_CONNECTED, "Connected");
        report(EVENT_BUFFERING, "Buffering");
        report(EVENT_BUFFER_FULL, "Buffer full");
        return 0;
    }

    public int stop() {
        if (!mPlaying) {
            return -1;
        }
        mPlaying = false;
        report(EVENT_STOPPED, "Stopped");
        return 0;
    }

    public void release() {
        mPlaying = false;
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    private void report(final int event, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDelegate != null && !mReleased) {
                    mDelegate.onEventCallback(NodePlayer.this, event, msg);
                }
            }
        });
    }
}
