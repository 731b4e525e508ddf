// Stand-in for LibVLC's video output (native libraries a JVM can't load): keeps the view and listeners set
// and tells the callbacks when the views are attached or detached.
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

class VideoOutput implements IVLCVout {
    private final List<Callback> mCallbacks = new ArrayList<>();
    private SurfaceView mVideoView;
    private OnNewVideoLayoutListener mLayoutListener;
    private boolean mAttached;

    @Override
    public void setVideoView(SurfaceView videoSurfaceView) {
        mVideoView = videoSurfaceView;
    }

    @Override
    public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
        if (mAttached || mVideoView == null) {
            throw new IllegalStateException("already attached or no video view set");
        }
        // The layout listener is only stored: nothing is decoded, so no video size ever reaches
        // it, whereas the real output calls it once the video's size is known.
        mLayoutListener = onNewVideoLayoutListener;
        mAttached = true;
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onSurfacesCreated(this);
        }
    }

    @Override
    public void detachViews() {
        if (!mAttached) {
            return;
        }
        mAttached = false;
        mLayoutListener = null;
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onSurfacesDestroyed(this);
        }
    }

    @Override
    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }
}
