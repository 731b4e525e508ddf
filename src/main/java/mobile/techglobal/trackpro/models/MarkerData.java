/*
 * Map marker content: boxed coordinates that may be null, and a title, address and contents.
 */
package mobile.techglobal.trackpro.models;

public class MarkerData {
    public Double Lat;
    public Double Lng;
    public String Title;
    public String Address;
    public String Contents;
}
