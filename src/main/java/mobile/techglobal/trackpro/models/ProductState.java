/*
 * Vehicle state row: identifier, plate, model, address, state code and extra state text.
 */
package mobile.techglobal.trackpro.models;

public class ProductState {
    public String uin;
    public String plateNumber;
    public String model;
    public String address;
    public int state;
    public String extraStateInfo;
}
