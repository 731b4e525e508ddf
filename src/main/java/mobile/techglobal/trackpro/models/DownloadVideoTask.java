/*
 * A video download job for one device and plate number, with channels, a state code, a creation
 * time and the requested time range.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class DownloadVideoTask {
    public int Id;
    public String Name;
    public String Uin;
    public String PlateNumber;
    public String Channels;
    public int State;

    public Date CreatedTime;

    public Date FromTime;
    public Date ToTime;
}
