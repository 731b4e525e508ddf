/*
 * Header and totals of a summary report over SummaryReportItem rows: event counts are ints,
 * distance, fuel and average speed are doubles, and the three durations are strings.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.ArrayList;

public class SummaryReportModel {
    public String Uin;
    public String userName;
    public String plateNumber;
    public String from;
    public String to;
    public ArrayList<SummaryReportItem> items;
    public double totalDrivingDistance;
    public int totalOverSpeedNumber;
    public int totalUnloadNumber;
    public int totalOpenCloseDoorNumber;
    public double averageSpeed;
    public String totalDrivingDuration;
    public String totalStoppingDuration;
    public String totalIgnitionDuration;
    public double totalFuel;
}
