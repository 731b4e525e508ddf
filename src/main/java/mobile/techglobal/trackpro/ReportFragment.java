/*
 * Shows the report types in a list, fetched through GetReportTypeListTask and stored in a static
 * list shared by every instance of this fragment. onResume starts the task when that list is null
 * or empty, and otherwise attaches an adapter only if the ListView has no rows. onTaskCompleted
 * stores a non-null result and sets the adapter; a null result leaves the list unchanged, so the
 * next onResume tries the fetch again.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetReportTypeListTask;
import mobile.techglobal.trackpro.models.ReportType;

public class ReportFragment extends Fragment implements AsyncTaskComplete {

    private View _rootView;

    private ListView _reportTypesLv;
    private MyArrayAdapterReportType _adapter;
    /**
     * Static, so a fragment created later reuses the loaded types without a new request.
     */
    private static ArrayList<ReportType> _reportTypes;
    private TrackProApplication _app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _app = (TrackProApplication) getActivity().getApplication();
        _rootView = inflater.inflate(R.layout.report_fragment, container, false);

        _reportTypesLv = (ListView) _rootView.findViewById(R.id.reportTypesLv);

        getUserVisibleHint();

        return _rootView;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (visible) {
            isResumed();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (_reportTypes == null || _reportTypes.size() == 0) {
            new GetReportTypeListTask(_app, this).execute();
        } else {
            if (_reportTypesLv.getCount() == 0) {
                _adapter = new MyArrayAdapterReportType(getActivity(), R.layout.custom_item_report_type_layout, _reportTypes);
                _reportTypesLv.setAdapter(_adapter);
            }
        }

    }

    @Override
    public void onTaskCompleted(Object data) {
        if (data != null) {
            _reportTypes = (ArrayList<ReportType>) data;
            _adapter = new MyArrayAdapterReportType(getActivity(), R.layout.custom_item_report_type_layout, _reportTypes);
            _reportTypesLv.setAdapter(_adapter);
        }
    }
}
