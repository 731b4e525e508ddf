/*
 * Header of an activity report for one vehicle and period, with its total driving distance and one
 * entry per row.
 */
package mobile.techglobal.trackpro.models;

import java.util.ArrayList;

public class ActivityDetailReport {
    public String from;
    public String to;
    public String plateNumber;
    public String userName;
    public String uin;
    public double totalDrivingDistance;
    public ArrayList<ActivityDetailReportItem> items;
}
