/*
 * Contract for a video item that takes a URL and container, plays, stops, toggles mute, and
 * reports state and an index.
 */
package mobile.techglobal.trackpro;

public interface IVideoComponent {

    void setPlayUrl(String url);

    void play(boolean isAutoPlay);

    void stop();

    void toggleMute();

    boolean isPlaying();

    void setVideoContainerComponent(VideoContainerComponent videoContainerComponent);

    int getIndex();
}
