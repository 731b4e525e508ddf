/*
 * Report entry with id, title, area, name and URL.
 */
package mobile.techglobal.trackpro.models;

public class ReportType {
    public int id;
    public String title;
    public String area;
    public String name;
    public String url;
}
