/*
 * Robolectric tests that log in against the stub server and check the map tab: its markers, status
 * card, vehicle picker, map buttons, relay and anti-theft commands, and the expiry, notice and
 * activation dialogs. Each test first calls open or relogin; show then sets the shared main, app,
 * tab and map fields that every later helper reads. Markers are matched to vehicles through their
 * snippet, which holds the uin. Expected figures come from the stub server's own API through get,
 * so a test checks what the screen shows against what the server returns. Tests that change server
 * data put it back themselves.
 */
package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.services.RealTimeTrackingService;
import stubserver.StubServer;

public class MapJobsTest extends AppTestBase {
    /**
     * Prefix of the demo uins: V + 1 concatenates to "860000000000001", V + 2 to
     * "860000000000002", and so on.
     */
    private static final String V = "86000000000000";
    /**
     * Both location permissions, granted together by givePhoneLocation and passed back to
     * onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private MainActivity main;
    private TrackProApplication app;
    private View tab;
    private GoogleMap map;

    private void open(String user, String password) {
        show(login(user, password));
    }

    /** Opens the app again with the saved account: the launcher logs in by itself. */
    private void relogin(Intent launch) {
        // The launcher is built with the given intent, or with none when it is null, and next
        // waits for the MainActivity it starts; show then binds the fields to that new screen.
        show(next(Robolectric.buildActivity(StartActivity.class, launch).setup().get(), MainActivity.class));
    }

