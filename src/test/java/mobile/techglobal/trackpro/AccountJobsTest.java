/*
 * Robolectric tests that drive the account screens end to end against a stub server at SERVER:
 * login, auto-login and session renewal, sign-up by scanned code, logout, profile, password
 * change, switching to sub-accounts, the alert config, leaving the app, and the Mine tab's
 * support, feedback, update, guide and advertisement entries. AppTestBase helpers such as login,
 * submitLogin, type, text, lastToast, next and waitFor do the tapping and waiting. The private
 * helpers below add tab switching, view tree walking, raw HTTP calls and reflective field writes.
 * Values that are not fixed text are read back from the same server, so the checks follow the
 * stub's data.
 */
package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.models.User;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/** Account, support and app jobs (issues 3 and 11), driven from the launcher like a user. */
public class AccountJobsTest extends AppTestBase {

    // ---- job 1: log in ----

    @Test
    public void loginSavesTheAccountAndMineShowsUserAndVersion() throws Exception {
        MainActivity main = login("demo", "123456");
        // The account must be written to both preference files, each under the same three keys.
        for (String prefs : new String[]{"Settings", "LastAccountKey"}) {
            SharedPreferences p = main.getSharedPreferences(prefs, 0);
            assertEquals("demo", p.getString("username", ""));
            assertEquals("123456", p.getString("password", ""));
            assertEquals(SERVER, p.getString("server", ""));
        }
        // Tab index 4 is the Mine tab. tab() waits until its fragment has a view.
        View mine = tab(main, 4, MineFragment.class).getView();
        assertEquals("demo", text(mine, R.id.user_name));
        // The version is read from the installed package, so this check needs no change when the
        // build's version changes.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals(main.getString("setting_version") + ": " + version, text(mine, R.id.currentVersion));
    }

    @Test
    public void loginRefusesEmptyFieldsAndReportsAnUnreachableServer() {
        SettingActivity setting = openLoginScreen();
        // An empty password must stop before any request: only the toast appears and no screen is
        // started.
        submitLogin(setting, "demo", "");
        assertEquals(setting.getString("login_alert3"), lastToast());
        assertNull(shadowOf(setting).peekNextStartedActivity());

        type(setting, R.id.password_input, "123456");
        // Port 1 on localhost is normally closed, so the request fails quickly and the
        // unreachable-server alert is expected.
        type(setting, R.id.server_input, "localhost:1");
        setting.findViewById(R.id.btn_login).performClick();
        // The failure is reported after the network call returns, not during performClick, so the
        // toast is polled.
        waitFor(() -> setting.getString("login_alert1").equals(lastToast()));
        assertNull(shadowOf(setting).peekNextStartedActivity());
    }

    // ---- job 2: auto-login ----

    @Test
    public void launchWithSavedAccountLogsInByItself() {
        // The earlier login leaves a saved account, which the fresh StartActivity then uses
        // without any input.
        login("demo", "123456");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = next(start, MainActivity.class);
        assertEquals("demo", ((TrackProApplication) main.getApplication()).CurrentUser.gu_userid);
    }

    @Test
    public void backAfterMoreThanAMinuteAwayGoesThroughStart() throws Exception {
        ActivityController<MainActivity> c = enter("demo", "123456");
        MainActivity main = c.get();
        set(BaseActivity.class, null, "sessionDepth", 1);
        // A quick stop and restart must not send the user anywhere.
        c.pause().stop().restart().resume();
        assertNull(shadowOf(main).peekNextStartedActivity());

        c.pause().stop();
        set(BaseActivity.class, null, "_wentBackgroundTime", new Date(System.currentTimeMillis() - 61000));
        c.restart().resume();
        // The return goes through StartActivity, which logs in again and opens MainActivity.
        StartActivity start = next(main, StartActivity.class);
        next(start, MainActivity.class);
    }

