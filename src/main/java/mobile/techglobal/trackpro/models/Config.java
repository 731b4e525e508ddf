/*
 * Per-phone notification and alarm settings with defaults: moving radius 200, speed limit 60,
 * language "vi" and OS type 0.
 */
package mobile.techglobal.trackpro.models;

public class Config {
    public String AppId;
    public String PhoneId;
    public String NotificationToken;
    public boolean AccOnAlarm;
    public boolean MovingAlarm;
    public int MovingRadius = 200;
    public boolean OverSpeedAlarm;
    public int SpeedLimit = 60;
    public boolean VibrateAlarm;
    /**
     * Phone numbers appear both as this array and as the single string PhoneToReceiveCall, which
     * defaults to empty.
     */
    public String[] PhoneListToReceiveCall;
    public boolean ReceiveNotification;
    public String Language = "vi";
    public int OsType = 0; // 0: Android, 1: iOS
    public boolean WarningByCalling = false;
    public boolean Tc400AutoPlay = false;
    /**
     * Tc500 auto-play defaults to on, while Tc400 defaults to off.
     */
    public boolean Tc500AutoPlay = true;
    public String PhoneToReceiveCall = "";
    public int AntiThiefActiveHours = 12;// Anti thief will be active after some specific hours
    public boolean ClusterMarkers = false;
}
