/*
 * Server notice with a presence flag, text and a type code.
 */
package mobile.techglobal.trackpro.models;

public class ServerNotification {
    public boolean hasNotification;
    public String notification;
    public int noticeType;
}