    @Test
    public void resumeAfterTenMinutesGetsANewToken() throws Exception {
        ActivityController<MainActivity> c = enter("demo", "123456");
        TrackProApplication app = (TrackProApplication) c.get().getApplication();
        // A known stale value makes the renewal visible: the test ends only when the token equals
        // the one the stub issues for demo.
        app.AccessToken = "stale";
        c.pause();
        // Pausing marks the app as in the background asynchronously, so the flag is polled.
        waitFor(() -> app.wasInBackground);
        set(MainActivity.class, c.get(), "_lastShowing", new Date(System.currentTimeMillis() - 11 * 60000));
        c.resume();
        String token = StubServer.start().tokenFor("demo");
        waitFor(() -> token.equals(app.AccessToken));
    }

    // ---- job 3: sign up by barcode ----

    @Test
    public void scannedBarcodeCreatesAnAccountThatCanLogIn() {
        SettingActivity setting = openLoginScreen();
        type(setting, R.id.server_input, SERVER);
        // The scan button must start the barcode scanner's capture screen. Its result is then fed
        // back by hand.
        setting.findViewById(R.id.barcode_scan_btn).performClick();
        Intent scan = shadowOf(setting).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // SCAN_RESULT carries the scanned code, which must reach the account creation screen's uin
        // field.
        shadowOf(setting).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "860000000000099"));
        AccountCreationActivity create = next(setting, AccountCreationActivity.class);
        assertEquals("860000000000099", text(create.getWindow().getDecorView(), R.id.uin_edt));

        type(create, R.id.account_name_edt, "newdriver");
        type(create, R.id.password_edt, "Bus+2025");
        type(create, R.id.confirm_password_edt, "Bus+2025");
        type(create, R.id.plate_number_edt, "29D-246.80");
        // A successful creation returns to login with the new name and password already filled in.
        create.findViewById(R.id.ac_creation_btn).performClick();
        SettingActivity back = next(create, SettingActivity.class);
        assertEquals("newdriver", text(back.getWindow().getDecorView(), R.id.username_input));
        assertEquals("Bus+2025", text(back.getWindow().getDecorView(), R.id.password_input));

        submitLogin(back, "newdriver", "Bus+2025");
        TrackProApplication app = (TrackProApplication) next(back, MainActivity.class).getApplication();
        assertEquals("newdriver", app.CurrentUser.gu_userid);
        // The plate number typed at sign-up becomes the name of the new user's first product.
        assertEquals("29D-246.80", app.Products.get(0).gp_name);
    }

    @Test
    public void accountCreationChecksPasswordsNameAndServerAnswer() {
        Intent intent = new Intent().putExtra("uin", "860000000000098").putExtra("url", SERVER);
        AccountCreationActivity create = Robolectric.buildActivity(AccountCreationActivity.class, intent).setup().get();
        // Each click changes one more field, so each toast proves one check and their order: a
        // password mismatch is reported before an empty name.
        type(create, R.id.account_name_edt, "");
        type(create, R.id.password_edt, "a1");
        type(create, R.id.confirm_password_edt, "a2");
        create.findViewById(R.id.ac_creation_btn).performClick();
        assertEquals("Vui lòng kiểm tra lại thông tin mật khẩu !", lastToast());
        type(create, R.id.confirm_password_edt, "a1");
        create.findViewById(R.id.ac_creation_btn).performClick();
        assertEquals("Tên tài khoản không được để trống !", lastToast());
        // demo already exists, so the server's refusal names it and no screen opens.
        type(create, R.id.account_name_edt, "demo");
        create.findViewById(R.id.ac_creation_btn).performClick();
        waitFor(() -> lastToast().contains("demo"));
        assertNull(shadowOf(create).peekNextStartedActivity());

        // The same uin is sent to an unreachable server, which must give the connection alert and
        // keep the screen open.
        intent.putExtra("url", "localhost:1");
        AccountCreationActivity offline = Robolectric.buildActivity(AccountCreationActivity.class, intent).setup().get();
        type(offline, R.id.account_name_edt, "driver2");
        type(offline, R.id.password_edt, "a1");
        type(offline, R.id.confirm_password_edt, "a1");
        offline.findViewById(R.id.ac_creation_btn).performClick();
        waitFor(() -> offline.getString("login_alert1").equals(lastToast()));
        assertNull(shadowOf(offline).peekNextStartedActivity());
    }

    // ---- job 4: log out ----

    @Test
    public void logoutFromMineClearsTheSessionAndTheSavedLogin() {
        MainActivity main = login("demo", "123456");
        // The logout row on Mine must clear the user and the saved password, so a new
        // StartActivity lands on the login screen.
        tab(main, 4, MineFragment.class).getView().findViewById(R.id.logout_btn_view).performClick();
        next(main, SettingActivity.class);
        assertNull(((TrackProApplication) main.getApplication()).CurrentUser.gu_userid);
        // The default "x" makes a missing key fail the check; only a stored empty string passes.
        assertEquals("", main.getSharedPreferences("Settings", 0).getString("password", "x"));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        next(start, SettingActivity.class);
    }

    // ---- jobs 5 and 4: profile, and log out from it ----

    @Test
    public void profileShowsTheServersAccountAndLogsOut() throws Exception {
        MainActivity main = login("demo", "123456");
        tab(main, 4, MineFragment.class).getView().findViewById(R.id.go_to_info_profile).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        // The expected profile values come from the same endpoint over HTTP, so the test follows
        // whatever the stub holds for demo.
        JsonObject u = json(http("ApiV1/home/GetCurrentUserInfo", "demo")).getAsJsonObject();
        View v = profile.getWindow().getDecorView();
        assertEquals("demo", text(v, R.id.account_name));
        assertEquals(CommonHelper.getAccountType(u.get("gu_admin").getAsInt()), text(v, R.id.account_type));
        // The server's ISO date-time is reformatted to day/month/year before comparing.
        assertEquals(LocalDateTime.parse(u.get("gu_begin_date").getAsString()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                text(v, R.id.created_date));
        assertEquals(u.get("gu_fullname").getAsString(), text(v, R.id.user_name));
        assertEquals(u.get("gu_phone").getAsString(), text(v, R.id.user_phone));
        assertEquals(u.get("gu_mail_host").getAsString(), text(v, R.id.user_mail));
        assertEquals(u.get("gu_company").getAsString(), text(v, R.id.company_name));
        assertEquals(u.get("gu_address").getAsString(), text(v, R.id.user_address));

        profile.findViewById(R.id.btn_logout).performClick();
        next(profile, SettingActivity.class);
        // Logging out from the profile clears the saved username as well.
        assertEquals("", main.getSharedPreferences("Settings", 0).getString("username", "x"));
    }

    // ---- job 6: change password ----

    @Test
    public void changePasswordChecksTheFieldsAndTheNewOneLogsIn() throws Exception {
        // A fresh account is created directly on the server, so changing its password leaves
        // demo's login, used by the other tests, untouched.
        new OkHttpClient().newCall(new Request.Builder().url("http://" + SERVER + "/ApiV1/Home/ScanToCreate").post(new FormBody.Builder()
                .add("username", "pwuser").add("password", "old111").add("confirmPassword", "old111").add("uin", "860000000000097")
                .build()).build()).execute().close();
        MainActivity main = login("pwuser", "old111");
        tab(main, 4, MineFragment.class).getView().findViewById(R.id.go_to_info_profile).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        profile.findViewById(R.id.btn_go_to_change_password).performClick();
        ChangePasswordActivity change = next(profile, ChangePasswordActivity.class);

        // Each click after one more field change triggers one check, in this order: empty fields,
        // wrong current password, mismatched confirmation.
        change.findViewById(R.id.btn_change_password).performClick();
        assertEquals("Không được để chống trường nào cả.", lastToast());
        type(change, R.id.current_password, "wrong");
        type(change, R.id.new_password, "Bus+2025");
        type(change, R.id.confirm_new_password, "Bus+2025");
        change.findViewById(R.id.btn_change_password).performClick();
        assertEquals("Mật khẩu không chính xác.", lastToast());
        type(change, R.id.current_password, "old111");
        type(change, R.id.confirm_new_password, "new333");
        change.findViewById(R.id.btn_change_password).performClick();
        assertEquals("Mật khẩu mới và xác nhận không khớp nhau.", lastToast());

        type(change, R.id.confirm_new_password, "Bus+2025");
        change.findViewById(R.id.btn_change_password).performClick();
        waitFor(() -> "Đổi mật khẩu thành công.".equals(lastToast()));
        // The stored password is updated, so auto-login keeps working, as the StartActivity step
        // below shows.
        assertEquals("Bus+2025", change.getSharedPreferences("Settings", 0).getString("password", ""));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("pwuser", ((TrackProApplication) next(start, MainActivity.class).getApplication()).CurrentUser.gu_userid);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The old password must now be refused with login_alert2.
        submitLogin(setting, "pwuser", "old111");
        waitFor(() -> setting.getString("login_alert2").equals(lastToast()));
    }

    // ---- job 7: switch user ----

    @Test
    public void switchToSubAccountShowsItsVehicles() throws Exception {
        ActivityController<MainActivity> c = enter("demo", "123456");
        MainActivity main = c.get();
        TrackProApplication app = (TrackProApplication) main.getApplication();
        // The switch-account button sits on the tracking tab, at index 0.
        tab(main, 0, TrackingFragment.class).getView().findViewById(R.id.btn_go_to_swich_account).performClick();
        ActivitySwitchUser sw = next(main, ActivitySwitchUser.class);
        assertEquals("demo", text(sw.getWindow().getDecorView(), R.id.tv_current_user));
        // The user list button appears only after the user tree has loaded.
        waitFor(() -> sw.findViewById(R.id.iv_open_user_list).getVisibility() == View.VISIBLE);

        // Upper-case input finds a lower-case name, so the search ignores case.
        type(sw, R.id.edt_input_search_user, "CHILD");
        sw.findViewById(R.id.iv_button_search_user).performClick();
        ViewGroup found = sw.findViewById(R.id.list_item_searched_layout);
        assertEquals(View.VISIBLE, found.getVisibility());
        // Exactly one match is expected, labelled with the name followed by " (".
        assertEquals(1, found.getChildCount());
        assertTrue(((TextView) found.getChildAt(0)).getText().toString().startsWith("demo-child ("));
        // The main screen is stopped before the switch, as it is while the switch screen sits on
        // top.
        c.pause().stop();
        found.getChildAt(0).performClick();
        waitFor(sw::isFinishing);

        // TreeSets let the uins be compared regardless of order.
        Set<String> uins = new TreeSet<>();
        for (JsonElement p : json(http("ApiV1/home/GetProductsByUser?userName=demo-child", "demo")).getAsJsonArray())
            uins.add(p.getAsJsonObject().get("gp_uin").getAsString());
        assertEquals("demo-child", app.SelectedUsername);
        assertEquals(uins, new TreeSet<>(app.DataItems.keySet()));

        c.restart().resume();
        // getMapAsync hands the map to a callback, so the map is kept in a one-element array and
        // polled.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) tab(main, 0, TrackingFragment.class).getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // There must be one marker for each vehicle of demo-child, each with a position.
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == uins.size());
        for (Marker m : map[0].getMarkers()) assertNotNull(m.getPosition());
    }

    @Test
    public void switchToABlockedAccountShowsTheNoticeAndStays() throws Exception {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = (TrackProApplication) main.getApplication();
        tab(main, 0, TrackingFragment.class).getView().findViewById(R.id.btn_go_to_swich_account).performClick();
        ActivitySwitchUser sw = next(main, ActivitySwitchUser.class);
        waitFor(() -> sw.findViewById(R.id.iv_open_user_list).getVisibility() == View.VISIBLE);
        sw.findViewById(R.id.iv_open_user_list).performClick();
        TextView locked = null;
        // The locked user's row is found by its "locked (" prefix, and the click goes to its
        // parent layout.
        for (View row : views(sw.findViewById(R.id.user_list_layout)))
            if (row instanceof TextView && ((TextView) row).getText().toString().startsWith("locked (")) locked = (TextView) row;
        ((View) locked.getParent()).performClick();
        View loader = sw.findViewById(R.id.loadding);
        // The loader is shown while the notice is fetched.
        assertEquals(View.VISIBLE, loader.getVisibility());

        // The dialog must show the notice the server returns for locked.
        String notice = json(http("ApiV1/home/GetServerNotificationByUser?userName=locked", "demo")).getAsJsonObject()
                .get("notification").getAsString();
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && notice.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        assertFalse(sw.isFinishing());
        // The switch is refused: no user is selected and the activity stays open.
        assertEquals("", app.SelectedUsername);
        assertNull(ActivitySwitchUser.SelectedUser);

        // A notice that can't be fetched ends the wait without a switch, from a tree row and from the first row.
        app.Settings.ServerAddress = "localhost:1";
        // Both kinds of row are tried, so each click path must hide the loader when the fetch
        // fails.
        for (View row : new View[]{(View) locked.getParent(), sw.findViewById(R.id.user_list_first_item)}) {
            row.performClick();
            waitFor(() -> loader.getVisibility() == View.GONE);
        }
        app.Settings.ServerAddress = SERVER;
        assertFalse(sw.isFinishing());
        assertEquals("", app.SelectedUsername);
    }

    @Test
    public void aSubAccountCollapsedWithItsParentOpensAgainWithOneTap() throws Exception {
        MainActivity main = login("demo", "123456");
        tab(main, 0, TrackingFragment.class).getView().findViewById(R.id.btn_go_to_swich_account).performClick();
        ActivitySwitchUser sw = next(main, ActivitySwitchUser.class);
        waitFor(() -> sw.findViewById(R.id.iv_open_user_list).getVisibility() == View.VISIBLE);
        // demo-child gets a sub-account of its own.
        User grandchild = new User();
        // The grandchild's parent is demo-child, so it appears only when demo-child is expanded.
        grandchild.gu_userid = "demo-grandchild";
        grandchild.gu_parent = "demo-child";
        // _users is a private static list. It is read by reflection and changed in place, so the
        // screen's own tree sees the new entry.
        Field users = ActivitySwitchUser.class.getDeclaredField("_users");
        users.setAccessible(true);
        ((java.util.List<User>) users.get(null)).add(grandchild);

        // The first tap opens the tree. The first child of demo-child's row is its arrow, which
        // expands it.
        View root = sw.findViewById(R.id.iv_open_user_list);
        root.performClick();
        userRow(sw, "demo-child").getChildAt(0).performClick();
        assertNotNull(userRow(sw, "demo-grandchild"));
        // Two taps close and reopen the root, collapsing demo-child with it. A single tap on its
        // arrow must then show the grandchild again.
        root.performClick();
        root.performClick();
        userRow(sw, "demo-child").getChildAt(0).performClick();
        assertNotNull(userRow(sw, "demo-grandchild"));
    }

    // ---- settings: alert config ----

    @Test
    public void savingTheConfigShowsEachCallNumberOnce() throws Exception {
        // A separate account keeps the phone number test out of demo's config.
        call("demo", "/ApiV1/Home/ScanToCreate", "username=cfguser&password=cfg111&confirmPassword=cfg111&uin=860000000000096");
        MainActivity main = login("cfguser", "cfg111");
        TrackProApplication app = (TrackProApplication) main.getApplication();
        // commit, unlike apply, writes before returning, so the value is stored before the config
        // screen opens.
        main.getSharedPreferences("Settings", 0).edit().putString("notificationToken", "cfguser-phone-token").commit();
        tab(main, 4, MineFragment.class).getView().findViewById(R.id.go_to_config).performClick();
        ConfigActivity config = next(main, ConfigActivity.class);
        waitFor(() -> config.findViewById(R.id.loadding).getVisibility() == View.GONE);
        config.findViewById(R.id.add_phone_number_btn).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The number is typed into each EditText found in the dialog's view tree.
        for (View v : views(dialog.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText("0912000333");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's click take effect on the screen before saving.
        shadowOf(Looper.getMainLooper()).idle();

        config.findViewById(R.id.btnSaveConfig).performClick();
        // Saving updates the user's notification config asynchronously, so the config is polled.
        waitFor(() -> String.valueOf(app.CurrentUser.gu_notification_config).contains("0912000333"));
        // After the save, the number must be listed once, not once for the add and again after a
        // reload.
        assertEquals(1, ((ViewGroup) config.findViewById(R.id.phone_numbers_layout)).getChildCount());
    }

    // ---- job 8: exit ----

    @Test
    public void doubleBackLeavesTheAppAndASlowSecondBackDoesNot() {
        MainActivity main = login("demo", "123456");
        main.onBackPressed();
        // The first back press only shows a warning.
        assertEquals(main.getString("alert_6"), lastToast());
        // After 2.1 seconds, the next back press must count as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // An immediate further press counts as the second press: the app finishes, opens the home
        // screen and kills its process.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // ---- job 54: support contacts ----

    @Test
    public void supportContactsListTheServersTable() throws Exception {
        MainActivity main = login("demo", "123456");
        View mine = tab(main, 4, MineFragment.class).getView();
        mine.findViewById(R.id.go_to_support_contact).performClick();
        View support = mine.findViewById(R.id.layout_support);
        assertEquals(View.VISIBLE, support.getVisibility());
        // The list and its adapter appear only after the contacts have loaded.
        waitFor(() -> support.findViewById(R.id.contact_listview) != null
                && ((ListView) support.findViewById(R.id.contact_listview)).getAdapter() != null);
        ListView list = support.findViewById(R.id.contact_listview);

        // The contacts come as an HTML table, and jsoup reads it to get the expected values.
        org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(http("ApiV1/home/SupportContact", "demo"));
        org.jsoup.select.Elements rows = doc.getElementsByTag("tr");
        // The list has one row fewer than the table: table row 0 holds the title shown in list row
        // 0, and table row 1 fills that list row's area and hotline.
        assertEquals(rows.size() - 1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(rows.get(0).child(0).text(), text(row, R.id.tv_title_row1));
        assertEquals(rows.get(1).child(0).text(), text(row, R.id.tv_area));
        // Cell 2 of a data row is the hotline; cell 1 is not checked.
        assertEquals(rows.get(1).child(2).text(), text(row, R.id.tv_hotline));

        support.findViewById(R.id.btn_back_page).performClick();
        assertEquals(View.GONE, support.getVisibility());
    }

    // ---- job 55: feedback ----

    @Test
    public void feedbackNeedsAChoiceAndTextThenIsSentAndReset() {
        MainActivity main = login("demo", "123456");
        tab(main, 4, MineFragment.class).getView().findViewById(R.id.go_to_feedback).performClick();
        View panel = main.findViewById(R.id.layout_feedback);
        assertEquals(View.VISIBLE, panel.getVisibility());
        waitFor(() -> panel.findViewById(R.id.btn_submit) != null);

        panel.findViewById(R.id.select_history_error).performClick();
        type(main, R.id.feedback_description, "Cảnh báo tốc độ & vị trí");
        // This submit must be refused with the fixed prompt. A second category is chosen before
        // the next try.
        panel.findViewById(R.id.btn_submit).performClick();
        assertEquals("Vui lòng nhập góp ý của bạn!", lastToast());

        panel.findViewById(R.id.select_slow_active_status).performClick();
        TrackProApplication app = (TrackProApplication) main.getApplication();
        // With the server unreachable, the typed text must stay so the user can send it again.
        app.Settings.ServerAddress = "localhost:1";
        panel.findViewById(R.id.btn_submit).performClick();
        assertEquals("Có lỗi xảy ra! Góp ý của bạn chưa được gửi!", lastToast());
        assertEquals("Cảnh báo tốc độ & vị trí", text(panel, R.id.feedback_description));
        app.Settings.ServerAddress = SERVER;
        panel.findViewById(R.id.btn_submit).performClick();
        assertEquals("Đã gửi thành công góp ý của bạn! Xin cám ơn!", lastToast());
        // Sent feedback clears the text field.
        assertEquals("", text(panel, R.id.feedback_description));
        String sent = StubServer.start().lastFeedback("demo");
        // The stub keeps the last feedback per user, and it must hold both categories and the
        // text.
        assertTrue(sent, sent.contains(",HistoryError") && sent.contains(",SlowActive") && sent.contains("Cảnh báo tốc độ & vị trí"));

        panel.findViewById(R.id.btn_back_page).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    // ---- jobs 56 and 57: update and guide ----

    @Test
    public void checkUpdateOpensTheMarketOrElseTheWebStore() {
        MainActivity main = login("demo", "123456");
        View mine = tab(main, 4, MineFragment.class).getView();
        String pkg = main.getPackageName();
        // With checkActivities on, startActivity fails for any intent nothing resolves, so only
        // intents given a ResolveInfo can be started.
        shadowOf(main.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        // With only the web address resolvable, the update button must fall back to it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        mine.findViewById(R.id.checkUpdate).performClick();
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        // Once the market scheme resolves too, it takes precedence.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        mine.findViewById(R.id.checkUpdate).performClick();
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void guideOpensTheBrowser() {
        MainActivity main = login("demo", "123456");
        tab(main, 4, MineFragment.class).getView().findViewById(R.id.go_to_track_pro_guide).performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http", browse.getData().getScheme());
    }

    // ---- job 58: advertisement ----

    @Test
    public void advertisementTabShowsTheServersOfferAndOpensItsLink() throws Exception {
        MainActivity main = login("demo", "123456");
        TabLayout tabs = main.findViewById(R.id.tabs);
        // demo has an advertisement, so a sixth tab titled menu_advertise is added.
        assertEquals(6, tabs.getTabCount());
        assertEquals(main.getString("menu_advertise"), tabs.getTabAt(5).getText().toString());
        ImageView image = (ImageView) tab(main, 5, AdvertiseFragment.class).getView().findViewById(R.id.advertise_image);
        // The image appears only after it has downloaded, so the test waits for a drawable.
        waitFor(() -> image.getDrawable() != null);
        image.performClick();
        JsonObject ad = json(http("ApiV1/home/GetAdvertiseByUser?userName=demo", "demo")).getAsJsonObject();
        assertEquals("http://" + ad.get("link").getAsString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void noAdvertisementTabForAUserWithoutOne() {
        MainActivity main = login("fleet", "fleet2024");
        // fleet has no offer, so the tab count stays at 5.
        assertEquals(5, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
    }

    // ---- helpers ----

    /** Logs in like AppTestBase.login but keeps the main screen's controller for lifecycle steps. */
    private static ActivityController<MainActivity> enter(String user, String password) {
        SettingActivity setting = openLoginScreen();
        submitLogin(setting, user, password);
        // Waits for login to start the main screen, then builds that screen from the very same
        // intent while keeping its controller.
        waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(setting).getNextStartedActivity()).setup();
    }

    /** Taps a bottom tab and returns its fragment. */
    private static <T extends Fragment> T tab(MainActivity main, int index, Class<T> type) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).view.performClick();
        // The fragment can attach after the click returns, so this waits for one of the requested
        // type with a view, then returns the first of that type.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return type.cast(main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }


    /** The row of a user in the switch screen's tree (the arrow first when it has sub-accounts), or null. */
    private static ViewGroup userRow(ActivitySwitchUser sw, String user) {
        for (View v : views(sw.findViewById(R.id.user_list_layout)))
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(user + " (")) return (ViewGroup) v.getParent();
        return null;
    }

    private static java.util.List<View> views(View v) {
        java.util.List<View> out = new java.util.ArrayList<>();
        out.add(v);
        // The walk is depth-first, with each parent before its children and the root included.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static String http(String path, String user) throws Exception {
        return call(user, "/" + path);
    }

    private static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }

    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // Field.set with a null target writes a static field.
        f.set(target, value);
    }
}
