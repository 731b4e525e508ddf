/*
 * Display-ready alarm row: device name and IMEI, alert name, status and time, all as strings.
 */
package mobile.techglobal.trackpro.models;

public class AlarmViewModel {
    public String DeviceName;
    public String DeviceImei;
    public String AlertName;
    public String Status;
    public String Time;
}
