/*
 * Tracker motion states with fixed codes 0, 1 and 2, read through getValue.
 */
package mobile.techglobal.trackpro.business;

public enum TrackerStatus {
	STATIC(0),
	MOVING(1),
	NOSIGNAL(2);
	
	private int _value;
	
	TrackerStatus(int value){
		_value = value;
	}
	
	public int getValue(){
		return _value;
	}
}
