/*
 * A child user account with its list of devices and a level number.
 */
package mobile.techglobal.trackpro.models;

import java.util.ArrayList;

public class ChildUserData {
    public User User;
    public ArrayList<Product> Products;
    public long Level;
}
