// Stand-in for LibVLC (org.videolan.android:libvlc-all): the real one loads native Android libraries that a
// JVM can't. Keeps the options it is given; MediaPlayer reports playback state without decoding anything.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final Context mContext;
    private final List<String> mOptions;

    public LibVLC(Context context, List<String> options) {
        mContext = context;
        mOptions = options != null ? new ArrayList<>(options) : new ArrayList<String>();
    }

    /** Nothing native to free here. */
    public void release() {
    }
}
