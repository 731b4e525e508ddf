/*
 * Alarm kinds as bit flags. Each named kind is a distinct power of two from 2^0 to 2^18, so
 * several can be OR-ed into one mask and tested with AND. Unknown is 0, with no bit set; for
 * example SOS|OverSpeed is 1|32 = 33.
 */
package mobile.techglobal.trackpro.business;

public class AlarmTypes {
	public static int Unknown = 0;
	public static int SOS = (int)Math.pow(2, 0);
	public static int PowerOff = (int)Math.pow(2, 1);
	public static int Vibrate = (int)Math.pow(2, 2);
	public static int InArea = (int)Math.pow(2, 3);
	public static int OutArea = (int)Math.pow(2, 4);
	public static int OverSpeed = (int)Math.pow(2, 5);
	public static int Moving = (int)Math.pow(2, 6);
	public static int NoGps = (int)Math.pow(2, 7);
	public static int GpsResume = (int)Math.pow(2, 8);
	public static int PowerOn = (int)Math.pow(2, 9);
	public static int Located = (int)Math.pow(2, 10);
	public static int LowBatteryPower = (int)Math.pow(2, 11);
	public static int LowProtectedBatteryPower = (int)Math.pow(2, 12);
	public static int SimChanged = (int)Math.pow(2, 13);
	/**
	 * Bits 14 to 17 are listed out of order: AirplaneMode is 32768 and LowPower is 16384.
	 */
	public static int AirplaneMode = (int)Math.pow(2, 15);
	public static int LowPower = (int)Math.pow(2, 14);
	public static int DoorOpen = (int)Math.pow(2, 17);
	public static int Unassemble = (int)Math.pow(2, 16);
	public static int Shutdown = (int)Math.pow(2, 18);
}
