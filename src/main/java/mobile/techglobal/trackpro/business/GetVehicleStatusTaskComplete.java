/*
 * Callback for GetVehicleStatusTask, receiving its parsed list or null.
 */
package mobile.techglobal.trackpro.business;

public interface GetVehicleStatusTaskComplete {
	void onGetVehicleStatusTaskCompleted(Object result);
}
