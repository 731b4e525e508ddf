/*
 * Hosts the app's main screen: a tab bar over a ViewPager of tracking, camera, list, alarm,
 * account and, when an advertise exists, advertise pages, with tab icons that switch between a
 * normal and a pressed drawable. On creation it also starts RealTimeTrackingService. On resume
 * after more than ten minutes in the background it logs in again from the credentials saved in the
 * "Settings" preferences. The token request calls back into onTaskCompleted, which initializes the
 * application with the token and registers the tracking page as an observer. The tracking page
 * reference is kept so that callbacks and the location-permission result can reach it.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobile.techglobal.trackpro.base.ListenBackActivity;
import mobile.techglobal.trackpro.business.AsyncTaskComplete;
import mobile.techglobal.trackpro.business.GetAccessTokenTask;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.AccessToken;
import mobile.techglobal.trackpro.services.RealTimeTrackingService;

import org.json.JSONException;

public class MainActivity extends ListenBackActivity implements AsyncTaskComplete {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Intent _service;
    private TrackProApplication _app;
    private Toolbar toolbar;

    private int[] tabIcons = {
            R.drawable.app_menu_home_normal,
            R.drawable.app_menu_list_normal,
            R.drawable.app_menu_alarm_normal,
            R.drawable.app_menu_mine_normal,
            R.drawable.app_menu_home_pressed,
            R.drawable.app_menu_list_pressed,
            R.drawable.app_menu_alarm_pressed,
            R.drawable.app_menu_mine_pressed
    };

    /**
     * Icons for unselected tabs, indexed by tab position, so the order must match the order of
     * addFragment calls in setupViewPager; entry 5 is used only when the advertise tab exists.
     */
    private int[] tabIconsNormal = {
            R.drawable.app_menu_home_normal,
            R.drawable.camera_disable,
            R.drawable.app_menu_list_normal,
            R.drawable.app_menu_alarm_normal,
            R.drawable.app_menu_mine_normal,
            R.drawable.app_menu_advertise_normal
    };

    /**
     * Icons for the selected tab, with the same indexing as tabIconsNormal.
     */
    private int[] tabIconsPressed = {
            R.drawable.app_menu_home_pressed,
            R.drawable.camera,
            R.drawable.app_menu_list_pressed,
            R.drawable.app_menu_alarm_pressed,
            R.drawable.app_menu_mine_pressed,
            R.drawable.app_menu_advertise_pressed
    };

    /**
     * Kept from setupViewPager so login and permission callbacks can reach the tracking page
     * directly.
     */
    private TrackingFragment _trackingFragment = null;

    /**
     * Time the screen was last shown, compared in onResume to decide whether to log in again.
     */
    private Date _lastShowing = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _app = (TrackProApplication) getApplication();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The pager needs its adapter before setupWithViewPager, because the tabs are created from
        // the adapter's pages.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Replaces the listener that setupWithViewPager installed; extending
        // ViewPagerOnTabSelectedListener keeps the tab-to-page switching while also swapping
        // icons.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Resets every tab to its normal icon first, so only the newly selected tab ends
                // up showing the pressed icon.
                setupTabIcons();
                int i = tab.getPosition();
                tab.setIcon(tabIconsPressed[i]);
            }
        });

        setupTabIcons();
        // The first tab starts selected without a selection event, so its pressed icon is set by
        // hand.
        tabLayout.getTabAt(0).setIcon(tabIconsPressed[0]);

        try {
            _service = new Intent(this, RealTimeTrackingService.class);
            startService(_service);
        } catch (Exception exc) {
            Log.e("ERROR", exc.toString());
        }

        _lastShowing = new Date();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        TrackProApplication app = (TrackProApplication) getApplication();
        // Example: last shown at 10:00 and resumed at 10:11 gives 11, which passes the check
        // below; a gap of exactly 10 minutes does not.
        long diffInMinuts = CommonHelper.getDateDiff(_lastShowing, new Date(), TimeUnit.MINUTES);
        if (app.wasInBackground && diffInMinuts > 10){
            try {
                autoLogin(getSettingData(app));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reset on every resume, so the ten-minute gap is counted from the last time the screen
        // was shown.
        _lastShowing = new Date();
        super.onResume();
    }

    /**
     * Requests a new access token only when username, password and server are all non-empty, and
     * the result arrives in onTaskCompleted; otherwise it opens SettingActivity so the user can
     * enter them.
     */
    public void autoLogin(Settings configuration) throws JSONException {
        if (!"".equals(configuration.Username) &&
                !"".equals(configuration.Password) &&
                !"".equals(configuration.ServerAddress))
        {
            GetAccessTokenTask getTokenTask = new GetAccessTokenTask(configuration.ServerAddress, configuration.Username, configuration.Password, this);
            getTokenTask.execute();
        }
        else {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Reads the values that MineFragment.SaveSettings writes under the same keys; missing keys
     * come back as "" or false, so autoLogin treats a fresh install as having no credentials.
     */
    public Settings getSettingData(TrackProApplication app) {
        SharedPreferences pre = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String username = pre.getString("username", "");
        String password = pre.getString("password", "");
        String server = pre.getString("server", "");
        boolean isSub = pre.getBoolean("subscribe", false);
        Settings data = new Settings(server, username, password, isSub);
        return data;
    }

    @Override
    public void onTaskCompleted(Object obj) {
        Log.v("AccessToken", obj.toString());
        try {
            // Jackson maps the response text onto the AccessToken fields.
            AccessToken accessToken = new ObjectMapper().readValue(obj.toString(), AccessToken.class);
            TrackProApplication app = (TrackProApplication) getApplication();
            app.initialize(app.Settings, accessToken.access_token);
            // Registered only after initialize, so the tracking page observes the application once
            // it holds the new token.
            app.registerObserver(_trackingFragment);
            // A visible tracking page is refreshed at once; a hidden one picks up the data on its
            // own next resume.
            if (_trackingFragment.isShowing) {
                _trackingFragment.onResume();
            }
        }
        catch (Exception exe) {
            // show setting activity to setting again.
            Intent i = new Intent(this, SettingActivity.class);
            startActivity(i);
            exe.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 11 is handled here; any other code was already passed to the
        // superclass.
        if (requestCode != 11) {
            return;
        }
        //If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Location location = CommonHelper.getLastBestLocation(this);
            if (location != null) {
                // Shows the user's last known location alongside the current item's GPS report on
                // the tracking page's map.
                _trackingFragment.invokeGoogleMap(location, _app.CurrentItem.GpsReport);
            } else {
                Toast.makeText(this, getString("find_car_alert"), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setupTabIcons() {
        // Tabs 0 to 4 always exist because setupViewPager always adds those five pages; tab 5 is
        // touched only under the same Advertise check that added its page.
        TabLayout.Tab tabOne = tabLayout.getTabAt(0);
        tabOne.setIcon(tabIconsNormal[0]);
        tabOne.setText(getString("realtime_realtime"));

        TabLayout.Tab tabCamera = tabLayout.getTabAt(1);
        tabCamera.setIcon(tabIconsNormal[1]);
        tabCamera.setText("Camera");

        TabLayout.Tab tabTwo = tabLayout.getTabAt(2);
        tabTwo.setIcon(tabIconsNormal[2]);
        tabTwo.setText(getString("menu_list"));

        TabLayout.Tab tabThree = tabLayout.getTabAt(3);
        tabThree.setIcon(tabIconsNormal[3]);
        tabThree.setText(getString("menu_warning"));

        TabLayout.Tab tabFour = tabLayout.getTabAt(4);
        tabFour.setIcon(tabIconsNormal[4]);
        tabFour.setText(getString("menu_account"));

        // Can run before _app is assigned, so the application is fetched here if needed.
        if (_app == null)
            _app = (TrackProApplication) getApplication();

        if (_app.Advertise != null) {
            TabLayout.Tab tabFive = tabLayout.getTabAt(5);
            tabFive.setIcon(tabIconsNormal[5]);
            tabFive.setText(getString("menu_advertise"));
        }

        // The indicator line is hidden because the pressed icon shows which tab is selected.
        tabLayout.setSelectedTabIndicatorHeight(0);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The order of the calls below fixes each page's position, which the icon arrays and
        // setupTabIcons depend on.
        _trackingFragment = new TrackingFragment();
        adapter.addFragment(_trackingFragment, getString("realtime_realtime"));
        adapter.addFragment(new CameraFragment(), "Camera");
        adapter.addFragment(new ListFragment(), getString("menu_list"));
        adapter.addFragment(new AlarmsFragment(), getString("menu_warning"));
        adapter.addFragment(new MineFragment(), getString("menu_account"));
        // the advertise tab is only shown when there is an advertise
        if (_app == null)
            _app = (TrackProApplication) getApplication();

        if (_app.Advertise != null)
            adapter.addFragment(new AdvertiseFragment(), getString("menu_advertise"));

        // Keeps one page on each side of the current page alive while swiping.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
    }

    /**
     * Holds the pages in insertion order; the position passed to getItem is the index at which the
     * page was added.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns null, so the tab labels come only from the setText calls in setupTabIcons.
            return null;
        }

    }

    /**
     * Swaps whatever is in the pager's container for the given fragment and commits at once
     * without adding to the back stack.
     */
    public void setFragment(Fragment newFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.viewpager, newFragment);
        transaction.commit();

    }
}
