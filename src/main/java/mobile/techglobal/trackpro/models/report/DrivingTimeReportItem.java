/*
 * One row of a driving-time report: start and end time, location and address, with stopping and
 * driving durations held as preformatted strings.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.Date;

public class DrivingTimeReportItem {
    public int index;
    public Date startDate;
    public Date endDate;
    public String stoppingDuration;
    public String drivingDuration;
    public double startLat;
    public double startLng;
    public double endLat;
    public double endLng;
    public String startAddress;
    public String endAddress;
    public String plateNumber;
}
