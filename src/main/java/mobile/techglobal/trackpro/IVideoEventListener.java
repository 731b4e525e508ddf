package mobile.techglobal.trackpro;

public interface IVideoEventListener {
    void onSizeChanged(int width, int height);

    /**
     * Overload that passes a screenMode value along with the new size.
     */
    void onSizeChanged(int width, int height, int screenMode);

    int getContainerHeight();
}
