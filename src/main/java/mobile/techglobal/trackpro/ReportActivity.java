/*
 * Lists report types in a ListView. onCreate starts GetReportTypeListTask with this activity as
 * the AsyncTaskComplete callback. onTaskCompleted takes the returned list, appends two fuel report
 * entries and binds it through MyArrayAdapterReportType.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetReportTypeListTask;
import mobile.techglobal.trackpro.models.ReportType;

public class ReportActivity extends BaseActivity implements AsyncTaskComplete {
    private TrackProApplication _app;
    private MyArrayAdapterReportType _adapter;
    /**
     * Static, so one list is shared across activity instances; every completed task replaces it.
     */
    private static ArrayList<ReportType> _reportTypes;
    private ListView _reportTypesLv;
    private RelativeLayout _backPageBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_fragment);

        _app = (TrackProApplication)getApplication();
        _backPageBtn = (RelativeLayout) findViewById(R.id.btn_back_page);
        _reportTypesLv = (ListView) findViewById(R.id.reportTypesLv);
        GetReportTypeListTask task = new GetReportTypeListTask(_app, ReportActivity.this);
        // Results arrive later through onTaskCompleted.
        task.execute();

        _backPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onTaskCompleted(Object result) {
        // A null result leaves the list view without an adapter.
        if(result != null) {
            // Unchecked cast; any other result type throws ClassCastException. The entries are
            // appended to the task's own list.
            _reportTypes = (ArrayList<ReportType>) result;
            // Double-brace initialisation makes anonymous ReportType subclasses; the first entry
            // sets no url, the second does.
            _reportTypes.add(new ReportType() {{
                name = "GetFuelReport";
                title = "Biểu đồ nhiên liệu";
            }});
            _reportTypes.add(new ReportType() {{
                name = "GetFuelDayReport";
                title = "Báo cáo nhiên liệu theo ngày";
                url = "/Apiv1/ReportV2/GetFuelDayReport";
            }});
            _adapter = new MyArrayAdapterReportType(ReportActivity.this,
                    R.layout.custom_item_report_type_layout, _reportTypes);

            _reportTypesLv.setAdapter(_adapter);
        }
    }
}
