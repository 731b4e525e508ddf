/*
 * One page of history messages with its paging counts and the stop entries for that page.
 */
package mobile.techglobal.trackpro.models;

import java.util.List;

public class HistoryPage {
    public List<HistoryMessage> data;
    public int pageCount;
    public int pageSize;
    public int pageIndex;
    public int recordCount;
    public List<StopMessage> stopReportItems;
}
