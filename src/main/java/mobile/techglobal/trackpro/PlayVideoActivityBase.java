/*
 * Base for screens that play a stream URL. A subclass assigns mVideoView and mLoadingView, then
 * calls setupVideo, which adds a player view, shows the loading overlay and starts the player with
 * this activity as its delegate. Player events are handed to the main thread before they touch
 * views, and event 1102 hides the overlay. onDestroy stops and releases the player if one was
 * created.
 */
package mobile.techglobal.trackpro;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.nodemedia.NodePlayer;
import cn.nodemedia.NodePlayerDelegate;
import cn.nodemedia.NodePlayerView;

/**
 * Plays one video URL full screen with NodePlayer; the loading view shows until the player
 * reports that it plays (event 1102, as in VideoComponent).
 */
public abstract class PlayVideoActivityBase extends AppCompatActivity implements NodePlayerDelegate {

    protected TrackProApplication _app;
    protected String _videoUrl;
    protected FrameLayout mLiveVideoLayout;
    protected FrameLayout mVideoView;
    protected FrameLayout mLoadingView;
    protected NodePlayer mPlayer;

    /**
     * mVideoView and mLoadingView must be assigned before this call. onComplete runs right after
     * start returns, on the calling thread.
     */
    protected void setupVideo(String url, Runnable onComplete) {
        NodePlayerView playerView = new NodePlayerView(this);
        mVideoView.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mLoadingView.setVisibility(View.VISIBLE);

        mPlayer = new NodePlayer(this);
        mPlayer.setNodePlayerDelegate(this);
        mPlayer.setPlayerView(playerView);
        mPlayer.setInputUrl(url);
        mPlayer.start();
        onComplete.run();
    }

    @Override
    public void onEventCallback(NodePlayer player, final int event, String msg) {
        // View changes must happen on the main thread, so the event is posted there instead of
        // being applied inside the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (event == 1102)
                    mLoadingView.setVisibility(View.GONE);
            }
        });
    }

    protected void toggleFullscreen(boolean fullscreen) {
        if (fullscreen)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        // mPlayer is null when setupVideo never ran.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
        super.onDestroy();
    }
}
