/*
 * Shows one vehicle's status and device details in two tabs. onCreate reads the "uin" extra, shows
 * the loading overlay, and fetches the vehicle record from the getvehicleinfo endpoint on an IO
 * thread. It parses the record with Gson using the camel-case naming strategy. On the main thread,
 * setupViewPager hands the same VehicleInfo object to both the status fragment and the information
 * fragment, and setupTabIcons labels the tabs. The overlay is hidden on every path through onNext
 * and onError.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.VehicleInfo;

public class DeviceStatusAndInformationActivity extends BaseActivity {
    private ViewPager _viewPager;
    private TabLayout _tabLayout;
    private TrackProApplication _app;
    /**
     * Vehicle identifier from the launching intent. It stays null when the intent has no extras,
     * and String.format then puts the text null into the URL.
     */
    private String _uin;
    FrameLayout _loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_status_and_information);

        _app = (TrackProApplication) getApplication();

        if (getIntent().getExtras() != null) {
            _uin = (String) getIntent().getExtras().get("uin");
        }
        _viewPager = (ViewPager) findViewById(R.id.viewpager);
        _tabLayout = (TabLayout) findViewById(R.id.tabs);
        _tabLayout.setupWithViewPager(_viewPager);

        // Must be looked up before showLoading runs, because showLoading returns without doing
        // anything while this field is null.
        _loading = (FrameLayout) findViewById(R.id.ly_loading);
        showLoading(true);
        Observable o = Observable.create(new ObservableOnSubscribe<VehicleInfo>() {
            @Override
            public void subscribe(ObservableEmitter<VehicleInfo> downstream) throws Exception {
                // Starts as an empty record. If the request or the parse throws, this empty object
                // is emitted instead of null, so both tabs are built from a record with unset
                // fields.
                VehicleInfo model = new VehicleInfo();
                try {
                    String apiUrl = String.format("apiv1/home/getvehicleinfo?uin=%s", _uin);
                    String result = new WebClient(_app.Settings.ServerAddress).get(apiUrl, _app.AccessToken);
                    Type listType = new TypeToken<VehicleInfo>() {
                    }.getType();
                    // Timestamps in the answer are read with the yyyy-MM-dd'T'HH:mm:ss pattern.
                    // The TypeToken names the single VehicleInfo type, not a list.
                    model = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(result, listType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                downstream.onNext(model);
                downstream.onComplete();
            }
        });
        DisposableObserver<VehicleInfo> obr = new DisposableObserver<VehicleInfo>() {
            @Override
            public void onNext(VehicleInfo model) {
                if (model == null) {
                    showLoading(false);
                    return;
                }
                try {
                    // setupViewPager must run before setupTabIcons. The tabs linked by
                    // setupWithViewPager exist only once the adapter is set, and before that
                    // getTabAt returns null.
                    setupViewPager(_viewPager, model);
                    setupTabIcons();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    showLoading(false);
                }
            }

            @Override
            public void onError(Throwable e) {
                // An empty or null answer parses to null, which RxJava turns into this error: like
                // the null check in onNext, only the spinner is hidden.
                showLoading(false);
            }

            @Override
            public void onComplete() {
            }
        };
        // subscribeOn moves the subscribe body, including the blocking HTTP call, onto the IO
        // scheduler. observeOn delivers onNext and onError on the main thread, where the views may
        // be touched.
        o.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(obr);

        findViewById(R.id.btn_back_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupViewPager(ViewPager viewPager, VehicleInfo model) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new DeviceStatusFragment(model), "Trạng thái xe");
        adapter.addFragment(new DeviceInformationFragment(model), "Thông tin thiết bị");

        // A limit of 2 covers both pages, so neither fragment's view is destroyed while the user
        // swipes between the tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
    }

    /**
     * Sets the tab text by position because getPageTitle returns null, which leaves
     * setupWithViewPager's tabs without labels. The labels match those given to addFragment, and
     * the code expects exactly two pages.
     */
    private void setupTabIcons() {
        _tabLayout.getTabAt(0).setText("Trạng thái xe");
        _tabLayout.getTabAt(1).setText("Thông tin thiết bị");
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment fills in the same order.
     * The page at position i is the i-th fragment added, and getCount follows the fragment list.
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

    /**
     * Brings the overlay above its siblings before changing its visibility, so when shown it
     * covers the pager. Does nothing if the layout has no ly_loading view.
     */
    protected void showLoading(boolean isShown) {
        if (_loading == null)
            return;
        _loading.bringToFront();
        if (isShown)
            _loading.setVisibility(View.VISIBLE);
        else
            _loading.setVisibility(View.GONE);
    }
}
