/*
 * Carries a success flag, a message and a stream URL returned by an action.
 */
package mobile.techglobal.trackpro.models;

public class ActionResult {
    public boolean IsSuccess;
    public String Message;
    public String StreamUrl;
}
