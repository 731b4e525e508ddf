/*
 * Rows of a report grouped under one datetime string.
 */
package mobile.techglobal.trackpro.models;

import java.util.ArrayList;

public class ReportDetailItem {
    public String datetime;
    public ArrayList<ReportDetailRow> rows;
}
