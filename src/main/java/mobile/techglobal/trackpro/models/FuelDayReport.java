/*
 * Fuel report header for one vehicle and period: starting, added, used, norm and remaining fuel
 * totals, driving distance and duration, and the row items.
 */
package mobile.techglobal.trackpro.models;

import java.util.List;

public class FuelDayReport {
    public String from;
    public String to;
    public String plateNumber;
    public String userName;
    public String uin;
    public float totalStartFuelLevel;
    public float totalAddedFuel;
    public float totalUsedFuel;
    public float totalNormFuel;
    public float totalRemainFuel;
    public float totalDrivingDistance;
    public String totalDrivingDuration;
    public List<FuelDayReportItem> items;
}
