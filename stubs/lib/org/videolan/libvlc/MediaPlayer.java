// Stand-in for LibVLC's MediaPlayer (native libraries a JVM can't load): decodes nothing. It keeps the Media,
// volume and state, and posts the events a real player sends on the main looper: Opening, then Playing and a
// TimeChanged every 500 ms while playing, or EncounteredError for a media without a location; Paused, Stopped.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class MediaPlayer {
    private static final long TICK_MS = 500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput mVout = new VideoOutput();
    private final LibVLC mLibVLC;
    private Media mMedia;
    private EventListener mListener;
    private boolean mPlaying;
    private int mVolume = 100;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mPlaying) {
                post(Event.TimeChanged);
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        mLibVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public void play() {
        if (mPlaying) {
            return;
        }
        post(Event.Opening);
        Uri uri = mMedia != null ? mMedia.getUri() : null;
        if (uri == null || uri.getScheme() == null) {
            post(Event.EncounteredError);
            return;
        }
        mPlaying = true;
        post(Event.Playing);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    public void pause() {
        if (mPlaying) {
            halt();
            post(Event.Paused);
        }
    }

    public void stop() {
        if (mPlaying) {
            halt();
        }
        post(Event.Stopped);
    }

    /** Nothing native to free here. */
    public void release() {
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** @return 0, as the real player does when the volume (0..200) is accepted, else -1. */
    public int setVolume(int volume) {
        if (volume < 0 || volume > 200) {
            return -1;
        }
        mVolume = volume;
        return 0;
    }

    public int getVolume() {
        return mVolume;
    }

    private void halt() {
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
    }

    private void post(final int type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onEvent(new Event(type));
                }
            }
        });
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }
}
