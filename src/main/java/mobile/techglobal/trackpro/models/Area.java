/*
 * A named circular zone around a point, tied to one device, with flags for entering and leaving
 * it.
 */
package mobile.techglobal.trackpro.models;

import java.io.Serializable;

public class Area implements Serializable {
    public String Id;
    public String Name;
    public String Address;
    public double Lat;
    public double Lng;
    /**
     * Radius is a String here, while FenceSetting keeps it as an int.
     */
    public String Radius;
    public boolean Out;
    public boolean In;
    public String DeviceUin;
    public String DeviceName;
}
