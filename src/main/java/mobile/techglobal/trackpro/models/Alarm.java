/*
 * Pairs a device identifier with an alarm text and its GPS time.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class Alarm {
    public String Uin;
    public String Alarm;
    public Date GpsTime;
}
