/*
 * Contact details for an area: phone, technical supporter and hotline.
 */
package mobile.techglobal.trackpro.models;

public class Contact {
    public String Area;
    public String Phone;
    public String TechSupporter;
    public String Hotline;
}
