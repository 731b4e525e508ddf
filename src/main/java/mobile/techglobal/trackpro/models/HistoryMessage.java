/*
 * One recorded position message with its command, signal, time, heading, speed and coordinates,
 * plus camera captures held both as front and back fields and as an array.
 */
package mobile.techglobal.trackpro.models;

public class HistoryMessage {
    public long id; // cmd item id on server
    public String cmd;
    public int signal;
    public String gpsTime;
    public String ori;
    public double speed;
    public double lng;
    public double lat;

    public CameraInfo frontCamItem;
    public CameraInfo backCamItem;

    public CameraInfo[] cameraItems;
}
