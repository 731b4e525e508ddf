/*
 * Checks the geofence screens against the fence settings the server returns for an account: the
 * list reached from the map card, adding a fence by tapping the map, editing and deleting one, and
 * moving a new fence to another vehicle. Each test logs in, opens the list through openFences,
 * works the screens by clicks and touch events, then asks the server with fence or fences and
 * compares. Fence names carry System.nanoTime() so that rows left behind by earlier runs never
 * match. Edit and save screens finish on their own, and backToList pauses and resumes the list so
 * it reloads before rows are read.
 */
package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.Map;

import mobile.techglobal.trackpro.models.Area;
import stubserver.StubServer;

/** Geofences: the list from the map card, creating, editing and deleting a fence. */
public class FenceJobsTest extends AppTestBase {

    @Test
    public void fenceListShowsTheUsersGeofences() throws Exception {
        MainActivity main = login("demo", "123456");
        FenceActivity fences = openFences(main).get();
        TrackProApplication app = (TrackProApplication) main.getApplication();
        ListView list = fences.findViewById(R.id.area_listview);
        int i = 0;
        // Walks every fence the server holds for the account and skips those whose uin has no
        // entry in app.DataItems, since those are expected to be missing from the list; i counts
        // the fences that must appear.
        for (Map.Entry<String, JsonElement> e : fences("demo").entrySet()) {
            JsonObject f = e.getValue().getAsJsonObject();
            if (!app.DataItems.containsKey(f.get("uin").getAsString())) continue;
            View row = row(fences, f.get("name").getAsString());
            i++;
            // The row title joins the fence name and the vehicle's plate as the server reports it
            // for that uin.
            assertEquals(f.get("name").getAsString() + " - " + StubServer.start().plateOf(f.get("uin").getAsString()), text(row, R.id.area_name));
            assertEquals(f.get("address").getAsString(), text(row, R.id.area_address));
            assertEquals("Bán kính: " + f.get("radius").getAsInt() + "m", text(row, R.id.area_radius));
            // Each alert icon must be built from fill_selected when its flag is true and from
            // fill_normal otherwise.
            assertEquals(f.get("in").getAsBoolean() ? R.drawable.fill_selected : R.drawable.fill_normal, icon(row, R.id.alertOnIn));
            assertEquals(f.get("out").getAsBoolean() ? R.drawable.fill_selected : R.drawable.fill_normal, icon(row, R.id.alertOnOut));
        }
        assertTrue(i > 0);
        // The adapter must hold exactly the counted fences, so the list may not add rows for
        // vehicles outside DataItems.
        assertEquals(i, list.getAdapter().getCount());
    }

    @Test
    public void newFenceAroundATappedPointIsSavedAndListed() throws Exception {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = (TrackProApplication) main.getApplication();
        ActivityController<FenceActivity> fences = openFences(main);
        fences.get().findViewById(R.id.btn_go_to_add_area).performClick();
        AddAreaActivity add = next(fences.get(), AddAreaActivity.class);
        GoogleMap map = map(add.findViewById(R.id.mapView));
        Circle circle = map.getCircles().get(0);
        // A new fence starts as a 200 m circle centred on the current vehicle's last GPS fix.
        assertEquals(new LatLng(app.CurrentItem.GpsReport.Lat, app.CurrentItem.GpsReport.Lng), circle.getCenter());
        assertEquals(200, circle.getRadius(), 0);

        MapView view = add.findViewById(R.id.mapView);
        // A quarter of the map's width and height from its corner, a point away from the starting
        // centre; its LatLng is taken before the tap so the moved centre can be compared exactly.
        Point p = new Point(view.getWidth() / 4, view.getHeight() / 4);
        LatLng tapped = map.getProjection().fromScreenLocation(p);
        tap(view, p);
        assertEquals(tapped, circle.getCenter());
        add.findViewById(R.id.btn_up_radius).performClick();
        add.findViewById(R.id.btn_up_radius).performClick();
        // Two up clicks take the radius from 200 to 210, so each click adds 5 m.
        assertEquals(210, circle.getRadius(), 0);
        // The out alert starts off and one click turns it on; the in flag is expected to stay
        // false.
        add.findViewById(R.id.alertOnOut).performClick();
        // The ampersand must survive the save request, or fence() below would find no fence with
        // this exact name.
        String name = "Kho A&B " + System.nanoTime();
        ((EditText) add.findViewById(R.id.ed_area_name)).setText(name);
        add.findViewById(R.id.btn_save).performClick();
        // Saving closes the add screen.
        assertTrue(add.isFinishing());

        JsonObject saved = fence("demo", name);
        // The fence belongs to the vehicle that was current when the screen opened.
        assertEquals(app.CurrentItem.Product.gp_uin, saved.get("uin").getAsString());
        // The server keeps the tapped coordinates to within 1e-9 degrees.
        assertEquals(tapped.latitude, saved.get("lat").getAsDouble(), 1e-9);
        assertEquals(tapped.longitude, saved.get("lng").getAsDouble(), 1e-9);
        assertEquals(210, saved.get("radius").getAsInt());
        assertFalse(saved.get("in").getAsBoolean());
        assertTrue(saved.get("out").getAsBoolean());
        View row = backToList(fences, name);
        assertEquals(name + " - " + app.CurrentItem.Product.gp_name, text(row, R.id.area_name));
        assertEquals("Bán kính: 210m", text(row, R.id.area_radius));
        assertEquals(R.drawable.fill_selected, icon(row, R.id.alertOnOut));
    }

