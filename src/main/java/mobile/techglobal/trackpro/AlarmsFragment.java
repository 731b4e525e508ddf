/*
 * Hosts three AlarmByTypeFragment tabs (Importance, Device, System) in a ViewPager with a
 * TabLayout, each labelled with its category name and warning count. onCreate builds the child
 * fragments and passes itself to them so they can call back. onCreateView fills the pager from the
 * shared static alarm map, and links the tabs once a no-op AsyncTask posts back to the main
 * thread. After each fetch a child calls updateHeader, which rewrites the tab counts on the UI
 * thread from the new map.
 */
package mobile.techglobal.trackpro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.AlarmCategory;
import mobile.techglobal.trackpro.models.Warning;

public class AlarmsFragment extends Fragment {
    private BaseActivity _base = null;

    private AlarmByTypeFragment _systemFm;
    private AlarmByTypeFragment _deviceFm;
    private AlarmByTypeFragment _importanceFm;

    private TabLayout _tabLayout;
    private ViewPager _viewPager;

    private View _rootView;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        _base = (BaseActivity) getActivity();

        // Each child learns its category only from this "category" argument, which it reads in its
        // onResume. Creating the three children resets AlarmByTypeFragment's shared user id and
        // map each time, so the first child to resume starts a new fetch.
        Bundle systemBundle = new Bundle();
        systemBundle.putInt("category", AlarmCategory.System.code);
        _systemFm = new AlarmByTypeFragment(this);
        _systemFm.setArguments(systemBundle);

        Bundle deviceBundle = new Bundle();
        deviceBundle.putInt("category", AlarmCategory.Device.code);
        _deviceFm = new AlarmByTypeFragment(this);
        _deviceFm.setArguments(deviceBundle);

        Bundle importanceBundle = new Bundle();
        importanceBundle.putInt("category", AlarmCategory.Importance.code);
        _importanceFm = new AlarmByTypeFragment(this);
        _importanceFm.setArguments(importanceBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        _rootView = inflater.inflate(R.layout.alarms_fragment, container, false);


        // Get the ViewPager and set it's PagerAdapter so that it can display items
        _viewPager = (ViewPager) _rootView.findViewById(R.id.viewpager1);
        // Tab labels use whatever counts the shared map holds now. Right after onCreate that is
        // the freshly reset empty map, so every label reads (0) until updateHeader runs.
        setupViewPager(AlarmByTypeFragment.alarmSummary);

        // Give the TabLayout the ViewPager
        _tabLayout = (TabLayout) _rootView.findViewById(R.id.tabs1);
        // A height of 0 hides the selected-tab underline.
        _tabLayout.setSelectedTabIndicatorHeight(0);

        // The task does nothing in the background. Its onPostExecute runs setupWithViewPager on a
        // later main-thread turn, after this view has been returned.
        new setAdapterTask().execute();
        return _rootView;
    }

    /**
     * Can be called from the io or polling thread because it posts the work to the main thread;
     * getActivity must be non-null when it is called.
     */
    public void updateHeader(final HashMap<Integer, List<Warning>> alarmSummary){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateHeaderUI(alarmSummary);
            }
        });
    }

    /**
     * Tab indices 0, 1 and 2 must match the Importance, Device, System order used in
     * setupViewPager. AlarmByTypeFragment hands on only maps whose three categories hold lists.
     */
    private void updateHeaderUI(HashMap<Integer, List<Warning>> alarmSummary){
        TabLayout tabLayout = _tabLayout;
        // getTabAt returns null before setupWithViewPager has created the tabs, and in that case
        // the label is left as it is.
        TabLayout.Tab tmpTab = tabLayout.getTabAt(0);
        if(tmpTab != null) tmpTab.setText("Quan trọng" + " (" + alarmSummary.get(AlarmCategory.Importance.code).size() + ")");
        tmpTab = tabLayout.getTabAt(1);
        if(tmpTab != null) tmpTab.setText("Thiết bị" + " (" + alarmSummary.get(AlarmCategory.Device.code).size() + ")");
        tmpTab = tabLayout.getTabAt(2);
        if(tmpTab != null) tmpTab.setText("Hệ thống" + " (" + alarmSummary.get(AlarmCategory.System.code).size() + ")");
    }

    /**
     * Exists only to run onPostExecute on the main thread after an empty background step.
     */
    private class setAdapterTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... result1) {
            return  null;
        }

        protected void onPostExecute( Void result1 ) {
            _tabLayout.setupWithViewPager(_viewPager);
        }
    };

    /**
     * The page order here fixes the tab indices used by updateHeaderUI: 0 Importance, 1 Device, 2
     * System. A category key missing from the map counts as 0.
     */
    private void setupViewPager(HashMap<Integer, List<Warning>> alarmSummary) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        int size = alarmSummary.containsKey(AlarmCategory.Importance.code) ? alarmSummary.get(AlarmCategory.Importance.code).size() : 0;
        adapter.addFragment(_importanceFm, "Quan trọng" + " (" + size + ")");
        size = alarmSummary.containsKey(AlarmCategory.Device.code) ? alarmSummary.get(AlarmCategory.Device.code).size() : 0;
        adapter.addFragment(_deviceFm, "Thiết bị" + " (" + size + ")");
        size = alarmSummary.containsKey(AlarmCategory.System.code) ? alarmSummary.get(AlarmCategory.System.code).size() : 0;
        adapter.addFragment(_systemFm, "Hệ thống" + " (" + size + ")");
        _viewPager.setAdapter(adapter);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Keeps fragments and titles in two parallel lists, filled in the same order by addFragment;
     * getPageTitle supplies the labels TabLayout shows.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();
        public ViewPagerAdapter(FragmentManager manager) { super(manager); }
        @Override
        public Fragment getItem(int position) { return mFragmentList.get(position); }
        @Override public int getCount() { return mFragmentList.size(); }
        public void addFragment(Fragment fragment, String title) { mFragmentList.add(fragment); mFragmentTitleList.add(title); }
        @Override
        public CharSequence getPageTitle(int position)
        {
            return mFragmentTitleList.get(position);
        }
    }
}
