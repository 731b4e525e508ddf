// Stand-in for LibVLC's Media (native libraries a JVM can't load): the location to play.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final LibVLC mLibVLC;
    private final Uri mUri;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /** Nothing native to free here. */
    public void release() {
    }
}
