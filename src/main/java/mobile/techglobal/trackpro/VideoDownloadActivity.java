/*
 * Shows download tasks for the user's devices in two tabs, one for downloaded files and one for
 * download requests. onCreate links the tab strip to the pager and calls setupVideoList(true).
 * That builds a comma-separated uin list from devices whose model is in Constants.StreamaxModels,
 * fetches the tasks on an io thread and, back on the main thread, creates both fragments. onResume
 * calls setupVideoList(false), which instead pushes a fresh list into the request fragment's
 * adapter. Because onResume also follows onCreate, opening the screen triggers two fetches.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.DownloadVideoTask;

public class VideoDownloadActivity extends BaseActivity {
    /**
     * Overlay that showLoading raises and shows or hides.
     */
    FrameLayout _loading;

    private TrackProApplication _app;
    private ViewPager _viewPager;
    private TabLayout _tabLayout;
    /**
     * Device uin taken from the launching intent, passed to the request fragment; it stays null
     * when the intent has no extras.
     */
    private String _uin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_video);
        _app = (TrackProApplication) getApplication();

        if(getIntent().getExtras() != null) {
            // Cast rather than getString, so a non-String value under "uin" throws
            // ClassCastException.
            _uin = (String) getIntent().getExtras().get("uin");
        }
        _viewPager = (ViewPager) findViewById(R.id.viewpager);

        _tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Linked before any adapter exists; the tabs appear once setupViewPager sets one, and
        // setupTabIcons then names them.
        _tabLayout.setupWithViewPager(_viewPager);
        _loading = findViewById(R.id.ly_loading);
        setupVideoList(true);

        this.findViewById(R.id.btn_back_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * isInitial chooses between building the pager and refreshing the request tab. A failed fetch
     * still emits an empty list, so the screen updates with no tasks rather than showing an error.
     */
    private void setupVideoList(boolean isInitial) {
        String uins = "";
        // For example, matching devices with uins A and B give ",A,B", which is trimmed to "A,B".
        for (DataItemViewModel item : _app.DataItems.values()){

            // The raw gp_model is checked here, not the value from CommonHelper.getCamModel.
            if (Constants.StreamaxModels.contains(item.Product.gp_model)) {
                uins += "," + item.Product.gp_uin;
            }
        }

        if (uins.startsWith(",")) {
            uins = uins.substring(1);
        }
        // With no matching device, a toast is shown and nothing is fetched, so on the first call
        // neither fragment is created.
        if(uins == "") {
            Toast.makeText(getApplicationContext(), "Bạn không có thiết bị TC500 nào.", Toast.LENGTH_LONG).show();
            return;
        }

        // Copied into an effectively final local so the lambda can capture it.
        String finalUins = uins;
        // The request and JSON parsing run on an io thread, and the result is handled on the main
        // thread because it touches views.
        Observable.create((ObservableEmitter<ArrayList<DownloadVideoTask>> emitter) -> {
            ArrayList<DownloadVideoTask> taskList = new ArrayList<>();
            try {
                WebClient webClient = new WebClient(_app.Settings.ServerAddress);
                String result = webClient.get(String.format("/ApiV1/Home/GetDownloadTasks?uins=%s", finalUins), _app.AccessToken);
                Type listType = new TypeToken<ArrayList<DownloadVideoTask>>() {}.getType();
                GsonBuilder gsonBuilder = new GsonBuilder();
                // Field names go through the project's naming strategy, and dates are parsed as
                // yyyy-MM-dd'T'HH:mm:ss with no time zone.
                gsonBuilder.setFieldNamingStrategy(new CammelCaseFieldNamingStrategy());
                gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Gson gson = gsonBuilder.create();
                taskList = gson.fromJson(result, listType);
            } catch (Exception ex) {
                // on failure the empty list is emitted
            }
            emitter.onNext(taskList);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(downFileList -> {
            try {
                if (isInitial) {
                    setupViewPager(_viewPager, downFileList, _uin);
                    setupTabIcons();
                }
                else {
                    // The refresh expects position 1 to hold the request fragment added in
                    // setupViewPager; any exception here is caught and printed.
                    DownloadRequestFragment downloadRequestFragment = (DownloadRequestFragment) getSupportFragmentManager().getFragments().get(1);
                    downloadRequestFragment.Adapter.setTasks(downFileList);
                    downloadRequestFragment.Adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupVideoList(false);
    }

    /**
     * Holds fragments in insertion order for the pager; getPageTitle returns null, so tab text
     * comes only from setupTabIcons.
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
            return null;
        }
    }

    private void setupViewPager(ViewPager viewPager, ArrayList<DownloadVideoTask> downFileList, String uin) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Both fragments are given the same list object.
        adapter.addFragment(new DownloadedVideoFragment(downFileList), "Tệp tải về");
        adapter.addFragment(new DownloadRequestFragment(downFileList, uin), "Yêu cầu tải");
        // A limit of 2 keeps both pages alive, so the request fragment stays in the fragment
        // manager for later refreshes.
        viewPager.setOffscreenPageLimit(2);
        viewPager.removeAllViews();
        viewPager.setAdapter(adapter);
    }

    private void setupTabIcons() {
        // Needs the adapter to be set so both tabs exist; getTabAt returns null for a missing tab.
        _tabLayout.getTabAt(0).setText("Tệp tải về");
        _tabLayout.getTabAt(1).setText("Yêu cầu tải");
    }

    protected void showLoading(boolean show) {
        if (_loading == null) {
            return;
        }
        // Raised first so the overlay draws above the pager when it is shown.
        _loading.bringToFront();
        if (show) {
            _loading.setVisibility(View.VISIBLE);
        } else {
            _loading.setVisibility(View.GONE);
        }
    }
}
