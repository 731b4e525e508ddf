/*
 * Wrapper holding only the list of summary-total rows.
 */
package mobile.techglobal.trackpro.models.report;

import java.util.ArrayList;

public class SummaryTotalReportModel {
    public ArrayList<SummaryTotalReportItem> items;
}
