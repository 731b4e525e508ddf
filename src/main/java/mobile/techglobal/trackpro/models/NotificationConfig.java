/*
 * An array of per-phone Config entries together with user extra info that holds fence settings.
 */
package mobile.techglobal.trackpro.models;

public class NotificationConfig {
    public Config[] NotificationConfig;
    public UserExtraInfo ExtraInfo;
}
