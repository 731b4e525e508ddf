/*
 * Header and totals of a distance report; the from/to range is kept as strings while each
 * DistanceReportItem row uses Date values.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.ArrayList;

public class DistanceReportModel {
    public String uin;
    public String userName;
    public String plateNumber;
    public String from;
    public String to;
    public double totalDrivingDistance;
    public double totalFuel;
    public ArrayList<DistanceReportItem> items;
}
