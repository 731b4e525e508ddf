/*
 * One numbered fuel report row: time span, addresses, fuel figures, norm fuel per 100 km,
 * distance, duration as text, and the plate number.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class FuelDayReportItem {
    public int index;
    public Date from;
    public Date to;
    public String startAddress;
    public String endAddress;
    public float startFuelLevel;
    public float addedFuel;
    public float usedFuel;
    public float normFuel;
    public float remainFuel;
    public float normFuelPer100Km;
    public float drivingDistance;
    public String drivingDuration;
    public String plateNumber;
}
