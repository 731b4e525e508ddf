/*
 * Notice flag and content, defaulting to no notice and empty text.
 */
package mobile.techglobal.trackpro.models;

public class Notice {
    public boolean hasNotice = false;
    public String content = "";
}
