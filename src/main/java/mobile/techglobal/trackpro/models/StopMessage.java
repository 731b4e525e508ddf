/*
 * One numbered stop with address, nullable coordinates, start and end strings and duration text.
 */
package mobile.techglobal.trackpro.models;

public class StopMessage {
    public int index;
    public String address;
    public Double lat;
    public Double lng;
    public String startDate;
    public String endDate;
    public String stoppingDuration;
}
