/*
 * Hosts three swipeable pages of the selected device's camera files behind a tab strip, and builds
 * them all once in onCreate. The first page's fragment is kept in a field so that the
 * time-selector button can jump to that page and open its date picker. The back button runs the
 * normal back handling.
 */
package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The camera files of app.CurrentItem: snapshots of a chosen day, all snapshots page by page, and
 * the recorded clips of Jimi cameras.
 */
public class CameraActivity extends BaseActivity {

    /**
     * Kept as a field rather than created inside the adapter, so the time-selector click handler
     * reaches the same instance that the pager shows.
     */
    private final CameraImageFragment2 _imagesByDay = new CameraImageFragment2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every page's view alive while any one page is
        // shown, so switching tabs does not recreate their views.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // The array is built once per adapter, so getItem returns the same instances every
            // time. position stays within 0 to 2 because the pager asks only below getCount.
            private final Fragment[] _fragments = {_imagesByDay, new CameraImageFragment(), new CameraVideoFragment()};
            private final String[] _titles = {"Ảnh theo ngày", "Tất cả ảnh", "Video"};

            @Override
            public Fragment getItem(int position) {
                return _fragments[position];
            }

            @Override
            public int getCount() {
                return _fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return _titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        findViewById(R.id.time_selector_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to page 0 first makes the picker open over the by-day page it belongs
                // to.
                viewPager.setCurrentItem(0);
                _imagesByDay.openTimePicker();
            }
        });
        findViewById(R.id.btn_back_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
