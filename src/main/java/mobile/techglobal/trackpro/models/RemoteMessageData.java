/*
 * Push message content: title, message body and device identifier.
 */
package mobile.techglobal.trackpro.models;

public class RemoteMessageData {
    public String Title;
    public String Message;
    public String Uin;
}
