/*
 * Real-time message kinds, each with a fixed integer code returned by getValue.
 */
package mobile.techglobal.trackpro.business;

public enum RealTimeMessageType {
	GPS_REPORT(0),
	GENERAL_INFO(1),
	ALARM(2);
	
	private int _value;
	RealTimeMessageType(int value){
		_value = value;
	}
	
	public int getValue(){
		return _value;
	}
}
