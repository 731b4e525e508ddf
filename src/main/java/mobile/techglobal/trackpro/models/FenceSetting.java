/*
 * Circular fence around a point for one device, with an integer radius and entry and exit flags.
 */
package mobile.techglobal.trackpro.models;

public class FenceSetting {
    public String Id;
    public String Name;
    public String Address;
    public double Lat;
    public double Lng;
    public int Radius;
    public boolean In;
    public boolean Out;
    public String Uin;
}
