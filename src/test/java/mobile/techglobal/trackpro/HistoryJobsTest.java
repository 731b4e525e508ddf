/*
 * Checks route playback and the daily trip report against what the server returns for the same
 * vehicle and time range. Tests reach the screens as a user does: openHistory logs in, finds the
 * vehicle's row on the list tab and taps its history link, and routeOfYesterday also submits
 * yesterday's range. After a screen has loaded, api fetches the same page, brief info or report
 * with identical query parameters, and the tests compare markers, polyline points and labels with
 * it. map waits for the route polyline, shownAt maps a seek bar position to the message being
 * shown, and near and assertAt compare coordinates to within 1e-6 degrees.
 */
package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.models.HistoryPage;
import mobile.techglobal.trackpro.models.ProductState;
import stubserver.StubServer;

/** Issue 6: route playback (job 26) and daily trips (job 27), from the vehicle list row as a user reaches them. */
public class HistoryJobsTest extends AppTestBase {
    /**
     * Device ids of vehicles whose server data suit each case: a route with several pages, stops,
     * no history at all, and camera snapshots under demo-child.
     */
    static final String RING = "860000000000001", PARKED = "860000000000002", NO_SIGNAL = "860000000000003", CAMERA = "860000000000004";
    /**
     * DAY is the date form the screens show and the queries send; ISO parses the server's
     * timestamps.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("dd/MM/yyyy"), ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Test
    public void routeOfTheChosenVehicleAndRangeIsDrawn() throws Exception {
        HistoryActivity h = openHistory("demo", RING);
        assertEquals(StubServer.start().plateOf(RING), text(h, R.id.textview_device));
        h.findViewById(R.id.yesterday).performClick();
        String day = yesterday();
        // The yesterday shortcut fills the whole day, from 00:00 to 23:59.
        assertEquals(day + " 00:00", text(h, R.id.textview_time_start));
        assertEquals(day + " 23:59", text(h, R.id.textview_time_end));
        h.findViewById(R.id.btn_submit).performClick();
        HistoryDetailActivity d = next(h, HistoryDetailActivity.class);

        // Fetches the same first page the detail screen loaded, so points and the page count can
        // be compared.
        JsonObject page = api("demo", "GetHistoryMessages?uin=" + RING + "&userList=demo" + range(day, "00:00", day, "23:59") + "&page=0");
        GoogleMap map = map(d);
        JsonArray data = page.getAsJsonArray("data");
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The polyline holds one point per message, ending at the last one.
        assertEquals(data.size(), route.size());
        assertAt(data.get(data.size() - 1).getAsJsonObject(), route.get(route.size() - 1));
        // Markers 1 and 2 sit on the first and last message; marker 0 is the car, as the next test
        // reads it.
        assertEquals(3, map.getMarkers().size());
        assertAt(data.get(0).getAsJsonObject(), map.getMarkers().get(1).getPosition());
        assertAt(data.get(data.size() - 1).getAsJsonObject(), map.getMarkers().get(2).getPosition());
        assertEquals(StubServer.start().plateOf(RING), text(d, R.id.tv_name));
        assertEquals(d.getString("history_detail_page") + " 1/" + page.get("pageCount").getAsInt(), text(d, R.id.tv_show_page));

        JsonObject brief = api("demo", "GetBriefInfo?uin=" + RING + "&userList=demo" + range(day, "00:00", day, "23:59"));
        // The totals arrive separately and show the loading text until then.
        waitFor(() -> !text(d, R.id.tv_total_km).equals(d.getString("common_loading")));
        // The expected text ends in a space after the total distance.
        assertEquals(d.getString("history_detail_total_distance") + " " + brief.get("totalDistance").getAsDouble() + " ", text(d, R.id.tv_total_km));
        assertEquals(d.getString("history_detail_total_distance_month") + " " + brief.get("month").getAsString() + ": "
                + brief.get("distanceInMonth").getAsDouble(), text(d, R.id.tv_total_km_inmonth));
    }

    @Test
    public void playbackMovesTheCarAndTheControlsChangeIt() throws Exception {
        HistoryDetailActivity d = routeOfYesterday("demo", RING);
        GoogleMap map = map(d);
        JsonArray data = api("demo", "GetHistoryMessages?uin=" + RING + "&userList=demo" + range(yesterday(), "00:00", yesterday(), "23:59") + "&page=0").getAsJsonArray("data");
        Marker car = map.getMarkers().get(0);

        SeekBar seek = d.findViewById(R.id.seekBar);
        seek.setProgress(50);
        // With 50 % progress, index is the number of messages played: for 10 messages round(10 /
        // 100 * 50) is 5, and shownAt gives 4, the last of them.
        int index = Math.round(data.size() / 100f * 50);
        JsonObject shown = data.get(shownAt(data.size(), 50)).getAsJsonObject();
        assertAt(shown, car.getPosition());
        assertEquals(shown.get("speed").getAsDouble() + " km/h", text(d, R.id.tv_speed));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(ISO.parse(shown.get("gpsTime").getAsString())), text(d, R.id.tv_time));

        ((CheckBox) d.findViewById(R.id.tv_display_type)).performClick();
        assertEquals(index, map.getPolylines().get(0).getPoints().size());
        ((CheckBox) d.findViewById(R.id.tv_display_type)).performClick();
        assertEquals(data.size(), map.getPolylines().get(0).getPoints().size());

        String[] speeds = {"history_detail_medium", "history_detail_slow", "history_detail_fast"};
        // Each click on the speed bar moves to the next speed: medium, slow, then fast.
        for (String s : speeds) {
            d.findViewById(R.id.speed_bar).performClick();
            assertEquals(d.getString(s), text(d, R.id.tv_type_speed));
        }

        d.findViewById(R.id.btn_play).performClick();
        // Play goes on from 50 % until the seek bar reaches 100; the car must then be found on a
        // message after index.
        waitFor(() -> seek.getProgress() == 100);
        int at = index;
        while (at < data.size() && !near(data.get(at).getAsJsonObject(), car.getPosition())) at++;
        assertTrue(at > index && at < data.size());

        d.findViewById(R.id.btn_up_or_down).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.layout_option).getVisibility());
        // The map type button turns the map to hybrid.
        d.findViewById(R.id.btn_maptype).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void pagesStepThroughTheRange() throws Exception {
        HistoryDetailActivity d = routeOfYesterday("demo", RING);
        String q = "GetHistoryMessages?uin=" + RING + "&userList=demo" + range(yesterday(), "00:00", yesterday(), "23:59") + "&page=";
        int pages = api("demo", q + 0).get("pageCount").getAsInt();
        GoogleMap map = map(d);
        // On the first page the previous button must do nothing: no loading layout, still page 1.
        d.findViewById(R.id.btn_pre_page).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.layout_loadding).getVisibility());
        assertEquals(d.getString("history_detail_page") + " 1/" + pages, text(d, R.id.tv_show_page));

        d.findViewById(R.id.btn_next_page).performClick();
        waitFor(() -> text(d, R.id.tv_show_page).endsWith(" 2/" + pages));
        JsonArray second = api("demo", q + 1).getAsJsonArray("data");
        // Waits until the polyline starts at page 2's first message, which shows the new page has
        // been drawn.
        waitFor(() -> near(second.get(0).getAsJsonObject(), map.getPolylines().get(0).getPoints().get(0)));
        assertEquals(second.size(), map.getPolylines().get(0).getPoints().size());

        d.findViewById(R.id.btn_pre_page).performClick();
        waitFor(() -> text(d, R.id.tv_show_page).endsWith(" 1/" + pages));
    }

    @Test
    public void stopMarkersShowTimesAndAddress() throws Exception {
        HistoryDetailActivity d = routeOfYesterday("demo", PARKED);
        JsonArray stops = api("demo", "GetHistoryMessages?uin=" + PARKED + "&userList=demo" + range(yesterday(), "00:00", yesterday(), "23:59") + "&page=0")
                .getAsJsonArray("stopReportItems");
        GoogleMap map = map(d);
        ((CheckBox) d.findViewById(R.id.tv_display_stop)).performClick();
        // Showing stops adds one marker per stop after the three fixed ones, so the last marker is
        // the last stop.
        assertEquals(3 + stops.size(), map.getMarkers().size());

        Marker last = map.getMarkers().get(map.getMarkers().size() - 1);
        JsonObject stop = stops.get(stops.size() - 1).getAsJsonObject();
        assertAt(stop, last.getPosition());
        // Tapping the marker opens its info window; the address is filled in later, so the test
        // waits for the text to end with it.
        tap(d.findViewById(R.id.mapView), map, last.getPosition());
        assertTrue(last.isInfoWindowShown());
        waitFor(() -> info(last).endsWith(stop.get("address").getAsString()));
        assertTrue(info(last).contains(d.getString("history_detail_stop_duration") + ": " + stop.get("stoppingDuration").getAsString()));

        ((CheckBox) d.findViewById(R.id.tv_display_stop)).performClick();
        // Unchecking removes the stop markers again.
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void pickedRangeOfACameraVehicleShowsItsSnapshots() throws Exception {
        HistoryActivity h = openHistory("demo-child", CAMERA);
        Date from = null, to = null;
        // Picks the longest trip of yesterday. On the first item from is null, so the comparison
        // stops there and to is never read while null.
        for (JsonElement e : api("demo-child", "GetActivityDetailReport?uin=" + CAMERA + "&user=demo-child" + range(yesterday(), "00:00", yesterday(), "23:59")).getAsJsonArray("items")) {
            Date a = ISO.parse(e.getAsJsonObject().get("startDate").getAsString()), b = ISO.parse(e.getAsJsonObject().get("endDate").getAsString());
            if (from == null || b.getTime() - a.getTime() > to.getTime() - from.getTime()) { from = a; to = b; }
        }
        SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy HH:mm"), hm = new SimpleDateFormat("HH:mm");
        // Each pick goes through the date dialog, then the time dialog, and the start and end
        // labels show the result to the minute.
        pick(h, R.id.select_time_start, from);
        pick(h, R.id.select_time_end, to);
        assertEquals(shown.format(from), text(h, R.id.textview_time_start));
        assertEquals(shown.format(to), text(h, R.id.textview_time_end));
        h.findViewById(R.id.btn_submit).performClick();
        HistoryDetailActivity d = next(h, HistoryDetailActivity.class);
        // A camera vehicle shows the image panel as soon as the route opens.
        assertEquals(View.VISIBLE, d.findViewById(R.id.cameraImageViewLayout).getVisibility());
        // Switching camera with nothing played yet must not throw.
        d.findViewById(R.id.imgViewSwitchCamera).performClick(); // before any point was played

        // Same range as the picker, sent in the same date and minute form.
        JsonArray data = api("demo-child", "GetHistoryMessages?uin=" + CAMERA + "&userList=demo-child" + range(DAY.format(from), hm.format(from), DAY.format(to), hm.format(to)) + "&page=0")
                .getAsJsonArray("data");
        assertEquals(data.size(), map(d).getPolylines().get(0).getPoints().size());
        int progress = 1;
        while (data.get(shownAt(data.size(), progress)).getAsJsonObject().get("cameraItems").isJsonNull()) progress++;
        ((SeekBar) d.findViewById(R.id.seekBar)).setProgress(progress);
        JsonObject snap = data.get(shownAt(data.size(), progress)).getAsJsonObject().getAsJsonArray("cameraItems").get(0).getAsJsonObject();
        // The image caption shows the snapshot's own time, not the message's.
        assertEquals(new SimpleDateFormat("HH:mm:ss - dd/MM/yyyy").format(ISO.parse(snap.get("time").getAsString())), text(d, R.id.imageTimeTextView));
        waitFor(() -> ((ImageView) d.findViewById(R.id.historyImageView)).getDrawable() != null);
        d.findViewById(R.id.imgViewSwitchCamera).performClick();
    }

    @Test
    public void devicePickerFiltersAndChoosesAVehicle() {
        HistoryActivity h = openHistory("demo", RING);
        h.findViewById(R.id.select_product).performClick();
        assertEquals(View.VISIBLE, h.findViewById(R.id.layout_search_product).getVisibility());
        ListView list = h.findViewById(R.id.lv_search_product);
        // The header shows the number of rows in parentheses.
        assertEquals("(" + list.getAdapter().getCount() + ")", text(h, R.id.tv_devices_count));

        String plate = StubServer.start().plateOf(PARKED);
        type(h, R.id.edt_search, plate);
        // Searching a plate leaves just that vehicle; choosing it closes the search and shows the
        // plate.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(plate, text(h, R.id.textview_device));
        assertEquals(View.VISIBLE, h.findViewById(R.id.layout_select).getVisibility());

        h.findViewById(R.id.select_product).performClick();
        type(h, R.id.edt_search, "no such car");
        // With no match, the list still holds one row, which carries the no-result text.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(h.getString("common_no_result_alert"), ((TextView) row.findViewById(R.id.tv_product_name)).getText().toString());
        h.findViewById(R.id.btn_close_search).performClick();
        assertEquals(View.GONE, h.findViewById(R.id.layout_search_product).getVisibility());
    }

    @Test
    public void dailyTripsListTheDayAndPlayTheTappedTrip() throws Exception {
        HistoryActivity h = openHistory("demo", PARKED);
        h.findViewById(R.id.iv_view_report_distance).performClick();
        ActivityDetailReportActivity r = next(h, ActivityDetailReportActivity.class);
        assertEquals(StubServer.start().plateOf(PARKED), text(r, R.id.device_name));

        // yesterday, or today on 1 January: the day strip holds the current year only
        Calendar y = Calendar.getInstance();
        // Yesterday unless it is 1 January, where the strip has no earlier day of the current
        // year.
        if (y.get(Calendar.DAY_OF_YEAR) > 1) y.add(Calendar.DATE, -1);
        // Month children are indexed from 0 like Calendar.MONTH, so a day in the previous month
        // first selects that month.
        if (y.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH))
            ((LinearLayout) r.findViewById(R.id.month_layout)).getChildAt(y.get(Calendar.MONTH)).performClick();
        ((LinearLayout) r.findViewById(R.id.days_layout)).getChildAt(y.get(Calendar.DAY_OF_MONTH) - 1).performClick();
        String day = DAY.format(y.getTime());
        JsonObject report = api("demo", "GetActivityDetailReport?uin=" + PARKED + "&user=demo" + range(day, "00:00", day, "23:59"));
        JsonArray items = report.getAsJsonArray("items");
        // The total line changes to the chosen day once its report has loaded.
        waitFor(() -> text(r, R.id.total_distance).contains(day));
        // Distance is rounded to two decimals with the default locale.
        assertEquals(r.getString("common_total_distance_in_day") + " " + day + ": " + String.format("%.2f", report.get("totalDrivingDistance").getAsDouble()) + "km.",
                text(r, R.id.total_distance));
        ListView list = r.findViewById(R.id.list_view);
        assertEquals(items.size(), list.getAdapter().getCount());

        // Uses the second trip, so the day needs at least two.
        JsonObject trip = items.get(1).getAsJsonObject();
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(r.getString("common_start") + ": " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(ISO.parse(trip.get("startDate").getAsString())),
                ((TextView) row.findViewById(R.id.start_time)).getText().toString());
        // layout_3 of a trip row opens playback limited to that trip's start and end.
        row.findViewById(R.id.layout_3).performClick();
        HistoryDetailActivity d = next(r, HistoryDetailActivity.class);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        Date from = ISO.parse(trip.get("startDate").getAsString()), to = ISO.parse(trip.get("endDate").getAsString());
        JsonArray data = api("demo", "GetHistoryMessages?uin=" + PARKED + "&userList=demo" + range(DAY.format(from), hm.format(from), DAY.format(to), hm.format(to)) + "&page=0")
                .getAsJsonArray("data");
        List<LatLng> route = map(d).getPolylines().get(0).getPoints();
        assertEquals(data.size(), route.size());
        // The route starts at the trip's start point.
        assertEquals(trip.get("startLat").getAsDouble(), route.get(0).latitude, 1e-6);
        assertEquals(trip.get("startLng").getAsDouble(), route.get(0).longitude, 1e-6);
    }

    @Test
    public void vehicleWithoutDataHasNoHistoryAndNoTripsToday() {
        HistoryActivity h = openHistory("demo", NO_SIGNAL);
        h.findViewById(R.id.btn_submit).performClick();
        // With no history, submitting shows the no-result alert, opens no detail screen and hides
        // the loading indicator.
        waitFor(() -> !text(h, R.id.tv_alert).isEmpty());
        assertEquals(h.getString("common_no_history_result_alert"), text(h, R.id.tv_alert));
        assertNull(shadowOf(h).getNextStartedActivity());
        assertEquals(View.GONE, h.findViewById(R.id.loadding).getVisibility());

        h.findViewById(R.id.iv_view_report_distance).performClick();
        ActivityDetailReportActivity r = next(h, ActivityDetailReportActivity.class);
        waitFor(() -> r.findViewById(R.id.loadding).getVisibility() == View.GONE);
        // The trip report opens on today, with a zero total and the list made invisible.
        assertEquals(r.getString("common_total_distance_in_day") + " " + DAY.format(new Date()) + ": 0km.", text(r, R.id.total_distance));
        assertEquals(View.INVISIBLE, r.findViewById(R.id.list_view).getVisibility());
    }

    @Test
    public void seekingAPageWithoutMessagesShowsNoPoint() {
        HistoryActivity h = openHistory("demo", RING);
        HistoryPage empty = new HistoryPage();
        empty.data = new ArrayList<>();
        empty.stopReportItems = new ArrayList<>();
        // The static first page is set before the activity is built, and the empty polyline below
        // shows the screen drew from it.
        HistoryDetailActivity.FirstHistoryPage = empty;
        String day = yesterday();
        HistoryDetailActivity d = Robolectric.buildActivity(HistoryDetailActivity.class, new Intent(h, HistoryDetailActivity.class).putExtra("uin", RING)
                .putExtra("fromDate", day).putExtra("fromTime", "00:00").putExtra("toDate", day).putExtra("toTime", "23:59").putExtra("page", 0)).setup().get();
        assertTrue(map(d).getPolylines().get(0).getPoints().isEmpty());
        String speed = text(d, R.id.tv_speed);
        ((SeekBar) d.findViewById(R.id.seekBar)).setProgress(50);
        assertEquals(speed, text(d, R.id.tv_speed));
    }

    // ---- helpers ----

    /** Logs in, opens the list tab and taps the history link of the vehicle's row. */
    private static HistoryActivity openHistory(String user, String uin) {
        MainActivity main = login(user, "123456");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        View[] row = {null};
        // A one-element array, because the lambda cannot assign a local; it keeps the row found by
        // the last poll.
        waitFor(() -> (row[0] = listRow(main, uin)) != null);
        row[0].findViewById(R.id.go_to_history).performClick();
        return next(main, HistoryActivity.class);
    }

