/*
 * Header of a stop-time report holding a string total stopping duration and the StopReportItem
 * rows it covers.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.ArrayList;

public class StopTimeReportModel {
    public String uin;
    public String userName;
    public String plateNumber;
    public String from;
    public String to;
    public String totalStoppingDuration;
    public ArrayList<StopReportItem> items;
}
