/*
 * Starts the app's login screen under Robolectric and logs in to the server and user named by
 * system properties, or the defaults. It reports either the login screen's toast or the main
 * screen's tab titles, then each marker on the map with its vehicle.
 */
package mobile.techglobal.trackpro;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import mobile.techglobal.trackpro.models.DataItemViewModel;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The start command (see README): runs the app from its launcher against the stand-in server,
 * logs in with -Dapp.server, -Dapp.user and -Dapp.password, and prints what the main screen shows.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void run() {
        // System properties override the defaults; SERVER comes from AppTestBase.
        String server = System.getProperty("app.server", SERVER);
        String user = System.getProperty("app.user", "demo");
        SettingActivity setting = openLoginScreen();
        type(setting, R.id.server_input, server);
        type(setting, R.id.username_input, user);
        type(setting, R.id.password_input, System.getProperty("app.password", "123456"));
        setting.findViewById(R.id.btn_login).performClick();
        // Either outcome ends the wait: a toast from the login screen, or a started activity
        // meaning the login went through.
        waitFor(() -> lastToast() != null || shadowOf(setting).peekNextStartedActivity() != null);
        // No started activity means the login did not move on, so only the toast is printed.
        if (shadowOf(setting).peekNextStartedActivity() == null) {
            System.out.println("Login screen says: " + lastToast());
            return;
        }
        MainActivity main = next(setting, MainActivity.class);

        System.out.println("Logged in to " + server + " as " + user + ". Main screen tabs:");
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("  [" + i + "] " + tabs.getTabAt(i).getText());

        // getMapAsync hands the map to a callback, so an AtomicReference carries it out of the
        // lambda; the wait also needs markers, since they appear only after vehicle data has
        // loaded.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(map::set);
        waitFor(() -> map.get() != null && !map.get().getMarkers().isEmpty());
        System.out.println("Vehicles on the map tab:");
        TrackProApplication app = (TrackProApplication) main.getApplication();
        for (Marker marker : map.get().getMarkers()) {
            // The marker's snippet is the key into DataItems; a marker whose snippet is not a key
            // is reported as a cluster.
            DataItemViewModel item = app.DataItems.get(marker.getSnippet());
            System.out.println("  " + (item == null ? "a cluster" : item.Tracker.Name + " (" + marker.getSnippet() + ")")
                    + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
        }
    }
}
