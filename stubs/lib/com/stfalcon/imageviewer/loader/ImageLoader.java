// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer, not served by the registries here): the app's
// code that puts an image into an ImageView.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
