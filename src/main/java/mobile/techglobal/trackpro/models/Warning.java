/*
 * Warning record with id, device identifier, type and category codes, time, position, Vietnamese
 * and English texts and a description.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class Warning {
    public long Id;
    public String Uin;
    public int Type;
    public int Category;
    public Date Time;
    public double Lat;
    public double Lng;
    public String VietnameseContent;
    public String EnglishContent;
    public String Description;
}
