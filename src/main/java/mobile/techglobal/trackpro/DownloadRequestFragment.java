/*
 * Lists the pending video download requests for one vehicle and opens the request form. Tasks
 * given to the constructor are filtered into _tasks, which onCreateView passes to a new
 * DownloadRequestAdapter. Because the adapter keeps that same list, later calls to
 * Adapter.setTasks replace the rows shown. The vehicle id survives re-creation through the saved
 * state, and the add button passes it to VideoDownloadRequestActivity.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.DownloadVideoTask;

public class DownloadRequestFragment extends FragmentBase {
    /**
     * Public, and replaced on every onCreateView. A reference taken before the view was rebuilt
     * points to an adapter that is no longer attached to the list.
     */
    public DownloadRequestAdapter Adapter;
    TrackProApplication _app;
    private Context _context;
    private ListView _downloadedVideoLv;
    /**
     * Stays empty after re-creation through the no-argument constructor, since only the uin is
     * saved. Rows then appear only after setTasks.
     */
    private ArrayList<DownloadVideoTask> _tasks = new ArrayList<>();
    private String _uin;

    public DownloadRequestFragment() {
    }

    /**
     * DownloadRequestAdapter.setTasks applies the same filter, so both ways of supplying tasks
     * drop completed ones.
     */
    public DownloadRequestFragment(ArrayList<DownloadVideoTask> tasks, String uin) {
        _uin = uin;
        // state 3 tasks are left out of the request list
        for (DownloadVideoTask task : tasks)
            if (task.State != Constants.VideoDownloadCompletedState) {
                _tasks.add(task);
            }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system re-creates comes through the no-argument constructor.
        if (savedInstanceState != null)
            _uin = savedInstanceState.getString("uin");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back.
        outState.putString("uin", _uin);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_download_request_list, container, false);
        _app = (TrackProApplication) getActivity().getApplication();
        _context = getContext();
        _downloadedVideoLv = (ListView) view.findViewById(R.id.downloaded_video_lv);
        Adapter = new DownloadRequestAdapter(getActivity(), R.layout.custom_item_video_download_request_layout, _tasks);
        _downloadedVideoLv.setAdapter(Adapter);

        View addRequestBtn = view.findViewById(R.id.add_request_btn);
        addRequestBtn.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // Passes this fragment's uin on, so the request form
                                                 // works on the same vehicle.
                                                 Intent intent = new Intent(getContext(), VideoDownloadRequestActivity.class);
                                                 intent.putExtra("uin", _uin);
                                                 getContext().startActivity(intent);
                                             }
                                         }
        );
        return view;
    }
}
