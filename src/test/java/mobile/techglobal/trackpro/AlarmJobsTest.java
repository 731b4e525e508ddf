/*
 * Robolectric tests that drive the app's alarm, alert-settings, language and notification screens
 * against a stub server, and check what the views show against the JSON that api() fetches for the
 * same API path. Most tests start with login and then reach a screen through taps or by building
 * an activity or service directly. They poll with waitFor until asynchronous loads land, and run
 * the main looper by hand where a click or broadcast must take effect first. The private helpers
 * at the end find an alarm page's list, move the map to the vehicle UIN, open the config screen,
 * resolve a service class, and answer dialogs.
 */
package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.NotificationUtils;
import mobile.techglobal.trackpro.models.Warning;
import mobile.techglobal.trackpro.services.RealTimeTrackingService;
import stubserver.StubServer;

/** Alarm lists, alarm locations, notification settings, language, push and status-bar notifications. */
public class AlarmJobsTest extends AppTestBase {
    /**
     * The vehicle whose alarms several tests read; vehicleAlarms steps the map card forward until
     * the current item carries this uin.
     */
    private static final String UIN = "860000000000002";

    @Test
    public void alarmsTabShowsTheAccountsAlarmsByCategory() throws Exception {
        MainActivity main = login("demo", "123456");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        JsonObject server = api("demo", "home/GetAlarmsByUserV2?username=demo").getAsJsonObject();
        JsonArray importance = server.getAsJsonArray("importance");
        ListView list = alarmPage(main, 3);
        // Both conditions are needed because the sub-tab titles are rewritten after the adapter is
        // set; waiting on the adapter alone could read the titles before their counts appear.
        waitFor(() -> list.getAdapter() != null && ((TabLayout) main.findViewById(R.id.tabs1)).getTabAt(0).getText().toString().contains("("
                + importance.size() + ")"));
        TabLayout tabs = main.findViewById(R.id.tabs1);
        // Each sub-tab title carries the size of one server array ("importance", "device",
        // "system"), while the list on this page holds only the importance entries.
        assertEquals("Quan trọng (" + importance.size() + ")", tabs.getTabAt(0).getText());
        assertEquals("Thiết bị (" + server.getAsJsonArray("device").size() + ")", tabs.getTabAt(1).getText());
        assertEquals("Hệ thống (" + server.getAsJsonArray("system").size() + ")", tabs.getTabAt(2).getText());
        assertEquals(importance.size(), list.getAdapter().getCount());
        assertTrue(importance.size() > 0);
        JsonObject first = importance.get(0).getAsJsonObject();
        View row = list.getAdapter().getView(0, null, list);
        // The content is split at colons: the part before the first colon plus a colon becomes the
        // name, and the part after it the content, so "A:B" shows "A:" and "B".
        String[] content = first.get("vietnameseContent").getAsString().split(":");
        assertEquals(content[0] + ":", text(row, R.id.gp_name_tv));
        assertEquals(content[1], text(row, R.id.tv_content));
        assertEquals(first.get("description").getAsString(), text(row, R.id.tv_description));
        String t = first.get("time").getAsString();
        // For an ISO-style timestamp, characters 11–15 are HH:mm, and the date is rebuilt from the
        // day, month and year fields as dd/MM/yyyy.
        assertEquals(t.substring(11, 16), text(row, R.id.tv_time));
        assertEquals(t.substring(8, 10) + "/" + t.substring(5, 7) + "/" + t.substring(0, 4), text(row, R.id.tv_date));
        // a warning whose text has no colon still gets its row, with the whole text as the name
        Warning plain = new Warning();
        plain.VietnameseContent = "Mất tín hiệu";
        plain.Time = new Date();
        // The adapter is built directly with one hand-made warning, so the colon-less case is
        // checked without needing one on the server.
        View bare = new MyArrayAdapterAlarm(main, R.layout.custom_item_alarm_layout, new ArrayList<>(List.of(plain)), new ArrayList<>(List.of(0))).getView(0, null, list);
        assertEquals("Mất tín hiệu:", text(bare, R.id.gp_name_tv));
        assertEquals("", text(bare, R.id.tv_content));
        // Scans for the first importance entry whose type is 12; if there is none, get() throws
        // and the test fails.
        int overSpeed = 0;
        while (importance.get(overSpeed).getAsJsonObject().get("type").getAsInt() != 12) overSpeed++;
        ImageView icon = list.getAdapter().getView(overSpeed, null, list).findViewById(R.id.warning_icon_img);
        assertEquals(R.drawable.alarm_over_speed, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // a pull without the server keeps the rows and counts; one with it loads the server's again
        Object shown = list.getAdapter();
        String[] titles = {tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()};
        SwipeRefreshLayout pull = (SwipeRefreshLayout) list.getParent();
        pullDownWithoutServer((TrackProApplication) main.getApplication(), pull);
        assertSame(shown, list.getAdapter());
        for (int i = 0; i < 3; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        pullDown(pull);
        // A new adapter object and a stopped spinner together show that the reload finished.
        waitFor(() -> list.getAdapter() != shown && !pull.isRefreshing());
        assertEquals(titles[0], tabs.getTabAt(0).getText().toString());
        assertEquals(importance.size(), list.getAdapter().getCount());
    }

    @Test
    public void mapAlertButtonListsThatVehiclesAlarms() throws Exception {
        AlarmsByUin screen = vehicleAlarms(login("demo", "123456"));
        assertEquals(UIN, screen.getIntent().getStringExtra("uin"));
        ListView list = screen.findViewById(R.id.alarms_lv);
        int count = api("demo", "home/GetAlarmsByUin?uin=" + UIN).getAsJsonArray().size();
        assertTrue(count > 0);
        assertEquals(count, list.getAdapter().getCount());
        // Once the list is filled, the loading overlay is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loading_layout).getVisibility());
    }

    @Test
    public void alarmRowShowsWhereTheAlarmHappened() throws Exception {
        AlarmsByUin screen = vehicleAlarms(login("demo", "123456"));
        JsonObject alarm = api("demo", "home/GetAlarmsByUin?uin=" + UIN).getAsJsonArray().get(0).getAsJsonObject();
        ListView list = screen.findViewById(R.id.alarms_lv);
        // Tapping the first row opens the location screen, whose title is the vehicle's plate and
        // whose map holds one marker at the alarm's lat/lng.
        list.getAdapter().getView(0, null, list).performClick();
        LocationReportActivity location = next(screen, LocationReportActivity.class);
        assertEquals(StubServer.start().plateOf(UIN), text(location.getWindow().getDecorView(), R.id.title_tv));
        GoogleMap map = mapOf(location.findViewById(R.id.mapView));
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(alarm.get("lat").getAsDouble(), alarm.get("lng").getAsDouble()), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void alarmByProductListsTodaysAlertsOfAVehicle() throws Exception {
        MainActivity main = login("demo", "123456");
        // Built directly with an explicit uin extra, so this part does not depend on which vehicle
        // the map shows.
        AlarmByProduct screen = Robolectric.buildActivity(AlarmByProduct.class, new Intent(main, AlarmByProduct.class).putExtra("uin", UIN)).setup().get();
        JsonArray server = api("demo", "home/GetAlarmsInCurrentDay?uin=" + UIN + "&username=demo").getAsJsonArray();
        ListView list = screen.findViewById(R.id.alert_listview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(server.size(), list.getAdapter().getCount());
        assertTrue(server.size() > 0);
        View row = list.getAdapter().getView(0, null, list);
        JsonObject first = server.get(0).getAsJsonObject();
        assertEquals(first.get("alarm").getAsString(), text(row, R.id.tv_alert_name));
        assertEquals("IMEI: " + UIN, text(row, R.id.tv_device_imei));
        assertEquals(StubServer.start().plateOf(UIN), text(row, R.id.tv_status));
        String t = first.get("gpsTime").getAsString();
        // gpsTime keeps everything from index 11 on as the time, followed by the date reordered to
        // dd/MM/yyyy.
        assertEquals(t.substring(11) + " " + t.substring(8, 10) + "/" + t.substring(5, 7) + "/" + t.substring(0, 4), text(row, R.id.tv_time));

        // extras without a uin list the current vehicle's alerts
        String current = ((TrackProApplication) main.getApplication()).CurrentItem.Product.gp_uin;
        AlarmByProduct noUin = Robolectric.buildActivity(AlarmByProduct.class, new Intent(main, AlarmByProduct.class).putExtra("from", "map")).setup().get();
        ListView mine = noUin.findViewById(R.id.alert_listview);
        waitFor(() -> mine.getAdapter() != null);
        assertEquals(api("demo", "home/GetAlarmsInCurrentDay?uin=" + current + "&username=demo").getAsJsonArray().size(), mine.getAdapter().getCount());
    }

    @Test
    public void configSavesTheAlertSettingsWithThePushToken() throws Exception {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = (TrackProApplication) main.getApplication();
        ConfigActivity config = openConfig(main);
        // The first config entry on the server supplies the speed limit shown with a " km/h"
        // suffix.
        JsonObject saved = api("demo", "notificationconfig/GetNotificationConfig?username=demo").getAsJsonObject()
                .getAsJsonArray("notificationConfig").get(0).getAsJsonObject();
        assertEquals(saved.get("speedLimit").getAsInt() + " km/h", text(config.getWindow().getDecorView(), R.id.speedLimit));

        // The token reaches the app through its messaging service; until that has run there is none to send.
        config.findViewById(R.id.btnSaveConfig).performClick();
        assertEquals(config.getString("config_invalid_token"), lastToast());
        // Started services are skipped while they are the realtime tracking service, leaving the
        // intent of the other service started at login; the loop assumes one was started.
        Intent tokenIntent = shadowOf(app).getNextStartedService();
        while (tokenIntent.getComponent().getClassName().endsWith("RealTimeTrackingService")) tokenIntent = shadowOf(app).getNextStartedService();
        // Running that service once stores a token under "notificationToken" in the "Settings"
        // preferences; the length check only confirms a non-trivial token arrived.
        Robolectric.buildService(serviceFor(app, tokenIntent), tokenIntent).create().startCommand(0, 1);
        String token = app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("notificationToken", "");
        assertTrue(token.length() > 20);

        ((android.widget.Switch) config.findViewById(R.id.btn_swich_over_speed)).setChecked(false);
        // With the over-speed switch off, tapping the speed-limit row gives the alert_8 toast.
        config.findViewById(R.id.layoutSpeedLimit).performClick();
        assertEquals(config.getString("alert_8"), lastToast());
        config.findViewById(R.id.layoutAntiThiefTime).performClick();
        // A number is accepted and shown with " giờ"; the later non-number gives the
        // config_invalid_integer toast instead.
        answerDialog("5");
        assertEquals("5 giờ", text(config.getWindow().getDecorView(), R.id.antiThiefTimeTv));
        config.findViewById(R.id.layoutAntiThiefTime).performClick();
        answerDialog("five");
        assertEquals(config.getString("config_invalid_integer"), lastToast());

        LinearLayout phones = config.findViewById(R.id.phone_numbers_layout);
        for (String phone : new String[]{"0912000111", "0912000222"}) {
            config.findViewById(R.id.add_phone_number_btn).performClick();
            answerDialog(phone);
        }
        assertEquals(2, phones.getChildCount());
        ((ViewGroup) phones.getChildAt(0)).getChildAt(1).performClick();
        answerDialog(null);
        assertEquals("0912000222", ((TextView) ((ViewGroup) phones.getChildAt(0)).getChildAt(0)).getText().toString());

        // Now that a token exists, saving finishes the activity and gives the alert_2 toast.
        config.findViewById(R.id.btnSaveConfig).performClick();
        waitFor(config::isFinishing);
        assertEquals(config.getString("alert_2"), lastToast());
        JsonObject mine = null;
        // The server may hold several config entries, so the one carrying this test's token is
        // picked; if none matches, mine stays null and the next line fails.
        for (JsonElement e : api("demo", "notificationconfig/GetNotificationConfig?username=demo").getAsJsonObject().getAsJsonArray("notificationConfig"))
            if (token.equals(e.getAsJsonObject().get("notificationToken").getAsString())) mine = e.getAsJsonObject();
        assertEquals(5, mine.get("antiThiefActiveHours").getAsInt());
        assertEquals(false, mine.get("overSpeedAlarm").getAsBoolean());
        // The phone list is compared as JSON text, so order and quoting both count.
        assertEquals("[\"0912000222\"]", mine.get("phoneListToReceiveCall").toString());

        // The anti-theft switch on the map announces the saved duration (after the reload that follows saving).
        waitFor(() -> app.CurrentUser.gu_notification_config.contains("\"antiThiefActiveHours\":5"));
        main.findViewById(R.id.activate_anti_thief_layout).performClick();
        // endsWith allows text ahead of the formatted message in the toast.
        assertTrue(lastToast(), lastToast().endsWith(String.format(config.getString("msg_actiave_anti_thief"), 5)));
        main.findViewById(R.id.activate_anti_thief_layout).performClick();
    }

    @Test
    public void languageSwitchShowsTheEnglishTexts() {
        MainActivity main = login("demo", "123456");
        ConfigActivity config = openConfig(main);
        assertEquals("Việt Nam", text(config.getWindow().getDecorView(), R.id.tv_lang));
        assertEquals("Lưu", ((TextView) config.findViewById(R.id.btnSaveConfig)).getText().toString());
        // Reopening config after finish shows the English label and button text, so the language
        // choice outlives the activity that made it.
        config.findViewById(R.id.btn_swich_lang).performClick();
        assertEquals("English", text(config.getWindow().getDecorView(), R.id.tv_lang));
        config.finish();
        ConfigActivity again = openConfig(main);
        assertEquals("English", text(again.getWindow().getDecorView(), R.id.tv_lang));
        assertEquals("Save", ((TextView) again.findViewById(R.id.btnSaveConfig)).getText().toString());
    }

    @Test
    public void pushMessageRaisesAnAlarmNotificationThatOpensTheApp() throws Exception {
        MainActivity main = login("demo", "123456");
        String body = api("demo", "home/GetAlarmsByUin?uin=" + UIN).getAsJsonArray().get(0).getAsJsonObject().get("vietnameseContent").getAsString();
        // Setting the package lets serviceFor resolve the app's messaging service from the
        // manifest; the pushed title is not used, since the notification's title is "Cảnh báo".
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(main.getPackageName())
                .putExtra("gcm.notification.title", "ignored").putExtra("gcm.notification.body", body);
        Robolectric.buildService(serviceFor(main, push), push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 1, on channel "101", with the insistent flag set
        // and a content intent aimed at StartActivity.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("101", n.getChannelId());
        assertEquals("Cảnh báo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(StartActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startNotificationShowActionReopensTheApp() {
        // Starting StartActivity posts the app's notification with the show and exit actions in
        // that order.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Notification n = shadowOf((NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationUtils.NOTIFICATION_ID);
        assertEquals(NotificationUtils.SHOW_ACTION, n.actions[0].title.toString());
        assertEquals(NotificationUtils.EXIT_ACTION, n.actions[1].title.toString());
        Intent show = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Earlier started activities are cleared, so the activity peeked next can only come from
        // the show action.
        shadowOf(start.getApplication()).clearNextStartedActivities();
        Robolectric.buildService(NotificationUtils.NotificationActionService.class, show).create().startCommand(0, 1);
        waitFor(() -> shadowOf(start.getApplication()).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(), shadowOf(start.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectivityChangesReachTheNetworkReceiver() {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = (TrackProApplication) main.getApplication();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active network, the broadcast must produce the no-network toast; idling the main
        // looper delivers it first.
        net.setActiveNetworkInfo(null);
        main.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.NoNetworkMessage, lastToast());

        // back online with the realtime service running: the realtime data is loaded again
        Robolectric.buildIntentService(RealTimeTrackingService.class, shadowOf(main).getNextStartedService()).create().handleIntent();
        net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // DataItems is compared by identity, so a replaced list proves the realtime data was
        // loaded again.
        Object items = app.DataItems;
        main.sendBroadcast(change);
        waitFor(() -> app.DataItems != items);
    }

    // ---- helpers ----

    private static JsonElement api(String user, String path) throws Exception {
        // Every API path is sent under the /ApiV1/ prefix for the given user.
        return callJson(user, "/ApiV1/" + path);
    }


    /** The list of the alarm page for a category, once the Alarms tab has built its pages. */
    private static ListView alarmPage(MainActivity main, int category) {
        // A one-element array lets the lambda hand back the list, since locals it captures must be
        // effectively final.
        ListView[] out = new ListView[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof AlarmsFragment)
                    for (Fragment page : f.getChildFragmentManager().getFragments())
                        if (page.getArguments().getInt("category") == category && page.getView() != null) out[0] = page.getView().findViewById(R.id.alarm_lv);
            return out[0] != null;
        });
        return out[0];
    }

    /** The map card's alert button for the vehicle the map shows, with its list loaded. */
    private static AlarmsByUin vehicleAlarms(MainActivity main) {
        // The main looper is idled so the map card is populated before its buttons are pressed.
        shadowOf(Looper.getMainLooper()).idle();
        TrackProApplication app = (TrackProApplication) main.getApplication();
        // Presses "next device" at most 10 times; if UIN is never reached, the alert button still
        // opens the current vehicle's alarms.
        for (int i = 0; i < 10 && !UIN.equals(app.CurrentItem.Product.gp_uin); i++) main.findViewById(R.id.btn_next_device).performClick();
        main.findViewById(R.id.alert).performClick();
        AlarmsByUin screen = next(main, AlarmsByUin.class);
        ListView list = screen.findViewById(R.id.alarms_lv);
        waitFor(() -> list.getAdapter() != null);
        return screen;
    }

    private static ConfigActivity openConfig(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.go_to_config).performClick();
        ConfigActivity config = next(main, ConfigActivity.class);
        waitFor(() -> config.findViewById(R.id.loadding).getVisibility() == View.GONE);
        return config;
    }


    /** The service the manifest names for an intent, as the system would pick it. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceFor(Context context, Intent intent) throws Exception {
        // An explicit component names the class directly; otherwise the package manager resolves
        // the implicit intent from the manifest, as the system would.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : context.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        return (Class<? extends Service>) Class.forName(name);
    }

    /** Types into the open dialog's input (if any) and presses its positive button. */
    private static void answerDialog(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null value only confirms the dialog; otherwise the first EditText found depth-first
        // receives the text.
        if (value != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so the positive button's handlers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Searches depth-first in pre-order and returns the first view of the type, or null when
        // the tree holds none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
