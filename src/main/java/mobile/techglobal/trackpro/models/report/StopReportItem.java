/*
 * One stop in a stop report: its time span, string duration, single coordinate and address, and an
 * area name.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.Date;

public class StopReportItem {
    public int index;
    public Date startDate;
    public Date endDate;
    public String stoppingDuration;
    public double lat;
    public double lng;
    public String address;
    public String areaName;
}