    private static View listRow(MainActivity main, String uin) {
        // Searches each child fragment of every ListFragment; fragments with no view or no adapter
        // yet are skipped, and null means not shown yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ListFragment)
                for (Fragment g : f.getChildFragmentManager().getFragments()) {
                    ListView l = g.getView() == null ? null : g.getView().findViewById(R.id.lv_products);
                    for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
                        if (((ProductState) l.getAdapter().getItem(i)).uin.equals(uin)) return l.getAdapter().getView(i, null, l);
                }
        return null;
    }

    private static HistoryDetailActivity routeOfYesterday(String user, String uin) {
        HistoryActivity h = openHistory(user, uin);
        h.findViewById(R.id.yesterday).performClick();
        h.findViewById(R.id.btn_submit).performClick();
        return next(h, HistoryDetailActivity.class);
    }

    /** Opens a time picker and confirms its date dialog, then its time dialog, like a user. */
    private static void pick(Activity a, int id, Date when) {
        Calendar c = Calendar.getInstance();
        c.setTime(when);
        a.findViewById(id).performClick();
        // The date dialog is the latest one after the click; once it is confirmed and the looper
        // idles, the time dialog takes its place.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map(HistoryDetailActivity d) {
        GoogleMap map = mapOf(d.findViewById(R.id.mapView));
        waitFor(() -> !map.getPolylines().isEmpty());
        return map;
    }

