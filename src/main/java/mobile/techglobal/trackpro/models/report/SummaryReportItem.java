/*
 * One row of a summary report: time span, start and end location, durations as strings, average
 * speed, distance and fuel as doubles, and counts of over-speed, unload and door events.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.Date;

public class SummaryReportItem {
    public int index;
    public Date startDate;
    public Date endDate;
    public String stoppingDuration;
    public String drivingDuration;
    public String ignitionDuration;
    public double averageSpeed;
    public int overSpeedNumber;
    public int unloadNumber;
    public int openCloseDoorNumber;
    public double drivingDistance;
    public double startLat;
    public double startLng;
    public double endLat;
    public double endLng;
    public String startAddress;
    public String endAddress;
    public double fuel;
    public String plateNumber;
}
