/*
 * Base for camera file lists whose pages are fetched by the subclass's LoadThumbnails.
 * onCreateView inflates the shared layout, hides its time selector, resets the page counter to 0
 * and asks for that first page. A scroll listener then asks for _page + 1 each time the bottom of
 * the list is reached. The listener fires on every scroll event, so only the loading overlay's
 * visibility and _hasMore keep the same page from being requested again and again.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.models.GroupMediaInfo;
import mobile.techglobal.trackpro.models.MediaInfo;

/**
 * A camera file list that loads page by page: page 0 on open, the next page when the list is
 * scrolled to its end while the last page was not empty.
 */
public abstract class CameraFileFragmentBase extends FragmentBase {

    ListView _cameraFilesLv = null;
    CameraFileItemArrayAdapterBase _adapter = null;
    TrackProApplication _app;
    ArrayList<GroupMediaInfo> _groups = new ArrayList<>();
    ArrayList<MediaInfo> _items = new ArrayList<>();
    FrameLayout _loading;
    /**
     * Zero-based index of the last page requested.
     */
    int _page = 0;
    boolean _hasMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_files, container, false);
        _app = (TrackProApplication) getActivity().getApplication();
        _cameraFilesLv = (ListView) view.findViewById(R.id.cameraFilesLv);
        _loading = view.findViewById(R.id.loadding);
        view.findViewById(R.id.time_selector).setVisibility(View.GONE);

        _cameraFilesLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int state) {
            }

            @Override
            public void onScroll(AbsListView listView, int first, int visible, int total) {
                // total > 0 matters because an empty list always counts as scrolled to its end (0
                // + 0 >= 0), which would ask for page 1 before page 0 arrived. A visible overlay
                // means a request is already in flight.
                if (total > 0 && first + visible >= total && _hasMore && _loading.getVisibility() != View.VISIBLE) {
                    // The counter is incremented before the call, so the first scroll to the end
                    // asks for page 1.
                    _page++;
                    LoadThumbnails(_page);
                }
            }
        });

        // Reset here because the fragment instance can outlive its view and come back with an old
        // counter.
        _page = 0;
        LoadThumbnails(_page);
        return view;
    }

    protected abstract void LoadThumbnails(int page);

    public abstract void reload();

    /**
     * Adds the files to the day groups, continuing the last group when a page starts on its day.
     */
    void BuildMediaInfoGroup(List<MediaInfo> infoMediaList, ArrayList<GroupMediaInfo> groups) throws ParseException {
        CameraImageFragment2.BuildMediaInfoGroup(infoMediaList, groups);
    }

    void showLoading(boolean show) {
        // Before onCreateView, or when the layout has no such view, there is no overlay to toggle.
        if (_loading == null)
            return;
        // Raised above the list so that rows cannot hide the overlay.
        _loading.bringToFront();
        _loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
