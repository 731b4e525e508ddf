/*
 * Plays the video whose URL arrives in the "videoUrl" extra, in landscape and full screen, using
 * the setup inherited from PlayVideoActivityBase. onCreate binds three frame layouts to inherited
 * fields, then calls setupVideo with an empty callback. For rtmp URLs it also starts a Timer
 * running PingTask. onDestroy cancels that timer, so the pings stop with the screen.
 */
package mobile.techglobal.trackpro;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.Timer;

import mobile.techglobal.trackpro.business.PingTask;

public class PlayVideoActivity extends PlayVideoActivityBase {

	private Timer _timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);

		_app = (TrackProApplication)getApplication();
		
		mLiveVideoLayout = (FrameLayout) findViewById(R.id.playVideoViewLayout);
		mVideoView = (FrameLayout) findViewById(R.id.playVideoView);
		mLoadingView = (FrameLayout) findViewById(R.id.playVideoLoadingView);

		_videoUrl = getIntent().getStringExtra("videoUrl");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		toggleFullscreen(true);
		setupVideo(_videoUrl, new Runnable() {
			@Override
			public void run() {
			}
		});
		
		// For rtmp streams, ping every minute while playing
		if(_videoUrl.startsWith("rtmp")) {
			PingTask pingTask = new PingTask(_app);
			_timer = new Timer();
			// A delay of 0 runs the first ping right away, and the 60000 ms period repeats it on
			// the Timer's own background thread.
			_timer.schedule(pingTask, 0, 60000);
		}
	}

	@Override
	protected void onDestroy() {
		// _timer is only created for rtmp URLs, so it is null otherwise and must be checked.
		if (_timer != null)
			_timer.cancel();
		super.onDestroy();
	}
}
