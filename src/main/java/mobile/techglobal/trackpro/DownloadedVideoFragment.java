/*
 * Keeps only the completed video downloads out of a task list given at construction and shows them
 * in a ListView through DownloadedVideoAdapter, which reads this same filtered list.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.DownloadVideoTask;

public class DownloadedVideoFragment extends FragmentBase{
    /**
     * Starts empty, so the no-argument constructor yields a fragment with no rows.
     */
    private ArrayList<DownloadVideoTask> _tasks = new ArrayList<>();
    private Context _context;

    //Controls
    private ListView _downloadedVideoLv;
    TrackProApplication _app;

    public DownloadedVideoFragment() {
    }

    /**
     * The list must be non-null; it is only read here, and the matching tasks are copied into
     * _tasks in their original order.
     */
    public DownloadedVideoFragment(ArrayList<DownloadVideoTask> tasks)
    {
        for (DownloadVideoTask task :
             tasks) {
            // Only tasks in state 3 are listed here
            if(task.State==Constants.VideoDownloadCompletedState)
                _tasks.add(task);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloaded_video_list, container, false);
        _app = (TrackProApplication)getActivity().getApplication();
        _context = getContext();

        _downloadedVideoLv = view.findViewById(R.id.downloaded_video_lv);
        // Each row uses the downloaded-video item layout, and taps on a row are handled inside the
        // adapter.
        DownloadedVideoAdapter adapter = new DownloadedVideoAdapter(
                getActivity(),
                R.layout.custom_item_downloaded_video_layout, _tasks
        );
        _downloadedVideoLv.setAdapter(adapter);

        return view;
    }
}
