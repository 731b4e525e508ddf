package mobile.techglobal.trackpro.models.report;

import java.util.ArrayList;

public class NormReportModel {
    public String uin;
    public String plateNumber;
    public String from;
    public String to;
    public ArrayList<NormReportItem> items;
    public double totalDrivingTime;
    public double  totalDrivingDistance;
    public double  totalFuel;
//    Môt stop time
//    Số liệu nhiên liệu thừa để stop
//    Một run time
//    Một fuel liệu để run

    public String totalStopDuration;
    public double totalStopFuel;
    public String totalMovingDuration;
    public double totalMovingFuel;
}
