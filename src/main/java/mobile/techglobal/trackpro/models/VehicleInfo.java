/*
 * Vehicle snapshot for display: plate, speed, coordinates, and strings for time, durations,
 * ignition, address, identifiers, door, air conditioning, expiry, driver and SIM.
 */
package mobile.techglobal.trackpro.models;

public class VehicleInfo {
    public String plateNumber;
    /**
     * Speed and the over-speed count are ints, coordinates are doubles, and the rest are strings.
     */
    public int speed;
    public double lat;
    public double lng;
    public String gpsTime;
    public String continuousDrivingDuration;
    public String drivingTimeInDay;
    public String ignition;
    public String address;
    public String imei;
    public String phone;
    public String gprs;
    public String handleTime;
    public String model;
    public String province;
    public int numberOfOverSpeed;
    public String door;
    public String airCondition;
    public String expiredDate;
    public String driverName;
    public String driverLicense;
    public String simType;
    public String simNumber;


}