    @Test
    public void editingAFenceChangesItInTheList() throws Exception {
        String name = "Cho " + System.nanoTime();
        // Seeded on the server before login, so the list loads it like any other fence.
        addFence("demo", name, "860000000000001", 100);
        MainActivity main = login("demo", "123456");
        ActivityController<FenceActivity> fences = openFences(main);
        row(fences.get(), name).performClick();
        AddAreaActivity edit = next(fences.get(), AddAreaActivity.class);
        assertEquals(name, ((EditText) edit.findViewById(R.id.ed_area_name)).getText().toString());
        assertEquals("29A-123.45", text(edit.getWindow().getDecorView(), R.id.area_name));
        // A 100 m fence opens with the seek bar at 20.
        assertEquals(20, ((SeekBar) edit.findViewById(R.id.edit_radius_seekbar)).getProgress());
        map(edit.findViewById(R.id.mapView));
        // One down click takes 100 to 95, the same 5 m step as on the add screen.
        edit.findViewById(R.id.btn_down_radius).performClick();
        // The seeded fence has alertOnIn true, so this click turns it off.
        edit.findViewById(R.id.alertOnIn).performClick();
        ((EditText) edit.findViewById(R.id.ed_area_name)).setText(name + " moi");
        edit.findViewById(R.id.btn_save).performClick();

        // Editing replaces the fence, so the old name must be gone.
        assertNull(fence("demo", name));
        JsonObject saved = fence("demo", name + " moi");
        assertEquals(95, saved.get("radius").getAsInt());
        assertFalse(saved.get("in").getAsBoolean());
        View row = backToList(fences, name + " moi");
        assertEquals("Bán kính: 95m", text(row, R.id.area_radius));
        assertEquals(R.drawable.fill_normal, icon(row, R.id.alertOnIn));
    }

