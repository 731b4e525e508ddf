package mobile.techglobal.trackpro.models;

import java.util.Date;

/**
 * One recorded segment; type and alarmType use the codes listed below, with 0 meaning all.
 */
public class VideoSegment {

    public String timeLabel;
    public String path;
    public int duration;
    public String deviceID;
    public Date start;

    public long size;
    public int channel;
    /// video type: 0-all, 1-Dynamic video, 2-Picture, 3-Static video
    public int type;
    public Date stop;
    /// alarmtype: 0-all type, 1-periodic type, 2-alram upload type, 3-motion detection upload
    ///			   4-alarm status upload, 5-irregular operation upload, 6-manual operation upload
    public int alarmType;
}
