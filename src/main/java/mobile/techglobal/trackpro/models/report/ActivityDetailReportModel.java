/*
 * Plain data holder for an activity-detail report: vehicle, user and uin header, string from/to
 * range, distance total and its item rows.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.ActivityDetailReportItem;

public class ActivityDetailReportModel {
    public String plateNumber;
    public String userName;
    public String uin;
    public String from;
    public String to;
    public double totalDrivingDistance;
    public ArrayList<ActivityDetailReportItem> items;
}
