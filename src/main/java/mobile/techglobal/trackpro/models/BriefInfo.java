/*
 * Total distance and the distance within a named month, with a success field.
 */
package mobile.techglobal.trackpro.models;

public class BriefInfo {
    /**
     * The success value is a String, not a boolean.
     */
    public String isSuccess;
    public double totalDistance;
    public double distanceInMonth;
    public String month;
}
