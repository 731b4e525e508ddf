/*
 * Builds the account tab. It shows the current user id and app version, opens profile, config,
 * store-update and guide screens, and fills the support and feedback panels with fragments. Log
 * out resets the application's data and writes the reset settings back to the "Settings"
 * preferences that MainActivity reads for automatic login, then opens SettingActivity.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment to show the account menu.
 */
public class MineFragment extends FragmentBase{
    private BaseActivity _base;
    private TrackProApplication _app;
    private TextView _currentVersion;
    private TextView _username;
    private RelativeLayout _goToInfoProfile;
    private RelativeLayout _goToSupportContact;
    private RelativeLayout _goToFeedback;
    private RelativeLayout _goToConfig;
    private RelativeLayout _goToUpdate;
    private RelativeLayout _goToTrackProGuide;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine_fragment, container, false);
        _base = (BaseActivity) getActivity();
        _app = (TrackProApplication) getActivity().getApplication();

        _goToInfoProfile = (RelativeLayout) view.findViewById(R.id.go_to_info_profile);
        _goToSupportContact = (RelativeLayout) view.findViewById(R.id.go_to_support_contact);
        _goToFeedback = (RelativeLayout) view.findViewById(R.id.go_to_feedback);
        _goToConfig = (RelativeLayout) view.findViewById(R.id.go_to_config);
        _goToUpdate = (RelativeLayout) view.findViewById(R.id.checkUpdate);
        _goToTrackProGuide = (RelativeLayout) view.findViewById(R.id.go_to_track_pro_guide);

        _currentVersion = (TextView)view.findViewById(R.id.currentVersion);
        _username = (TextView)view.findViewById(R.id.user_name);
        // Shows an empty name when no user is loaded.
        _username.setText(_app.CurrentUser != null ? _app.CurrentUser.gu_userid : "");

        // Log out button.
        LinearLayout logoutLayout = view.findViewById(R.id.logout_btn_view);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // clear data
                    _app.defaultInitialize();
                    SaveSettings(_app);
                    // goto Setting Activity to show Setting.
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        _goToInfoProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // goto Profile Activity to show the profile.
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);
            }
        });

        // Looked up in this fragment's own view; the panel is made visible only after the support
        // fragment is placed into it.
        final LinearLayout layoutSupport = view.findViewById(R.id.layout_support);
        _goToSupportContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment currentFragment = new SupportFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.layout_support, currentFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Being on the back stack lets the Back button remove the support panel's
                // fragment.
                transaction.addToBackStack(null);
                transaction.commit();
                layoutSupport.setVisibility(View.VISIBLE);
            }
        });

        // Unlike the support panel, this one is looked up in the hosting activity's layout, not in
        // this fragment's view.
        final LinearLayout layoutFeedback = getActivity().findViewById(R.id.layout_feedback);
        _goToFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment currentFragment = new FeedbackFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.layout_feedback, currentFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
                layoutFeedback.setVisibility(View.VISIBLE);
            }
        });

        _goToConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConfigActivity.class);
                startActivity(intent);
            }
        });

        _goToUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getContext().getPackageName();
                try {
                    // The market scheme opens the store app's page for this package; if no app can
                    // handle it, the catch opens the same page in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        _goToTrackProGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://guide.example/huong-dan-su-dung.html"));
                startActivity(browserIntent);
            }
        });

        try {
            // Version text is "<label>: <versionName>"; if the package lookup fails, the text is
            // left as the layout set it.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            _currentVersion.setText(_base.getString("setting_version") + ": " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Writes username, password and server under the keys that MainActivity.getSettingData reads;
     * the "subscribe" flag is not written here. commit writes synchronously before the next screen
     * is opened.
     */
    public void SaveSettings(TrackProApplication app) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        editor.putString("username", app.Settings.Username);
        editor.putString("password", app.Settings.Password);
        editor.putString("server", app.Settings.ServerAddress);
        editor.commit();
    }
}
