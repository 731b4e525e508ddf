/*
 * Report made of total strings and dated items that hold rows.
 */
package mobile.techglobal.trackpro.models;

import java.util.ArrayList;

public class ReportDetail {
    public ArrayList<String> total;
    public ArrayList<ReportDetailItem> items;
}
