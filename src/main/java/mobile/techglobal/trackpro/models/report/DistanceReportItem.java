/*
 * One row of a distance report: start and end time, coordinates and address, drivingDistance and
 * drivingTotalDistance figures, and the plate number.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.Date;

public class DistanceReportItem {
    public int index;
    public Date startDate;
    public Date endDate;
    public double startLat;
    public double startLng;
    public double endLat;
    public double endLng;
    public String startAddress;
    public String endAddress;
    public double drivingDistance;
    public double drivingTotalDistance;
    public String plateNumber;
}
