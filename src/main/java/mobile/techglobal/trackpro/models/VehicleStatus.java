/*
 * Status of one device: speed, state, duration text, and last signal and last moving signal times.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class VehicleStatus {
    public String Uin;
    public float Speed;
    public VehicleStates State;
    public String Duration;
    public Date LastSignal;
    public Date LastMovingSignal;
}
