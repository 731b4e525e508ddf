/*
 * One chart point: a GPS time with its fuel level and fuel charge.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class FuelChartData {
    public Date gpsTime;
    public float fuelLevel;
    public int fuelCharge;
}
