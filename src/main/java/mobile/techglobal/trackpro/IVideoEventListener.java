package mobile.techglobal.trackpro;

public interface IVideoEventListener {
    void onSizeChanged(int width, int height);

    /**
     * Overload that passes the index of the resized video along with its new size.
     */
    void onSizeChanged(int index, int width, int height);

    int getContainerHeight();
}
