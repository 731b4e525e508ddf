/*
 * Anti-theft setting: whether it is active, and the latitude and longitude it refers to.
 */
package mobile.techglobal.trackpro.models;

public class AntiThiefConfig {
    public boolean IsActive;
    public double Lat;
    public double Lng;
}
