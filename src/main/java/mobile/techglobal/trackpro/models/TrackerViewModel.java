/*
 * Tracker details for display: identifier, names, model, icon, phone, service dates, expiry, VIN,
 * a sensor flag, plugin and manager.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class TrackerViewModel {
    public String Uin;
    public String Name;
    public String Shorname;
    public String Model;
    public String ModelName;
    public String Icon;
    public String Phone;
    public Date BeginDate;
    public Date EndDate;
    /**
     * Must be set before DataItemViewModel.getPosition runs, since that method unboxes it.
     */
    public Boolean Expired;
    public String VinNumber;
    public boolean HasTemperatureSensor;
    public String Plugin;
    public String ManageBy;
}