    @Test
    public void devicePickerMovesANewFenceToTheChosenVehicle() throws Exception {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = (TrackProApplication) main.getApplication();
        ActivityController<FenceActivity> fences = openFences(main);
        fences.get().findViewById(R.id.btn_go_to_add_area).performClick();
        AddAreaActivity add = next(fences.get(), AddAreaActivity.class);
        map(add.findViewById(R.id.mapView));
        add.findViewById(R.id.add_device).performClick();
        // Lets the posted work finish so the device list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = add.findViewById(R.id.device_listview);
        int current = -1, other = -1;
        // Each getView call builds a fresh row; current is the row showing the current vehicle's
        // name, and other is the first different row whose product has an entry in DataItems.
        // Adapter position i is assumed to match the index in app.Products.
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            if (text(row, R.id.device_name).equals(app.CurrentItem.Product.gp_name)) current = i;
            else if (other < 0 && app.DataItems.containsKey(app.Products.get(i).gp_uin)) other = i;
        }
        // The current vehicle starts ticked in the picker.
        assertEquals(R.drawable.sub_group_selected, icon(devices.getAdapter().getView(current, null, devices), R.id.chkDevice));
        String uin = app.Products.get(other).gp_uin;
        devices.getAdapter().getView(other, null, devices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.btnFinish).performClick();
        // Finish hides the picker, and the header then shows the chosen vehicle's name.
        assertEquals(View.GONE, add.findViewById(R.id.add_device_layout).getVisibility());
        assertEquals(app.Products.get(other).gp_name, text(add.getWindow().getDecorView(), R.id.area_name));
        String name = "Xe khac " + System.nanoTime();
        // Waits again until a circle is drawn after the vehicle changed.
        map(add.findViewById(R.id.mapView));
        ((EditText) add.findViewById(R.id.ed_area_name)).setText(name);
        add.findViewById(R.id.btn_save).performClick();
        // The fence is saved under the uin picked in the list, not the one that was current.
        assertEquals(uin, fence("demo", name).get("uin").getAsString());
    }

    @Test
    public void deletingAFenceRemovesItFromTheList() throws Exception {
        String name = "Xoa " + System.nanoTime();
        addFence("demo", name, "860000000000001", 150);
        MainActivity main = login("demo", "123456");
        ActivityController<FenceActivity> fences = openFences(main);
        row(fences.get(), name).performClick();
        AddAreaActivity edit = next(fences.get(), AddAreaActivity.class);
        edit.findViewById(R.id.btn_delete_area).performClick();
        // Deleting closes the edit screen, and the server no longer has the fence.
        assertTrue(edit.isFinishing());
        assertNull(fence("demo", name));
        // Pause and resume make the list reload; the row is only checked once the loading layout
        // is hidden.
        fences.pause().resume();
        FenceActivity list = fences.get();
        waitFor(() -> list.findViewById(R.id.layout_loadding).getVisibility() == View.GONE);
        assertNull(row(list, name));

        // while viewing a sub-account, its own fence goes
        addFence("demo-child", name, "860000000000004", 150);
        // Switches to the sub-account through the search box and its first result, then waits
        // until the switch screen closes before opening the fences again.
        main.findViewById(R.id.btn_go_to_swich_account).performClick();
        ActivitySwitchUser sw = next(main, ActivitySwitchUser.class);
        waitFor(() -> sw.findViewById(R.id.iv_open_user_list).getVisibility() == View.VISIBLE);
        type(sw, R.id.edt_input_search_user, "demo-child");
        sw.findViewById(R.id.iv_button_search_user).performClick();
        ((ViewGroup) sw.findViewById(R.id.list_item_searched_layout)).getChildAt(0).performClick();
        waitFor(sw::isFinishing);
        ActivityController<FenceActivity> child = openFences(main);
        row(child.get(), name).performClick();
        next(child.get(), AddAreaActivity.class).findViewById(R.id.btn_delete_area).performClick();
        assertNull(fence("demo-child", name));
    }

    // ---- helpers ----

    private static JsonElement api(String path) throws Exception {
        // Always calls as demo; the account whose data is wanted goes in the query string.
        return callJson("demo", "/ApiV1/home/" + path);
    }

    private static JsonObject fences(String user) throws Exception {
        // fenceSettings maps fence ids to fence objects, each with name, uin, address, radius,
        // lat, lng and the in and out flags read by the tests.
        return api("GetUserExtraInfo?username=" + user).getAsJsonObject().getAsJsonObject("fenceSettings");
    }

    /** The server's fence with this name, or null. */
    private static JsonObject fence(String user, String name) throws Exception {
        for (Map.Entry<String, JsonElement> e : fences(user).entrySet())
            if (name.equals(e.getValue().getAsJsonObject().get("name").getAsString())) return e.getValue().getAsJsonObject();
        return null;
    }

    /** A fence made beforehand on the server, as another phone of the account would. */
    private static void addFence(String user, String name, String uin, int radius) throws Exception {
        // Only the name is URL-encoded; the rest of the query is fixed text, with an empty
        // fenceId, a fixed point and address, in alerts on and out alerts off.
        api("UpdateUserFenceSetting?username=" + user + "&fenceId=&areaName=" + URLEncoder.encode(name, "UTF-8") + "&uin=" + uin
                + "&lat=21.03&lng=105.85&radius=" + radius + "&address=Ha+Noi&alertOnIn=true&alertOnOut=false");
    }

    private static ActivityController<FenceActivity> openFences(MainActivity main) {
        // Tapping the fence card only asks for the activity; the test waits for that request, then
        // builds FenceActivity from the same intent. getNextStartedActivity consumes the request,
        // so each call handles one opening.
        main.findViewById(R.id.fence).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<FenceActivity> c = Robolectric.buildActivity(FenceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        FenceActivity f = c.get();
        // The list counts as ready once its adapter is set and the loading layout is hidden; row()
        // needs the adapter.
        waitFor(() -> ((ListView) f.findViewById(R.id.area_listview)).getAdapter() != null && f.findViewById(R.id.layout_loadding).getVisibility() == View.GONE);
        return c;
    }

    /** Back from the edit screen: the list reloads and shows the named fence's row. */
    private static View backToList(ActivityController<FenceActivity> fences, String name) {
        fences.pause().resume();
        FenceActivity f = fences.get();
        // Waits for the row as well, since the reload may show the list before the changed fence
        // is in it.
        waitFor(() -> f.findViewById(R.id.layout_loadding).getVisibility() == View.GONE && row(f, name) != null);
        return row(f, name);
    }

    private static View row(FenceActivity fences, String name) {
        ListView list = fences.findViewById(R.id.area_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((Area) list.getAdapter().getItem(i)).Name)) return list.getAdapter().getView(i, null, list);
        return null;
    }

    private static GoogleMap map(View view) {
        GoogleMap map = mapOf(view);
        // Returns only after at least one circle exists, so callers can read getCircles().get(0).
        waitFor(() -> !map.getCircles().isEmpty());
        return map;
    }

    private static void tap(View view, Point p) {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point count as a tap; idling the main looper runs
        // whatever the map's click handling posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static int icon(View root, int id) {
        // Gives the resource id the image's drawable was created from, so tests compare it with
        // R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
