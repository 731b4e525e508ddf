/*
 * Video download request; the start, end and day dates each default to a new Date at creation, and
 * notification is off.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class VideoDownloadRequestItem {

    public Date startTime = new Date();
    public Date endTime = new Date();
    public String videoName;
    public String plateNumber;
    public Date date = new Date();
    public String channels;
    public int index;
    public boolean receiveNoti = false;
    public String uin;
}
