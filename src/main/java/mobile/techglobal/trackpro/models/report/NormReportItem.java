/*
 * One row of a norm report: times, addresses and coordinates with distance and fuel, plus
 * ignition, stop and moving durations as strings next to stopFuel and movingFuel numbers;
 * drivingTime alone is a double.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.Date;

public class NormReportItem {
    public int index;
    public String plateNumber;
    public Date startDate;
    public Date endDate;
    public String startAddress;
    public String endAddress;
    public double drivingDistance;
    public double fuel;
    public double startLat;
    public double startLng;
    public double endLat;
    public double endLng;
    public String ignitionDuration;
    public double drivingTime;
    public String stopDuration;
    public double stopFuel;
    public String  movingDuration;
    public double  movingFuel;
}
