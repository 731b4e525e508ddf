/*
 * A channel id with its main and sub stream URLs.
 */
package mobile.techglobal.trackpro.models;

public class VideoStream {
    //highdef
    public String mainStreamUrl;
    //flat
    public String subStreamUrl;
    public String channelId;
}
