/*
 * Driver record linked to a device identifier: name, address, phone, license number and type, and
 * begin and end dates.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class DriverViewModel {
    public int Id;
    public String Uin;
    public String DriverId;
    public String Address;
    public String FullName;
    public String LicenseNumber;
    public String LicenseType;
    public String Phone;
    public Date BeginDate;
    public Date EndDate;
}
