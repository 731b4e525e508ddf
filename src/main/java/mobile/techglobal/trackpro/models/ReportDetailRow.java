/*
 * Report row with header, content, lat-lng string, type, and useevent defaulting to 0.
 */
package mobile.techglobal.trackpro.models;

public class ReportDetailRow {
    public int useevent = 0;
    public String header;
    public String content;
    public String latlng;
    public String type;
}
