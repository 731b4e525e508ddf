/*
 * One row of the summary-total report; unlike the other report items, distance, durations and
 * average speed are all strings, and only the two dates are typed.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.Date;

public class SummaryTotalReportItem {
    public Date startDate;
    public Date endDate;
    public String startAddress;
    public String endAddress;
    public String   totalDrivingDistance;
    public String totalDrivingDuration;
    public String totalStoppingDuration;
    public String averageSpeed;
    public String plateNumber;
}
