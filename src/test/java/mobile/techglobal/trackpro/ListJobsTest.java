/*
 * Drives the logged-in main screen under Robolectric and checks what it shows against the answers
 * of StubServer and the server API. The tests cover the status tabs of the vehicle list, row
 * contents, search, the per-vehicle function menu, live following on the track screen, and the
 * status, detail and info screens. Each test logs in afresh and most reach the list through
 * openList, which selects main tab 2 and waits for rows. row then builds one vehicle's row through
 * the list adapter, so a test can click its buttons. fragment finds attached fragments, and api
 * reads the same JSON the app reads, for comparison.
 */
package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.ProductState;
import mobile.techglobal.trackpro.services.RealTimeTrackingService;
import stubserver.StubServer;

/** Vehicle list by status, search, the per-vehicle function menu, live follow and the vehicle detail screens. */
public class ListJobsTest extends AppTestBase {
    /**
     * IMEIs from the StubServer data, one per case the tests need: moving, staying, expired, not
     * activated, one with a temperature reading (COLD), and FAR, which belongs to user fleet and
     * has an empty server address.
     */
    private static final String MOVING = "860000000000001", STAYING = "860000000000002", EXPIRED = "860000000000006",
            NOT_ACTIVATED = "860000000000007", COLD = "860000000000005", FAR = "860000000000009";

    @Test
    public void listTabShowsVehiclesByStatusWithCounts() {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = app(main);
        ListFragment list = openList(main);
        StubServer s = StubServer.start();
        TabLayout tabs = list.getView().findViewById(R.id.tabs);
        // titles and codes run in parallel: index i is both the tab position and the state code
        // counted there, and code 0 counts every product.
        String[] titles = {"common_all", "common_run", "common_stop", "common_nosignal_2", "common_nogps_2", "common_not_activated_2", "common_expired"};
        int[] codes = {0, 3, 4, 5, 6, 7, 8};
        // counted keeps each tab's text as first shown, so the texts can be compared after both
        // refreshes below.
        String[] counted = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            // For tab 1 this counts the products whose StubServer state is 3, and the tab must
            // read the common_run string, then a space, then "(n)".
            long n = app.Products.stream().filter(p -> code == 0 || s.stateOf(p.gp_uin) == code).count();
            // The assignment inside the assertion records the tab's actual text.
            assertEquals(main.getString(titles[i]) + " (" + n + ")", counted[i] = tabs.getTabAt(i).getText().toString());
        }

        // the staying vehicle's row: plate, IMEI, model, orange status, the server's address
        View row = row(list, 0, STAYING);
        assertEquals(s.plateOf(STAYING), text(row, R.id.gp_name));
        assertEquals("IMEI: " + STAYING, text(row, R.id.gp_uin));
        assertEquals(app.DataItems.get(STAYING).Tracker.Model, text(row, R.id.gp_model));
        assertTrue(text(row, R.id.status).startsWith(main.getString("common_stop")));
        assertEquals(Color.parseColor("#e07b39"), ((TextView) row.findViewById(R.id.status)).getCurrentTextColor());
        // The expected address is the GetDeviceAddresses answer for this IMEI, read as the same
        // user.
        assertEquals(api("apiv1/home/GetDeviceAddresses?username=demo", "demo").get(STAYING).getAsString(), text(row, R.id.address_tv));
        // a vehicle with a temperature sensor shows it
        View cold = row(list, 0, COLD);
        assertEquals(View.VISIBLE, cold.findViewById(R.id.temperature_layout).getVisibility());
        // Expects FuelLevel rounded to two places: 12.345 becomes 1234.5, rounds to 1235, then
        // gives 12.35, shown as "12.35".
        assertEquals(Double.toString(Math.round(app.DataItems.get(COLD).GpsReport.FuelLevel * 100d) / 100d), text(cold, R.id.temperature_tv));

