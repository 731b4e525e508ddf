/*
 * Describes an advertisement: image, link, name, body text, and customer type and ad type codes.
 */
package mobile.techglobal.trackpro.models;

public class Advertise {
    public int Id;
    public String Image;
    public String Link;
    public String Name;
    public String Body;
    public int CustomerType;
    public int Type;
    public String Admin;
}
