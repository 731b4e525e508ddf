/*
 * A media file on a host and port, with its camera id, two times and a media type code.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class MediaInfo {
    public String Host;
    public int Port;
    public Date HandleTime;
    public Date Time;
    public String CameraId;
    public String FileName;
    public int MediaType;
}