    private void show(MainActivity activity) {
        main = activity;
        // Every helper below reads app, tab and map, so show must run before any of them.
        app = (TrackProApplication) main.getApplication();
        // The last TrackingFragment found gives the tab; if none is found, tab keeps the view from
        // the previous call.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TrackingFragment) tab = f.getView();
        // A one-slot array lets the callback hand the map out, since a lambda cannot assign a
        // local variable.
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) tab.findViewById(R.id.mapView)).getMapAsync(g -> m[0] = g);
        // getMapAsync delivers the map later, so the test waits until the callback has run.
        waitFor(() -> m[0] != null);
        map = m[0];
    }

    private Marker marker(String uin) {
        // The loop runs over a snapshot of the markers, so marker changes made by the app during
        // the loop do not affect it. Cluster markers have no snippet and never match.
        for (Marker m : new ArrayList<>(map.getMarkers())) if (uin.equals(m.getSnippet())) return m;
        return null;
    }

    private Set<String> markedUins() {
        Set<String> out = new HashSet<>();
        // Only markers with a snippet count, so the result holds vehicle uins and leaves out
        // cluster markers.
        for (Marker m : new ArrayList<>(map.getMarkers())) if (m.getSnippet() != null) out.add(m.getSnippet());
        return out;
    }

    private void tap(LatLng at) {
        // The LatLng is projected to a screen pixel so the tap lands where the marker is drawn at
        // the current zoom.
        Point p = map.getProjection().toScreenLocation(at);
        View mapView = tab.findViewById(R.id.mapView);
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later, both at the same pixel, make a tap rather than
        // a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** Zooms in on the vehicle and taps its marker, as a user picks it on the map. */
    private void pick(String uin) {
        // The marker may not be drawn yet after login.
        waitFor(() -> marker(uin) != null);
        // Zoom 20 keeps the vehicle out of any cluster, so its own marker is the one tapped.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker(uin).getPosition(), 20));
        // The marker is looked up again after the camera move, because moving the camera can
        // replace the markers on the map.
        waitFor(() -> marker(uin) != null);
        tap(marker(uin).getPosition());
        // The status card's root view turns visible once the tap has selected the vehicle.
        waitFor(() -> tab.findViewById(R.id.root).getVisibility() == View.VISIBLE);
    }

    private String hint(int id) {
        // String.valueOf turns a missing hint into "null", so a failed comparison shows that text
        // and does not throw.
        return String.valueOf(((TextView) tab.findViewById(id)).getHint());
    }

    private void click(int id) {
        assertTrue(tab.findViewById(id).performClick());
    }

    private static Dialog dialogWith(int id) {
        // The first dialog that is still showing and contains the view is returned, or null when
        // none does; closed dialogs stay in the shown list and are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) return d;
        return null;
    }

    private static JsonElement get(String user, String path) {
        try {
            // Checked exceptions are wrapped in an AssertionError so that get can be called inside
            // waitFor lambdas and a failed call fails the test.
            return callJson(user, "/" + path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject lastReport(String user, String uin) {
        // The response is an object keyed by uin, so the vehicle's last report is read by its uin.
        return get(user, "ApiV1/home/GetLastReports?username=" + user).getAsJsonObject().getAsJsonObject(uin);
    }

    private static int state(String uin) {
        // The tests read this state number as follows: 3 to 5 means the vehicle is live on the
        // map, and 7 means it is waiting for activation.
        return StubServer.start().stateOf(uin);
    }

    private Intent nextStarted() {
        // Peeking leaves the intent in the queue; the get that follows removes it, so each call
        // returns the next activity started.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private void startRealtime() {
        // Login queues the realtime service's start, and this takes that intent and checks it is
        // the service.
        Intent sent = shadowOf(main).getNextStartedService();
        assertEquals(RealTimeTrackingService.class.getName(), sent.getComponent().getClassName());
        // handleIntent runs the service on the test thread; afterwards the app must hold the
        // service instance.
        Robolectric.buildIntentService(RealTimeTrackingService.class, sent).create().handleIntent();
        assertNotNull(app.RealTimeTrackingService);
    }

    private void givePhoneLocation(double lat, double lng) {
        // Permissions are granted first so the app may read the location set on the next lines.
        shadowOf(app).grantPermissions(LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix carries the current time, so any age check in the app sees it as fresh.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The list tab, the vehicle's row (as its adapter makes it), "more": the device functions pane the list opens. */
    private View openDeviceFunctions(String uin) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Page index 2 of the pager holds the list tab, and its rows may not be built yet.
        waitFor(() -> listRow(uin) != null);
        assertTrue(listRow(uin).findViewById(R.id.go_to_more).performClick());
        // The device functions pane is looked up in the activity, not in the row, because "more"
        // fills that container.
        View pane = main.findViewById(R.id.layout_fucntions);
        // The replay button appears only after the pane's fragment has built its view.
        waitFor(() -> pane.findViewById(R.id.show_replay_dialog) != null);
        return pane;
    }

    private View listRow(String uin) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            for (Fragment c : f instanceof ListFragment ? f.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                ListView lv = c.getView() == null ? null : c.getView().findViewById(R.id.lv_products);
                // A row is made from the adapter for each position, so rows scrolled out of view
                // are found too.
                for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                    View row = lv.getAdapter().getView(i, null, lv);
                    // A row matches when its IMEI label reads exactly "IMEI: " followed by the
                    // uin.
                    if (("IMEI: " + uin).equals(text(row, R.id.gp_uin))) return row;
                }
            }
        return null;
    }

    // ---- job 9, B4: every live vehicle on the map, moved by the 10 s polling when the socket is silent ----
    @Test
    public void mapShowsEveryLiveVehicleAndPollingMovesThem() {
        SettingActivity setting = openLoginScreen();
        submitLogin(setting, "demo", "123456");
        waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
        // The controller is kept so the test can pause and resume this same screen later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, shadowOf(setting).getNextStartedActivity()).setup();
        show(screen.get());
        Set<String> live = new HashSet<>();
        // The live set is built from the server's own product list, keeping uins whose state is 3,
        // 4 or 5.
        for (JsonElement p : get("demo", "ApiV1/home/GetProductsByCurrentUser").getAsJsonArray()) {
            String uin = p.getAsJsonObject().get("gp_uin").getAsString();
            if (state(uin) >= 3 && state(uin) <= 5) live.add(uin);
        }
        // Equality means every live vehicle has a marker and no vehicle in another state has one.
        waitFor(() -> markedUins().equals(live));
        String moving = V + 1;
        // V + 1 is the vehicle in state 3, the one the stub moves.
        assertEquals(3, state(moving));
        LatLng before = marker(moving).getPosition();
        // another screen opened and closed again: the countdown goes on
        screen.pause().resume();
        // the 1 s countdown polls at 0s; the first round may still count as a fresh socket signal
        waitFor(() -> text(tab, R.id.cd_tv).equals("0s"));
        // The marker is re-read on each check, so a replaced marker at a new position also passes.
        waitFor(() -> !marker(moving).getPosition().equals(before));
    }

    // ---- job 9 rule: with ClusterMarkers on, near vehicles make one cluster; a tap zooms to them ----
    @Test
    public void clusterTapZoomsToItsVehicles() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The config is written before login, so the map reads clusterMarkers when it is built.
        ctx.getSharedPreferences("APP_CONFIG", Context.MODE_PRIVATE).edit().putString("APP_CONFIG", "{\"clusterMarkers\":true}").commit();
        open("demo", "123456");
        // At least four vehicle markers must be drawn before the camera moves away.
        waitFor(() -> markedUins().size() >= 4);
        // Zoom 9 around V + 2 is wide enough for the nearby vehicles to merge.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker(V + 2).getPosition(), 9));
        // No vehicle marker is left but the map still has markers, so everything drawn is a
        // cluster.
        waitFor(() -> markedUins().isEmpty() && !map.getMarkers().isEmpty());
        tap(map.getMarkers().get(0).getPosition());
        waitFor(() -> map.getCameraPosition().zoom > 9);
        // After the tap, each of these three vehicles' positions must lie inside the new visible
        // region.
        for (String uin : new String[]{V + 2, V + 3, V + 5})
            assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(app.DataItems.get(uin).getPosition()));
    }

    // ---- B2: the realtime socket moves the moving vehicle ----
    @Test
    public void realtimeSocketMovesTheMovingVehicle() {
        open("demo", "123456");
        String moving = V + 1;
        waitFor(() -> marker(moving) != null);
        LatLng before = marker(moving).getPosition();
        // The time of the last realtime signal is saved so a newer one can be seen after the
        // service starts.
        Date signal = app.LastRealTimeSignal;
        startRealtime();
        // A newer signal time shows that the socket delivered data; the marker move is checked
        // only after that.
        waitFor(() -> app.LastRealTimeSignal.after(signal));
        waitFor(() -> !marker(moving).getPosition().equals(before));
    }

    // ---- job 10, B9: marker tap -> status card with the server's figures ----
    @Test
    public void markerTapShowsStatusCardFromServer() {
        open("demo", "123456");
        String parked = V + 2;
        // V + 2 is the vehicle in state 4, the parked one.
        assertEquals(4, state(parked));
        // The tracker state must be loaded before the tap, so that the card has status data to
        // show.
        waitFor(() -> app.TrackerState != null);
        pick(parked);
        JsonObject report = lastReport("demo", parked);
        assertEquals(StubServer.start().plateOf(parked), hint(R.id.tracker_name));
        // The float is formatted with Java's float toString, so a speed of 0 must show as "0.0
        // km/h".
        assertEquals(report.get("speed").getAsFloat() + " km/h", hint(R.id.speed));
        assertEquals(report.get("address").getAsString(), hint(R.id.address));
        // The stop duration is shown after this localized word and one space;
        // substring(stop.length()) leaves just the "h:mm:ss" part.
        String stop = main.getString("common_stop") + " ";
        // first the stop duration from the vehicle status cache, then the server's quick info
        JsonObject status = null;
        for (JsonElement e : get("demo", "ApiV1/home/GetVehicleStatus?userName=demo").getAsJsonArray())
            if (e.getAsJsonObject().get("uin").getAsString().equals(parked)) status = e.getAsJsonObject();
        // The stop time expected from the status cache is now minus lastMovingSignal; 3723 s would
        // be shown as "01:02:03".
        long since = CommonHelper.parseDate(status.get("lastMovingSignal").getAsString()).getTime();
        assertNear((System.currentTimeMillis() - since) / 1000, hint(R.id.status_string).substring(stop.length()));
        // The distance hint starts with "Km" only after the quick info has arrived, so the checks
        // below read the refreshed card.
        waitFor(() -> hint(R.id.in_day_distance).startsWith("Km"));
        JsonObject quick = get("demo", "ApiV1/Home/GetQuickInfo?uin=" + parked).getAsJsonObject();
        assertEquals("Km " + quick.get("inDayDistance").getAsDouble(), hint(R.id.in_day_distance));
        // Once quick info has arrived, the stop duration must match the server's stopTime, within
        // the same 5 s.
        assertNear(seconds(quick.get("stopTime").getAsString()), hint(R.id.status_string).substring(stop.length()));
        assertTrue(hint(R.id.status_string).startsWith(stop));
        // Every non-digit of extraInfo is dropped and "%" is added, so an extraInfo whose only
        // digits are 2 and 0 must show "20%".
        assertEquals(report.get("extraInfo").getAsString().replaceAll("\\D", "") + "%", text(tab, R.id.percent_pin));
    }

    private static long seconds(String hms) {
        // The input must have three colon-separated numeric fields; fewer throw
        // ArrayIndexOutOfBoundsException and non-numbers throw NumberFormatException. "01:02:03"
        // gives 3600 + 120 + 3 = 3723.
        String[] p = hms.split(":");
        return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
    }

    private static void assertNear(long expectedSeconds, String shownHms) {
        // A difference of up to 5 s passes: an expected 3723 s with a shown "01:02:06" is 3 s off
        // and passes. This allows for time passing between the server call and the check.
        assertTrue(shownHms + " vs " + expectedSeconds, Math.abs(seconds(shownHms) - expectedSeconds) <= 5);
    }

    // ---- job 10: next/previous cycle through the vehicles on the map ----
    @Test
    public void nextAndPreviousCycleThroughActiveVehicles() {
        open("demo", "123456");
        pick(V + 2);
        Set<String> live = markedUins(), seen = new HashSet<>();
        List<String> names = new ArrayList<>();
        // One click per marked vehicle makes a full cycle, so the last click returns to V + 2.
        for (int i = 0; i < live.size(); i++) {
            click(R.id.btn_next_device);
            names.add(hint(R.id.tracker_name));
            seen.add(app.CurrentItem.Tracker.Uin);
            // After each step the camera must be centred exactly on the vehicle now selected.
            assertEquals(app.CurrentItem.getPosition(), map.getCameraPosition().target);
        }
        // The cycle must have visited exactly the marked vehicles, none missed and none extra.
        assertEquals(live, seen);
        assertEquals(StubServer.start().plateOf(V + 2), names.get(names.size() - 1));
        click(R.id.btn_back_device);
        // One step back lands on the vehicle shown just before the last next.
        assertEquals(names.get(names.size() - 2), hint(R.id.tracker_name));
        // onto a low battery (15C-246.80 at 20 %): the camera and the card follow it too
        app.getSharedPreferences("Settings", 0).edit().clear().commit();
        open("fleet", "fleet2024");
        pick(V + 8);
        click(R.id.btn_next_device);
        // In the fleet account, next from V + 8 moves to V + 9.
        assertEquals(V + 9, app.CurrentItem.Tracker.Uin);
        assertEquals(app.CurrentItem.getPosition(), map.getCameraPosition().target);
        assertEquals("20%", text(tab, R.id.percent_pin));
    }

    // ---- job 10: the vehicle picker filters by plate/IMEI and centres the map ----
    @Test
    public void vehicleSearchFiltersAndCentresTheMap() {
        open("demo", "123456");
        waitFor(() -> marker(V + 2) != null);
        click(R.id.select_product_ly);
        ((EditText) tab.findViewById(R.id.product_search_edt)).setText("456");
        ListView list = tab.findViewById(R.id.product_lv);
        assertEquals(1, list.getAdapter().getCount());
        // The adapter count is set at once, but the row view appears only after layout.
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(StubServer.start().plateOf(V + 2), text(row, R.id.product_name_tv));
        assertEquals("IMEI: " + V + 2, text(row, R.id.product_uin_tv));
        // Clicking the only row selects it: the header shows its plate and the camera goes to its
        // last report.
        shadowOf(list).performItemClick(0);
        assertEquals(StubServer.start().plateOf(V + 2), text(tab, R.id.product_name_tv));
        JsonObject report = lastReport("demo", V + 2);
        assertEquals(new LatLng(report.get("lat").getAsDouble(), report.get("lng").getAsDouble()), map.getCameraPosition().target);
        // The picker centres at zoom 15, within 0.01.
        assertEquals(15f, map.getCameraPosition().zoom, 0.01);
        // The list is collapsed by setting its height to 0, not by changing its visibility.
        assertEquals(0, tab.findViewById(R.id.product_list_ly).getLayoutParams().height);
    }

    // ---- job 11: a realtime fix comes without an address; the link asks the server for it ----
    @Test
    public void viewAddressLinkResolvesTheAddress() {
        open("demo", "123456");
        startRealtime();
        // A realtime fix replaces the report and leaves the address empty, which is the case under
        // test.
        waitFor(() -> app.DataItems.get(V + 1).GpsReport.Address.isEmpty());
        pick(V + 1);
        TextView address = tab.findViewById(R.id.address);
        // With no address, the card shows the localized "view address" link text.
        assertEquals(main.getString("realtime_view_address"), address.getText().toString());
        List<String> shown = new ArrayList<>();
        // Every text change is recorded, so the resolved address still counts if later text
        // replaces it.
        address.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { shown.add(s.toString()); }
            public void afterTextChanged(Editable s) { }
        });
        // The coordinates are read before the click, the same ones the app sends to the server for
        // the address.
        double lat = app.CurrentItem.GpsReport.Lat, lng = app.CurrentItem.GpsReport.Lng;
        assertTrue(address.performClick());
        String expected = get("demo", "ApiV1/home/GetAddressProvideByGoogle?lat=" + lat + "&lng=" + lng).getAsString();
        // An empty expected address would make the check below say nothing.
        assertFalse(expected.isEmpty());
        waitFor(() -> shown.contains(expected));
    }

    // ---- job 12: map type normal <-> hybrid ----
    @Test
    public void mapTypeButtonSwitchesNormalAndHybrid() {
        open("demo", "123456");
        // The map starts as normal, and each press toggles between normal and hybrid.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        click(R.id.btn_maptype);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        click(R.id.btn_maptype);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    // ---- job 13: street view mode, then a tap on the map opens street view there ----
    @Test
    public void streetViewOpensAtTheTappedPoint() {
        open("demo", "123456");
        waitFor(() -> !map.getMarkers().isEmpty());
        click(R.id.street_map_view_mode_btn);
        View mapView = tab.findViewById(R.id.mapView);
        // The point is 5 px in from the bottom-left corner, away from the vehicle markers; if the
        // view has no height yet it falls back to (5, 5). A height of 800 gives (5, 795).
        Point empty = new Point(5, mapView.getHeight() > 0 ? mapView.getHeight() - 5 : 5);
        LatLng at = map.getProjection().fromScreenLocation(empty);
        tap(at);
        Intent street = nextStarted();
        assertEquals(Intent.ACTION_VIEW, street.getAction());
        // The intent's data must hold the tapped point as viewpoint=lat,lng, written with Java's
        // double formatting.
        assertTrue(street.getDataString(), street.getDataString().contains("viewpoint=" + at.latitude + "," + at.longitude));
    }

    // ---- job 14a: directions from the phone to the vehicle, after the location permission ----
    @Test
    public void findCarAsksForLocationThenOpensDirections() {
        open("demo", "123456");
        String parked = V + 2;
        pick(parked);
        click(R.id.btn_show_more);
        // The control pane opened by "show more" holds the find-car button.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.control_pane).getVisibility());
        click(R.id.go_to_find_car);
        // Without the location permission the button shows this toast and asks for the permission
        // with request code 11.
        assertEquals(main.getString("find_car_alert"), lastToast());
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);
        givePhoneLocation(21.0287, 105.8524);
        // A grant of both permissions is fed back with the same code 11, and the app then opens
        // the directions.
        main.onRequestPermissionsResult(11, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        JsonObject car = lastReport("demo", parked);
        // The source is the phone's location set above and the destination is the car's last
        // report, both formatted with Java's double toString.
        String url = "http://maps.google.com/maps?saddr=21.0287,105.8524&daddr=" + car.get("lat").getAsDouble() + "," + car.get("lng").getAsDouble();
        Intent directions = nextStarted();
        assertEquals(url, directions.getDataString());
        // The intent is bound to the Google Maps app package.
        assertEquals("com.google.android.apps.maps", directions.getPackage());
    }

    // ---- job 14b: list -> more -> find car: the route from the phone to the vehicle ----
    @Test
    public void findCarScreenDrawsTheRouteToTheVehicle() {
        open("demo", "123456");
        String parked = V + 2;
        // The phone's location is set before the find-car screen opens, so the screen can route
        // from it.
        givePhoneLocation(21.0287, 105.8524);
        assertTrue(openDeviceFunctions(parked).findViewById(R.id.go_to_find_car).performClick());
        FindCarActivity find = next(main, FindCarActivity.class);
        JsonObject car = lastReport("demo", parked);
        // The same directions query is sent to the stub server, and the first leg of the first
        // route holds the expected texts.
        JsonObject leg = get("demo", "maps/api/directions/json?origin=21.0287,105.8524&destination=" + car.get("lat").getAsDouble() + ","
                + car.get("lng").getAsDouble()).getAsJsonObject().getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonArray("legs").get(0).getAsJsonObject();
        assertEquals(find.getString("find_car_distance_route_about") + " " + leg.getAsJsonObject("distance").get("text").getAsString(), text(find.getWindow().getDecorView(), R.id.tv_distance));
        assertEquals(leg.get("start_address").getAsString(), text(find.getWindow().getDecorView(), R.id.tv_start_address));
        assertEquals(leg.get("end_address").getAsString(), text(find.getWindow().getDecorView(), R.id.tv_end_Address));
        assertEquals(StubServer.start().plateOf(parked), text(find.getWindow().getDecorView(), R.id.device_name));
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) find.findViewById(R.id.mapView)).getMapAsync(g -> m[0] = g);
        // The route line is drawn after the directions arrive, so the test waits for exactly one
        // polyline.
        waitFor(() -> m[0] != null && m[0].getPolylines().size() == 1);
        List<LatLng> route = m[0].getPolylines().get(0).getPoints();
        // The route must start at the phone's latitude and end at the car's longitude, within
        // 1e-5.
        assertEquals(21.0287, route.get(0).latitude, 1e-5);
        assertEquals(car.get("lng").getAsDouble(), route.get(route.size() - 1).longitude, 1e-5);
        // The find-car map must hold exactly three markers.
        assertEquals(3, m[0].getMarkers().size());
    }

    // ---- job 16: the relay dialog of the list's device functions goes over the socket ----
    @Test
    public void relayFromDeviceFunctionsGoesOverTheSocket() {
        open("demo", "123456");
        startRealtime();
        String uin = V + 1;
        View functions = openDeviceFunctions(uin);
        assertTrue(functions.findViewById(R.id.show_replay_dialog).performClick());
        // The dialog opened from the functions pane is found by its toggle button, and its submit
        // sends the command.
        dialogWith(R.id.btn_turn_of_on).findViewById(R.id.btn_submit).performClick();
        String expected = get("demo", "ApiV1/Home/SendRelay?uin=" + uin + "&restoreOrCutOff=true&username=demo&password=123456")
                .getAsJsonObject().get("message").getAsString();
        waitFor(() -> expected.equals(lastToast()));

        // no answer comes (the socket is not up) and the user goes Back: the pane's 15 s wait still ends in its message
        app.RealTimeTrackingService = new RealTimeTrackingService();
        assertTrue(functions.findViewById(R.id.show_replay_dialog).performClick());
        dialogWith(R.id.btn_turn_of_on).findViewById(R.id.btn_submit).performClick();
        // Going Back leaves the pane, but its wait must still end in the no-response toast.
        assertTrue(main.getSupportFragmentManager().popBackStackImmediate());
        waitFor(() -> main.getString("relay_no_response_alert").equals(lastToast()));

        // a caller's empty uin, made at run time, stands for the first vehicle
        DeviceFucntionsFragment pane = new DeviceFucntionsFragment();
        Bundle args = new Bundle();
        // new String() gives an empty uin that is a new object, not the interned "" literal, so an
        // identity comparison against "" would not match it.
        args.putString("uin", new String());
        pane.setArguments(args);
        // commitNow attaches the pane at once, so its view exists on the next line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.layout_fucntions, pane).commitNow();
        assertTrue(pane.getView().findViewById(R.id.go_to_history).performClick());
        // The history screen opened from the pane must get the first product's uin.
        assertEquals(app.Products.get(0).gp_uin, nextStarted().getStringExtra("uin"));
    }

    // ---- job 15: reload realtime rebuilds the data and the map ----
    @Test
    public void reloadRealtimeRedrawsTheMap() {
        open("demo", "123456");
        startRealtime();
        waitFor(() -> marker(V + 1) != null);
        List<Marker> old = new ArrayList<>(map.getMarkers());
        // The old collection is kept to compare by identity: reload must put a new object in
        // place.
        Object items = app.DataItems;
        click(R.id.btn_reload_realtime);
        // The V + 1 marker must be a new marker, not one of those drawn before the reload.
        waitFor(() -> app.DataItems != items && marker(V + 1) != null && !old.contains(marker(V + 1)));
        LatLng before = marker(V + 1).getPosition();
        // The new marker must keep moving, which shows the realtime feed runs after the reload.
        waitFor(() -> !marker(V + 1).getPosition().equals(before));
    }

    // ---- job 16: relay for a command-server model goes over HTTP SendRelay ----
    @Test
    public void relayCommandForTG103GoesOverHttp() {
        open("demo", "123456");
        String uin = V + 2;
        pick(uin);
        click(R.id.btn_show_more);
        click(R.id.relay_button);
        Dialog d = dialogWith(R.id.btn_turn_of_on);
        // The toggle changes the dialog title from the open text to the close text; the submit
        // that follows sends restoreOrCutOff=false.
        assertEquals(main.getString("relay_open"), text(d.getWindow().getDecorView(), R.id.tv_title_on_of_acc));
        d.findViewById(R.id.btn_turn_of_on).performClick();
        assertEquals(main.getString("relay_close"), text(d.getWindow().getDecorView(), R.id.tv_title_on_of_acc));
        d.findViewById(R.id.btn_submit).performClick();
        // The loading view shows while the HTTP call runs and is hidden again once its message has
        // been shown.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.loadding).getVisibility());
        String expected = get("demo", "ApiV1/Home/SendRelay?uin=" + uin + "&restoreOrCutOff=false&username=demo&password=123456")
                .getAsJsonObject().get("message").getAsString();
        waitFor(() -> expected.equals(lastToast()));
        assertEquals(View.GONE, tab.findViewById(R.id.loadding).getVisibility());
        // After a successful send the dialog must be closed.
        assertFalse(d.isShowing());
    }

    // ---- job 16: a password with "&" reaches SendRelay whole; a relay that can't reach the server says so ----
    @Test
    public void relayOverHttpSendsTheWholePasswordAndReportsAFailedCall() throws Exception {
        String password = "12&34";
        // The password is URL-encoded, so "12&34" travels as "12%2634" and the server does not
        // read "34" as a separate parameter.
        call("demo", "/ApiV1/home/ChangePassword?userId=1&newPassword=" + URLEncoder.encode(password, "UTF-8"));
        try {
            open("demo", password);
            String uin = V + 2;
            pick(uin);
            click(R.id.relay_button);
            dialogWith(R.id.btn_turn_of_on).findViewById(R.id.btn_submit).performClick();
            // The expected message comes from a SendRelay call that carries the whole encoded
            // password, so it matches only if the app sent the whole password too.
            String expected = get("demo", "ApiV1/Home/SendRelay?uin=" + uin + "&restoreOrCutOff=true&username=demo&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getAsJsonObject().get("message").getAsString();
            waitFor(() -> expected.equals(lastToast()));

            // The server address is changed so that the relay call cannot reach the stub server.
            app.Settings.ServerAddress = SERVER + ":1";
            click(R.id.relay_button);
            dialogWith(R.id.btn_turn_of_on).findViewById(R.id.btn_submit).performClick();
            // The failed call must hide the loading view, and only then is the toast checked.
            waitFor(() -> tab.findViewById(R.id.loadding).getVisibility() == View.GONE);
            assertEquals(main.getString("relay_no_response_alert"), lastToast());
        } finally {
            // The demo password is restored even when the test fails, because the other tests log
            // in with 123456.
            call("demo", "/ApiV1/home/ChangePassword?userId=1&newPassword=123456");
        }
    }

    // ---- job 14b: without the phone's location the find-car screen's map type button does nothing ----
    @Test
    public void findCarWithoutLocationKeepsItsScreen() {
        open("demo", "123456");
        assertTrue(openDeviceFunctions(V + 2).findViewById(R.id.go_to_find_car).performClick());
        FindCarActivity find = next(main, FindCarActivity.class);
        // No phone location is set here; the map type button must still respond and must not close
        // the screen.
        assertTrue(find.findViewById(R.id.btn_maptype).performClick());
        assertFalse(find.isFinishing());
    }

    // ---- job 16: other models get the relay command over the WebSocket; the answer is a toast ----
    @Test
    public void relayCommandForTG102GoesOverTheSocket() {
        open("demo", "123456");
        startRealtime();
        String uin = V + 1;
        pick(uin);
        click(R.id.relay_button);
        dialogWith(R.id.btn_turn_of_on).findViewById(R.id.btn_submit).performClick();
        String expected = get("demo", "ApiV1/Home/SendRelay?uin=" + uin + "&restoreOrCutOff=true&username=demo&password=123456")
                .getAsJsonObject().get("message").getAsString();
        waitFor(() -> expected.equals(lastToast()));
        // Once the socket answer has given its toast, the loading view must be hidden.
        waitFor(() -> tab.findViewById(R.id.loadding).getVisibility() == View.GONE);
    }

    // ---- job 17: anti-theft on/off ----
    @Test
    public void antiTheftTogglesOnTheServer() {
        open("demo-child", "123456");
        String uin = V + 5;
        pick(uin);
        click(R.id.activate_anti_thief_layout);
        // The anti-theft duration in the toast comes from the account's first notification config.
        int hours = get("demo-child", "ApiV1/NotificationConfig/GetNotificationConfig?userName=demo-child").getAsJsonObject()
                .getAsJsonArray("notificationConfig").get(0).getAsJsonObject().get("antiThiefActiveHours").getAsInt();
        String plate = StubServer.start().plateOf(uin);
        // The toast is the plate, then ": ", then the localized message formatted with the hours.
        assertEquals(plate + ": " + String.format(main.getString("msg_actiave_anti_thief"), hours), lastToast());
        ImageView icon = tab.findViewById(R.id.activate_anti_thief_img);
        // The icon is checked by the drawable resource it was made from.
        assertEquals(R.drawable.activate_anti_thief, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The server update may come later than the icon change, so the test polls for it.
        waitFor(() -> antiThiefOnServer(uin));
        click(R.id.activate_anti_thief_layout);
        assertEquals(plate + ": " + main.getString("msg_deactiave_anti_thief"), lastToast());
        assertEquals(R.drawable.deactivate_anti_thief, shadowOf(icon.getDrawable()).getCreatedFromResId());
        waitFor(() -> !antiThiefOnServer(uin));
    }

    private static boolean antiThiefOnServer(String uin) {
        // The server's own product list for the account is read, not the app's copy.
        for (JsonElement p : get("demo-child", "ApiV1/home/GetProductsByCurrentUser").getAsJsonArray()) {
            JsonObject o = p.getAsJsonObject();
            if (o.get("gp_uin").getAsString().equals(uin))
                return !o.get("gp_anti_thief_config").isJsonNull() && CommonHelper.parseAntiThiefConfig(o.get("gp_anti_thief_config").getAsString()).IsActive;
        }
        // A uin missing from the list also counts as off.
        return false;
    }

    // ---- job 18: a vehicle expiring within 15 days opens the renewal guide, once a day ----
    @Test
    public void expiringVehicleOpensTheRenewalGuideOncePerDay() throws Exception {
        open("demo", "123456");
        WebView web = tab.findViewById(R.id.display_expire_warning_webview);
        // On login the expiry warning page is loaded, since V + 2 expires within the window.
        String url = shadowOf(web).getLastLoadedUrl();
        assertNotNull(url);
        // The URL is split before "/ApiV1" into the base and from "ApiV1" into the path, so the
        // same page can be fetched outside the WebView.
        String page = new WebClient(url.substring(0, url.indexOf("/ApiV1"))).get(url.substring(url.indexOf("ApiV1")), "");
        assertTrue(page.contains(StubServer.start().plateOf(V + 2)));
        // The page must list V + 2's plate and must not list V + 1's.
        assertFalse(page.contains(StubServer.start().plateOf(V + 1)));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.open_expire_warning_btn).getVisibility());
        // The WebView never finishes on its own here, so the page-finished callback is called
        // directly; it is what shows the warning view.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.expire_warning_view).getVisibility());
        // Logging in again on the same day must not load the page by itself.
        relogin(null);
        web = tab.findViewById(R.id.display_expire_warning_webview);
        assertNull(shadowOf(web).getLastLoadedUrl());
        click(R.id.open_expire_warning_btn);
        // The open button loads the same URL by hand.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.expire_warning_view).getVisibility());
        click(R.id.close_expire_warning_view_btn);
        assertEquals(View.GONE, tab.findViewById(R.id.expire_warning_view).getVisibility());
    }

    // ---- job 18: with nothing expiring, the server notice is shown ----
    @Test
    public void serverNoticeShownWhenNothingExpires() {
        open("demo-child", "123456");
        WebView web = tab.findViewById(R.id.display_expire_warning_webview);
        String content = get("demo-child", "ApiV1/home/GetNotice").getAsJsonObject().get("content").getAsString();
        // The notice is given to the WebView as data, so the test waits for that call.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals(content, shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.expire_warning_view).getVisibility());
        // With no expiring vehicle there is no guide to reopen, so the open button is gone.
        assertEquals(View.GONE, tab.findViewById(R.id.open_expire_warning_btn).getVisibility());
    }

    // ---- job 18: a server notification for the account is shown in a dialog ----
    @Test
    public void serverNotificationShownInADialog() {
        // The static flag lives across tests in this JVM and is reset here, so this login shows
        // the notification again.
        TrackingFragment.isDisplayServerNotification = false;
        open("fleet", "fleet2024");
        String note = get("fleet", "ApiV1/home/GetServerNotificationByUser?userName=fleet").getAsJsonObject().get("notification").getAsString();
        // The latest alert dialog must show the notification text exactly as the server returns
        // it.
        assertEquals(note, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // ---- B1: an account blocked by a notice gets a toast and no vehicles ----
    @Test
    public void blockedAccountGetsNoVehicles() {
        // The flag is reset so that the notification check runs during this login.
        TrackingFragment.isDisplayServerNotification = false;
        open("locked", "123456");
        String note = get("locked", "ApiV1/home/GetServerNotificationByUser?userName=locked").getAsJsonObject().get("notification").getAsString();
        // The blocked account gets the notice as a toast instead of a dialog.
        assertEquals(note, lastToast());
        assertTrue(app.DataItems.isEmpty());
        // No vehicle data is loaded and no marker is drawn.
        assertTrue(map.getMarkers().isEmpty());
    }

    // ---- job 19: a newly activated device asks a dealer for the guarantee phone ----
    @Test
    public void guaranteePhoneConfirmationChecksTheNumber() {
        open("demo", "123456");
        // The confirmation dialog shows after login for the newly activated device.
        waitFor(() -> dialogWith(R.id.phone_number_edt) != null);
        Dialog d = dialogWith(R.id.phone_number_edt);
        EditText phone = d.findViewById(R.id.phone_number_edt);
        // A number of nine digits is refused with the error toast, and the dialog stays open.
        phone.setText("091234567");
        d.findViewById(R.id.btn_submit).performClick();
        assertEquals("Số điện thoại bạn nhấp không đúng.", lastToast());
        assertTrue(d.isShowing());
        // A number of ten digits is accepted: the dialog closes and the server saves it.
        phone.setText("0912345670");
        d.findViewById(R.id.btn_submit).performClick();
        assertFalse(d.isShowing());
        waitFor(() -> "Đã cập nhật số điện thoại thành công.".equals(lastToast()));
        // The saved number is read back from the server's user info.
        assertEquals("0912345670", get("demo", "ApiV1/home/GetCurrentUserInfo").getAsJsonObject().get("gu_guarantee_phone").getAsString());
    }

    // ---- job 20: devices not activated yet: activate from the dialog, the next login shows them ----
    @Test
    public void activationDialogActivatesAndReloginShowsTheVehicle() {
        String fresh = "860000000000010", plate = StubServer.start().plateOf(fresh);
        // The device must be waiting for activation, state 7, before login.
        assertEquals(7, state(fresh));
        open("demo", "123456");
        waitFor(() -> dialogWith(R.id.activate_device_lv) != null);
        Dialog d = dialogWith(R.id.activate_device_lv);
        int waiting = 0;
        // The count in the dialog title must equal the number of the account's products in state
        // 7.
        for (JsonElement p : get("demo", "ApiV1/home/GetProductsByCurrentUser").getAsJsonArray())
            if (state(p.getAsJsonObject().get("gp_uin").getAsString()) == 7) waiting++;
        assertEquals("(" + waiting + ")", text(d.getWindow().getDecorView(), R.id.devices_count_tv));
        ListView list = d.findViewById(R.id.activate_device_lv);
        // Rows are compared only after every adapter row has been laid out.
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) if (plate.equals(text(list.getChildAt(i), R.id.activate_device_name))) row = list.getChildAt(i);
        assertEquals("Imei: " + fresh, text(row, R.id.activate_uin_tv));
        row.findViewById(R.id.activate_device_tv).performClick();
        // After a tap the activate label on that row turns to the localized "activated" text.
        assertEquals(main.getString("common_activated"), text(row, R.id.activate_device_tv));
        d.findViewById(R.id.close_dialog_btn).performClick();
        // Closing the dialog restarts the app through the launcher, which the test catches on the
        // application.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        // the server moved the end date as far as the dialog said (12 months for this model)
        for (JsonElement p : get("demo", "ApiV1/home/GetProductsByCurrentUser").getAsJsonArray())
            if (p.getAsJsonObject().get("gp_uin").getAsString().equals(fresh)) {
                String end = p.getAsJsonObject().get("gp_enddate").getAsString();
                // The end date from the server, in year-month-day order, is rearranged by fixed
                // character positions into day-month-year, as the row shows it.
                assertEquals(main.getString("setting_end_date") + ": " + end.substring(8, 10) + "-" + end.substring(5, 7) + "-" + end.substring(0, 4), text(row, R.id.end_date_tv));
            }
        // V + 7 was not activated, so it stays in state 7.
        assertEquals(7, state(V + 7));
        // The launcher runs again with the restart intent and logs in by itself; the activated
        // device must then get a marker.
        relogin(restart);
        waitFor(() -> marker(fresh) != null);
    }
}
