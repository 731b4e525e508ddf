/*
 * One numbered row of an activity report: start and end times, coordinates and addresses, a stop
 * position, the driver and the distance driven.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class ActivityDetailReportItem {
    public int index;
    public Date startDate;
    public Date endDate;
    public double startLng;
    public double startLat;
    public double endLng;
    public double endLat;
    /**
     * The stop position is kept apart from the start and end points.
     */
    public double stopLat;
    public double stopLng;
    public String startAddress;
    public String endAddress;

    public String driverName;
    public String driverLicense;
    public double drivingDistance;
}