    private static void tap(View mapView, GoogleMap map, LatLng at) {
        Point p = map.getProjection().toScreenLocation(at);
        // Down and up land 4 pixels above the marker's projected position, both with event times
        // of 0.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
    }

    private static String info(Marker m) {
        View v = m.getInfoWindowView();
        // Empty until the info window has a view; otherwise the text of its content field.
        return v == null ? "" : ((TextView) v.findViewById(R.id.content)).getText().toString();
    }

    /** The message the playback shows at a seek bar position (the last one of the points played). */
    private static int shownAt(int size, int progress) {
        // Progress 0 is held at the first message by max(1, ...); for 37 messages at 50,
        // round(18.5) is 19, giving index 18.
        return Math.max(1, Math.round(size / 100f * progress)) - 1;
    }


    private static boolean near(JsonObject point, LatLng at) {
        return Math.abs(point.get("lat").getAsDouble() - at.latitude) < 1e-6 && Math.abs(point.get("lng").getAsDouble() - at.longitude) < 1e-6;
    }

    private static void assertAt(JsonObject point, LatLng at) {
        assertNotNull(at);
        assertEquals(point.get("lat").getAsDouble(), at.latitude, 1e-6);
        assertEquals(point.get("lng").getAsDouble(), at.longitude, 1e-6);
    }

    private static String yesterday() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        return DAY.format(c.getTime());
    }

    private static String range(String fromDate, String fromTime, String toDate, String toTime) {
        // Dates and times go into the query unencoded, slashes and colons included.
        return "&fromDate=" + fromDate + "&fromTime=" + fromTime + "&toDate=" + toDate + "&toTime=" + toTime;
    }

    /** What the stand-in server answers the user for a home/ call, to compare with what the screens show. */
    private static JsonObject api(String user, String call) throws Exception {
        // Returns the reply's JSON object as the given user sees it.
        return callJson(user, "/apiv1/home/" + call).getAsJsonObject();
    }
}