        // a pull without the server keeps the list; pulling with it loads it again, whole after a visit to History
        row.findViewById(R.id.go_to_history).performClick();
        // Consumes the History screen started by the tap, so the later intent checks start clean.
        next(main, HistoryActivity.class);
        ListView all = waitForRows(list, 0);
        ListAdapter before = all.getAdapter();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) all.getParent();
        // With no server the refresh must keep the same adapter instance and leave every tab count
        // as recorded.
        pullDownWithoutServer(app, pull);
        assertSame(before, all.getAdapter());
        for (int i = 0; i < codes.length; i++) assertEquals(counted[i], tabs.getTabAt(i).getText().toString());
        pullDown(pull);
        // A new adapter instance and a finished refresh mark a completed reload, after which the
        // counts must match the first ones again.
        waitFor(() -> all.getAdapter() != before && !pull.isRefreshing());
        for (int i = 0; i < codes.length; i++) assertEquals(counted[i], tabs.getTabAt(i).getText().toString());

        // the Moving tab lists exactly the moving vehicles
        tabs.getTabAt(1).select();
        ListView moving = waitForRows(list, 1);
        Set<String> shown = new HashSet<>();
        // Reads the vehicle IMEIs from the Moving tab's adapter items.
        for (int i = 0; i < moving.getAdapter().getCount(); i++) shown.add(((ProductState) moving.getAdapter().getItem(i)).uin);
        // Set equality, so the tab must hold every moving vehicle and nothing else, in any order.
        assertEquals(app.Products.stream().map(p -> p.gp_uin).filter(u -> s.stateOf(u) == 3).collect(Collectors.toSet()), shown);

        // a row tap shows the vehicle on the map tab
        row(list, 1, MOVING).findViewById(R.id.item_info).performClick();
        // Pager page 0 is the map tab, and the tapped vehicle becomes the current item.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(MOVING, app.CurrentItem.Tracker.Uin);
    }

    @Test
    public void expiredAndNotActivatedRowsAreMarkedAndIgnoreTaps() {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = app(main);
        ListFragment list = openList(main);
        // Kept to prove that the not-activated row's tap does not change the current item.
        DataItemViewModel selected = app.CurrentItem;
        TabLayout tabs = list.getView().findViewById(R.id.tabs);
        tabs.getTabAt(6).select();
        View expired = row(list, 6, EXPIRED);
        assertEquals(main.getString("expire_time_alert"), text(expired, R.id.status));
        assertEquals(Color.RED, ((TextView) expired.findViewById(R.id.status)).getCurrentTextColor());
        expired.findViewById(R.id.item_info).performClick();
        expired.findViewById(R.id.go_to_history).performClick();
        expired.findViewById(R.id.go_to_more).performClick();
        // The pager stays on the list page, no screen starts and the function menu stays hidden,
        // so all three taps were ignored.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, main.findViewById(R.id.layout_fucntions).getVisibility());

        // the not-activated vehicle has no data yet
        tabs.getTabAt(5).select();
        View fresh = row(list, 5, NOT_ACTIVATED);
        // The not-activated vehicle has no DataItem, and its detail and info buttons must do
        // nothing.
        assertNull(app.DataItems.get(NOT_ACTIVATED));
        fresh.findViewById(R.id.go_to_track_detail).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        fresh.findViewById(R.id.item_info).performClick();
        assertSame(selected, app.CurrentItem);
    }

    @Test
    public void searchFindsAVehicleByNameAndJumpsToTheMap() {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = app(main);
        ListFragment list = openList(main);
        View v = list.getView();
        v.findViewById(R.id.search_device_iv).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_search_product).getVisibility());
        // The search count excludes expired vehicles.
        long live = app.DataItems.values().stream().filter(d -> !d.Tracker.Expired).count();
        assertEquals("(" + live + ")", text(v, R.id.tv_devices_count));

        String plate = StubServer.start().plateOf(STAYING);
        ((EditText) v.findViewById(R.id.edt_search)).setText(plate.substring(plate.length() - 5));
        ListView lv = v.findViewById(R.id.lv_search_product);
        assertEquals(1, lv.getAdapter().getCount());
        View hit = lv.getAdapter().getView(0, null, lv);
        assertEquals(plate, text(hit, R.id.tv_product_name));
        assertEquals("IMEI: " + STAYING, text(hit, R.id.tv_product_uin));
        // Tapping the only hit must jump to the map page, select that vehicle and close the search
        // panel.
        lv.performItemClick(hit, 0, 0);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(STAYING, app.CurrentItem.Tracker.Uin);
        assertEquals(View.GONE, v.findViewById(R.id.layout_search_product).getVisibility());
    }

    @Test
    public void searchWithoutMatchShowsNoResultRow() {
        MainActivity main = login("demo", "123456");
        View v = openList(main).getView();
        v.findViewById(R.id.search_device_iv).performClick();
        ((EditText) v.findViewById(R.id.edt_search)).setText("zz-no-such");
        ListView lv = v.findViewById(R.id.lv_search_product);
        // No match still gives one row, a placeholder carrying the no-result text; tapping it must
        // neither close search nor leave the list page.
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(main.getString("common_no_result_alert"), text(row, R.id.tv_product_name));
        lv.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_search_product).getVisibility());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void moreOpensTheFunctionMenuWhoseButtonsOpenTheirScreens() {
        MainActivity main = login("demo", "123456");
        ListFragment list = openList(main);
        row(list, 0, STAYING).findViewById(R.id.go_to_more).performClick();
        // The function menu is a fragment, so its view is awaited before its buttons are used.
        waitFor(() -> fragment(main, DeviceFucntionsFragment.class) != null && fragment(main, DeviceFucntionsFragment.class).getView() != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_fucntions).getVisibility());
        View menu = fragment(main, DeviceFucntionsFragment.class).getView();
        // ids and screens run in parallel; both the device detail and the device info buttons open
        // DeviceStatusAndInformationActivity.
        int[] ids = {R.id.go_to_track_detail, R.id.go_to_history, R.id.go_to_find_car, R.id.go_to_device_detail, R.id.go_to_device_info,
                R.id.go_to_alert, R.id.go_to_downloaded_video_list};
        Class<?>[] screens = {TrackDetailActivity.class, HistoryActivity.class, FindCarActivity.class, DeviceStatusAndInformationActivity.class,
                DeviceStatusAndInformationActivity.class, AlarmsByUin.class, VideoDownloadActivity.class};
        for (int i = 0; i < ids.length; i++) {
            menu.findViewById(ids[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click, and every intent must carry the staying vehicle's IMEI as
            // "uin".
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(STAYING, started.getStringExtra("uin"));
        }
        menu.findViewById(R.id.show_replay_dialog).performClick();
        AlertDialog relay = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(relay.isShowing());
        relay.findViewById(R.id.btn_turn_of_on).performClick();
        // After the toggle button, the relay dialog's title must read relay_close.
        assertEquals(main.getString("relay_close"), ((TextView) relay.findViewById(R.id.tv_title_on_of_acc)).getText().toString());
        relay.findViewById(R.id.btn_cancle).performClick();
        menu.findViewById(R.id.btn_back_page).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layout_fucntions).getVisibility());
    }

    @Test
    public void trackDetailFollowsTheVehicleWithAGrowingTrail() {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = app(main);
        row(openList(main), 0, MOVING).findViewById(R.id.go_to_track_detail).performClick();
        TrackDetailActivity track = next(main, TrackDetailActivity.class);
        GoogleMap map = mapOf(track.findViewById(R.id.mapView1));
        // The track screen shows a single marker, placed at the vehicle's last GPS report.
        waitFor(() -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        DataItemViewModel item = app.DataItems.get(MOVING);
        assertEquals(new LatLng(item.GpsReport.Lat, item.GpsReport.Lng), marker.getPosition());
        assertEquals(StubServer.start().plateOf(MOVING), text(track, R.id.device_name));
        assertEquals(item.GpsReport.Address, text(track, R.id.tv_address));

        // the realtime feed moves the marker and draws a red trail behind it
        Robolectric.buildIntentService(RealTimeTrackingService.class, new Intent(main, RealTimeTrackingService.class)).create().handleIntent();
        LatLng start = marker.getPosition();
        // The trail counts only once a polyline has more than two points and the marker has left
        // its start.
        waitFor(() -> map.getPolylines().stream().anyMatch(p -> p.getPoints().size() > 2) && !marker.getPosition().equals(start));
        Polyline trail = map.getPolylines().stream().filter(p -> p.getPoints().size() > 2).findFirst().get();
        assertEquals(Color.RED, trail.getColor());

        // details pane and map type
        track.findViewById(R.id.btn_open_detail).performClick();
        assertEquals(View.VISIBLE, track.findViewById(R.id.layout_detail).getVisibility());
        track.findViewById(R.id.btn_maptype).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void trackDetailSwitchesVehicleByNextAndBySearch() {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = app(main);
        // Opened straight from an intent carrying the moving vehicle's IMEI, not through the list.
        TrackDetailActivity track = Robolectric.buildActivity(TrackDetailActivity.class,
                new Intent(main, TrackDetailActivity.class).putExtra("uin", MOVING)).setup().get();
        GoogleMap map = mapOf(track.findViewById(R.id.mapView1));
        waitFor(() -> map.getMarkers().size() == 1);
        // "next" cycles through every vehicle once, skipping the expired ones
        Set<String> shown = new HashSet<>();
        // Clicks next once per DataItem and collects the names; with 9 items and 1 expired, the 9
        // clicks must show exactly the 8 live names, and the set absorbs repeats after wrapping.
        for (int i = 0; i < app.DataItems.size(); i++) {
            track.findViewById(R.id.btn_next).performClick();
            shown.add(text(track, R.id.device_name));
        }
        assertEquals(app.DataItems.values().stream().filter(d -> !d.Tracker.Expired).map(d -> d.Tracker.Name).collect(Collectors.toSet()), shown);

        track.findViewById(R.id.iv_select_device).performClick();
        assertEquals(View.VISIBLE, track.findViewById(R.id.layout_search_product).getVisibility());
        ((EditText) track.findViewById(R.id.edt_search)).setText(StubServer.start().plateOf(STAYING));
        ListView lv = track.findViewById(R.id.lv_search_product);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // Selecting from search must rename the screen, move the marker to that vehicle's last
        // report and close the panel.
        DataItemViewModel staying = app.DataItems.get(STAYING);
        assertEquals(staying.Tracker.Name, text(track, R.id.device_name));
        assertEquals(new LatLng(staying.GpsReport.Lat, staying.GpsReport.Lng), map.getMarkers().get(0).getPosition());
        assertEquals(View.GONE, track.findViewById(R.id.layout_search_product).getVisibility());
    }

    @Test
    public void statusAndInformationShowTheServersVehicleInfo() {
        MainActivity main = login("demo", "123456");
        row(openList(main), 0, STAYING).findViewById(R.id.go_to_device_info).performClick();
        DeviceStatusAndInformationActivity screen = next(main, DeviceStatusAndInformationActivity.class);
        waitFor(() -> fragment(screen, DeviceInformationFragment.class) != null && fragment(screen, DeviceInformationFragment.class).getView() != null);
        // The screen's fields are compared with the getvehicleinfo answer for the same vehicle.
        JsonObject info = api("apiv1/home/getvehicleinfo?uin=" + STAYING, "demo");
        TabLayout tabs = screen.findViewById(R.id.tabs);
        // The first tab's title is this fixed string, not a resource lookup.
        assertEquals("Trạng thái xe", tabs.getTabAt(0).getText().toString());
        View status = fragment(screen, DeviceStatusFragment.class).getView();
        assertEquals(info.get("plateNumber").getAsString(), text(status, R.id.tv_device_name));
        // Speed is shown as the integer followed by "km/h" with no space.
        assertEquals(info.get("speed").getAsInt() + "km/h", text(status, R.id.tv_device_speed));
        assertEquals(info.get("address").getAsString(), text(status, R.id.tv_device_address));
        assertEquals(info.get("province").getAsString(), text(status, R.id.tv_manager_unit));
        assertEquals(info.get("door").getAsString(), text(status, R.id.tv_device_door));
        assertEquals(info.get("airCondition").getAsString(), text(status, R.id.tv_device_aircondition));
        assertEquals(info.get("driverName").getAsString(), text(status, R.id.tv_driver_name));
        assertEquals(info.get("phone").getAsString(), text(status, R.id.tv_driver_phone));
        View device = fragment(screen, DeviceInformationFragment.class).getView();
        assertEquals(STAYING, text(device, R.id.tv_device_imei));
        assertEquals(info.get("model").getAsString(), text(device, R.id.tv_device_name));
        assertEquals(info.get("expiredDate").getAsString(), text(device, R.id.tv_end_date));
        assertEquals(info.get("simType").getAsString(), text(device, R.id.tv_sim_type));
        assertEquals(info.get("gprs").getAsString(), text(device, R.id.tv_device_gprs));

        // turning the phone re-creates both pages; an unknown vehicle's empty answer still hides the spinner
        ActivityController<DeviceStatusAndInformationActivity> turned = Robolectric.buildActivity(DeviceStatusAndInformationActivity.class, screen.getIntent()).setup();
        waitFor(() -> fragment(turned.get(), DeviceInformationFragment.class) != null);
        turned.recreate();
        waitFor(() -> ((TabLayout) turned.get().findViewById(R.id.tabs)).getTabCount() == 2 && turned.get().findViewById(R.id.ly_loading).getVisibility() == View.GONE);
        // An IMEI the server does not know, whose empty answer must still hide the loading view.
        DeviceStatusAndInformationActivity unknown = Robolectric.buildActivity(DeviceStatusAndInformationActivity.class,
                new Intent(main, DeviceStatusAndInformationActivity.class).putExtra("uin", "000")).setup().get();
        waitFor(() -> unknown.findViewById(R.id.ly_loading).getVisibility() == View.GONE);
    }

    @Test
    public void statusWithoutAddressOffersTheGeocoderLink() {
        MainActivity main = login("fleet", "fleet2024");
        row(openList(main), 0, FAR).findViewById(R.id.go_to_device_info).performClick();
        DeviceStatusAndInformationActivity screen = next(main, DeviceStatusAndInformationActivity.class);
        waitFor(() -> fragment(screen, DeviceStatusFragment.class) != null && fragment(screen, DeviceStatusFragment.class).getView() != null);
        // The fleet user's FAR vehicle has an empty address on the server, which makes the screen
        // offer the address link in green.
        assertEquals("", api("apiv1/home/getvehicleinfo?uin=" + FAR, "fleet").get("address").getAsString());
        TextView address = fragment(screen, DeviceStatusFragment.class).getView().findViewById(R.id.tv_device_address);
        assertEquals(screen.getString("realtime_view_address"), address.getText().toString());
        assertEquals(Color.parseColor("#4CAF50"), address.getCurrentTextColor());
        // the phone's geocoder finds nothing here, so the link stays for another try
        address.performClick();
        assertEquals(screen.getString("realtime_view_address"), address.getText().toString());
    }

    @Test
    public void deviceDetailShowsTheVehicleAndCallsItsDriver() {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = app(main);
        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent(main, DeviceDetailActivity.class).putExtra("uin", MOVING)).setup().get();
        JsonObject info = api("apiv1/home/getvehicleinfo?uin=" + MOVING, "demo");
        assertEquals(info.get("plateNumber").getAsString(), text(detail, R.id.tv_plate_number));
        assertEquals(MOVING, text(detail, R.id.tv_device_imei));
        assertEquals(info.get("model").getAsString(), text(detail, R.id.tv_device_name));
        assertEquals(info.get("expiredDate").getAsString(), text(detail, R.id.tv_device_end_date));
        assertEquals(item(app, MOVING).GpsReport.Address, text(detail, R.id.tv_device_address));
        assertEquals(info.get("driverName").getAsString(), text(detail, R.id.tv_driver_name));
        String phone = info.get("phone").getAsString();
        assertEquals(phone, text(detail, R.id.tv_driver_phone));

        // without the call permission it asks for it; with it the phone dials the driver
        detail.findViewById(R.id.tv_driver_phone).performClick();
        // Without the permission, the click must start some intent other than a call, and the last
        // permission request must be CALL_PHONE.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(detail).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        // The grant goes on the application's shadow, after which a second click dials "tel:" plus
        // the driver's phone.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.tv_driver_phone).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + phone, call.getDataString());
    }

    @Test
    public void deviceInfoShowsTheProductOrNoInformation() {
        MainActivity main = login("demo", "123456");
        Product p = app(main).Products.stream().filter(x -> x.gp_uin.equals(STAYING)).findFirst().get();
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class,
                new Intent(main, DeviceInfoActivity.class).putExtra("uin", STAYING)).setup().get();
        assertEquals(StubServer.start().plateOf(STAYING), text(info, R.id.tv_plate_number));
        assertEquals(p.gp_model, text(info, R.id.tv_device_name));
        assertEquals(STAYING, text(info, R.id.tv_device_imei));
        assertEquals(p.gp_phone, text(info, R.id.tv_sim_number));
        // Expects gp_enddate in the form YYYY-MM-DDThh:mm:ss, shown as DD/MM/YYYY hh:mm:ss:
        // characters 8–10 give the day, 5–7 the month, 0–4 the year and 11–19 the time.
        assertEquals(p.gp_enddate.substring(8, 10) + "/" + p.gp_enddate.substring(5, 7) + "/" + p.gp_enddate.substring(0, 4)
                + " " + p.gp_enddate.substring(11, 19), text(info, R.id.tv_end_date));

        DeviceInfoActivity unknown = Robolectric.buildActivity(DeviceInfoActivity.class,
                new Intent(main, DeviceInfoActivity.class).putExtra("uin", "000")).setup().get();
        // For an unknown IMEI, the plate and IMEI fields both show the alert_4 text.
        assertEquals(main.getString("alert_4"), text(unknown, R.id.tv_plate_number));
        assertEquals(main.getString("alert_4"), text(unknown, R.id.tv_device_imei));
    }

    // ---- helpers ----
    private static TrackProApplication app(MainActivity main) { return (TrackProApplication) main.getApplication(); }

    /**
     * A plain lookup in DataItems by IMEI.
     */
    private static DataItemViewModel item(TrackProApplication app, String uin) { return app.DataItems.get(uin); }

    /** Taps the list tab of the main screen and waits for the first status tab's rows. */
    private static ListFragment openList(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Selecting main tab 2 adds ListFragment, and its view is awaited before the rows are
        // searched.
        waitFor(() -> fragment(main, ListFragment.class) != null && fragment(main, ListFragment.class).getView() != null);
        ListFragment list = fragment(main, ListFragment.class);
        // Returns only once the first status tab has rows, so callers can pick rows at once.
        waitForRows(list, 0);
        return list;
    }

    /** The rows list of status tab i once it is filled. */
    private static ListView waitForRows(ListFragment list, int i) {
        ViewPager pager = list.getView().findViewById(R.id.products_viewpager);
        // Takes the status page at position i from the pager's adapter and polls until its list
        // has an adapter and at least one row, so a status tab with no vehicles never ends this
        // wait.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
        waitFor(() -> page.getView() != null && ((ListView) page.getView().findViewById(R.id.lv_products)).getAdapter() != null
                && ((ListView) page.getView().findViewById(R.id.lv_products)).getAdapter().getCount() > 0);
        return page.getView().findViewById(R.id.lv_products);
    }

    /** The row of status tab i for a vehicle, as the list's adapter builds it. */
    private static View row(ListFragment list, int i, String uin) {
        // A linear scan matching each adapter item's uin; passing null as the recycled view makes
        // the adapter build a fresh row.
        ListView lv = waitForRows(list, i);
        ListAdapter a = lv.getAdapter();
        for (int k = 0; k < a.getCount(); k++)
            if (((ProductState) a.getItem(k)).uin.equals(uin)) return a.getView(k, null, lv);
        // A missing vehicle fails the test here rather than returning null.
        throw new AssertionError("no row for " + uin);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        // Returns the first attached fragment of the type, or null, which the waitFor conditions
        // test for.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        return null;
    }

    /** A GET on the stand-in server as the given user. */
    private static JsonObject api(String path, String user) {
        try {
            // Prefixes "/" onto the path and rethrows IOException unchecked, so the tests and
            // lambdas need no throws clause.
            return callJson(user, "/" + path).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
