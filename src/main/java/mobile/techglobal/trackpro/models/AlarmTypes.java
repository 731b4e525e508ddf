/*
 * Integer codes for alarm kinds, from 0 for unknown up to 12 for over-speed; each on/off and
 * in/out pair takes consecutive values.
 */
package mobile.techglobal.trackpro.models;

public class AlarmTypes {
    /**
     * These are plain int constants, so any int can be passed where one of them is expected.
     */
    public static final int Unknown = 0;
    public static final int SOS = 1;
    public static final int AntiThiefOn = 2;
    public static final int AntiThiefOff = 3;
    public static final int PowerSupplyOn = 4;
    public static final int PowerSupplyOff = 5;
    public static final int AccOn = 6;
    public static final int AccOff = 7;
    public static final int InArea = 8;
    public static final int OutArea = 9;
    public static final int Vibrate = 10;
    public static final int Moving = 11;
    public static final int OverSpeed = 12;
}
