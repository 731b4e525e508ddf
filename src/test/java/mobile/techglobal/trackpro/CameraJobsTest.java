/*
 * Drives the camera features end to end under Robolectric: each test logs in through AppTestBase,
 * reaches a vehicle's camera, live, playback, photo or download screen, and compares what the
 * screen shows with what StubServer answers to the same query, which the test fetches itself
 * through api. Player URLs and volumes are read from the players' private fields through field,
 * since the players keep them internal. To force failures, some tests point the shared
 * Settings.ServerAddress at port 1 or at a one-answer server from answering, and put the saved
 * address back before the next step that needs real data. The helpers at the end find rows, tiles,
 * fragments and dialogs, and every wait goes through waitFor so background work and main-thread
 * posts can run.
 */
package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kevalpatel2106.rulerpicker.RulerValuePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import cn.nodemedia.NodePlayer;
import mobile.techglobal.trackpro.models.GpsReport;
import mobile.techglobal.trackpro.services.RealTimeTrackingService;
import stubserver.StubServer;

/** Issue 10: camera vehicles, live video, playback, snapshots, Jimi clips and Streamax downloads. */
public class CameraJobsTest extends AppTestBase {
    /**
     * Device uins that the tests look up by plate through StubServer.plateOf. The JIMI tiles are
     * read as VideoComponent with a NodePlayer, and the STREAMAX tiles as VLCVideoComponent with a
     * libvlc MediaPlayer.
     */
    private static final String JIMI = "860000000000004", STREAMAX = "860000000000005";
    /**
     * Parses the "start" and "stop" timestamps of video segments in the JVM's default time zone;
     * it is shared static state and is used only from the test thread.
     */
    private static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Test
    public void cameraTabListsTheVehiclesWithChannels() throws Exception {
        MainActivity main = login("demo-child", "123456");
        List<String> expected = new ArrayList<>();
        // The expected list keeps the server's product order and drops devices with no channels,
        // so a row shown out of order or a channel-less vehicle in the tab fails the equality
        // below.
        for (JsonElement p : api("demo-child", "/ApiV1/Home/GetProductsByCurrentUser").getAsJsonArray())
            if (p.getAsJsonObject().get("gp_channels").getAsInt() > 0) expected.add(p.getAsJsonObject().get("gp_name").getAsString());
        List<String> shown = new ArrayList<>();
        for (View row : rows(main)) shown.add(text(row, R.id.plate_number_tv));
        assertEquals(expected, shown);
        View jimi = row(main, JIMI);
        // The row shows a speed in km/h exactly when the server's state for the device is 3,
        // whatever state the server reports at the time.
        assertEquals(StubServer.start().stateOf(JIMI) == 3, text(jimi, R.id.device_status_tv).contains("km/h"));
        jimi.findViewById(R.id.go_to_location_btn).performClick();
        // The location button must switch the pager to the first page and make this vehicle the
        // app's CurrentItem.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(JIMI, app(main).CurrentItem.Product.gp_uin);
    }

    @Test
    public void liveVideoPlaysTheServersStreamPerTile() throws Exception {
        MainActivity main = login("demo-child", "123456");
        row(main, JIMI).findViewById(R.id.go_to_live_btn).performClick();
        LiveVideoV2Activity live = next(main, LiveVideoV2Activity.class);
        // The tile controls exist only once the screen has built its tiles, so the test waits for
        // them before looking anything up.
        waitFor(() -> live.findViewById(R.id.control_layout_1) != null);
        VideoComponent tile = (VideoComponent) ((ViewGroup) live.findViewById(R.id.video_layout_1)).getChildAt(0);
        View controls = live.findViewById(R.id.control_layout_1);
        // The control buttons are found by tag, not by id, because each tile's control layout
        // holds its own set.
        controls.findViewWithTag("play_btn").performClick();
        waitFor(tile::isPlaying);
        // The stream list for channels 1,2 is in channel order, so tile 1's player must hold
        // element 0's subStreamUrl.
        JsonArray streams = api("demo-child", "/ApiV1/Home/GetLiveStreamUrl?uin=" + JIMI + "&channels=1,2").getAsJsonArray();
        NodePlayer player = field(tile, "nodePlayer");
        assertEquals(streams.get(0).getAsJsonObject().get("subStreamUrl").getAsString(), field(player, "mInputUrl"));
        // StubServer records the last command sent to the device under "camera"; pressing play
        // must have sent this exact command.
        assertEquals("RTMP,ON,OUT", StubServer.start().deviceOf(JIMI, "camera"));
        // No toast means neither the command nor the stream fetch reported an error.
        assertNull(lastToast());
        // the vehicle's marker, moved by the realtime feed
        GpsReport report = app(main).CurrentItem.GpsReport;
        // The first marker starts at the CurrentItem's last report; handleIntent then runs one
        // pass of the realtime service synchronously, and the marker must leave the position
        // captured before the wait.
        Marker marker = map(live).getMarkers().get(0);
        assertEquals(new LatLng(report.Lat, report.Lng), marker.getPosition());
        Robolectric.buildIntentService(RealTimeTrackingService.class, new Intent(main, RealTimeTrackingService.class)).create().handleIntent();
        LatLng start = marker.getPosition();
        waitFor(() -> !marker.getPosition().equals(start));

        controls.findViewWithTag("mute_btn").performClick();
        // Mute must set the NodePlayer's private volume to exactly 0, since the delta is 0.
        assertEquals(0f, (float) field(player, "mVolume"), 0);
        controls.findViewWithTag("full_screen_btn").performClick();
        // Full screen turns the screen to landscape and hides the map holder; the second press
        // must show the map again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
        assertEquals(View.GONE, live.findViewById(R.id.mapViewHolder).getVisibility());
        controls.findViewWithTag("full_screen_btn").performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.mapViewHolder).getVisibility());
        controls.findViewWithTag("stop_btn").performClick();
        assertFalse(tile.isPlaying());
        assertEquals(View.VISIBLE, controls.findViewWithTag("play_btn").getVisibility());
        // Stop must also release the player, which leaves the tile's nodePlayer field null.
        assertNull(field(tile, "nodePlayer"));
        // the device command can't be sent: the reason shows, the loader goes and the stream is tried
        String server = app(main).Settings.ServerAddress;
        // Port 1 refuses the connection, so the device command fails and its reason appears as a
        // toast; the saved address is put back as soon as that toast shows.
        app(main).Settings.ServerAddress = SERVER + ":1";
        controls.findViewWithTag("play_btn").performClick();
        waitFor(() -> lastToast() != null);
        app(main).Settings.ServerAddress = server;
        assertEquals(View.GONE, live.findViewById(R.id.loading_view).getVisibility());
        waitFor(tile::isPlaying);

        live.findViewById(R.id.playback_btn).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // intent started by the images button.
        assertEquals(VideoPlaybackActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        live.findViewById(R.id.btn_view_images).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void streamaxCamerasAutoPlayEveryChannelThroughVlc() throws Exception {
        MainActivity main = login("demo-child", "123456");
        row(main, STREAMAX).findViewById(R.id.go_to_live_btn).performClick();
        JsonArray streams = api("demo-child", "/ApiV1/Home/GetLiveStreamUrl?uin=" + STREAMAX + "&channels=1,2").getAsJsonArray();
        // The stream list is fetched before the live screen is created, so both screens and the
        // test compare against the same server answer.
        Activity live = next(main, LiveVideoV2Activity.class);
        // the older variant, which no button opens, plays the same way when an intent opens it
        Activity vlc = Robolectric.buildActivity(VLCLiveVideoActivity.class, new Intent(main, VLCLiveVideoActivity.class)).setup().get();
        for (Activity a : new Activity[]{live, vlc})
            for (int ch = 1; ch <= 2; ch++) {
                // The loop variable is copied into an effectively final local so the lambdas can
                // capture it.
                int n = ch;
                // tile returns null until the screen has built its tiles after the stream list
                // arrived, so null is checked before isPlaying.
                waitFor(() -> tile(a, n) != null && tile(a, n).isPlaying());
                MediaPlayer player = field(tile(a, n), "mMediaPlayer");
                Media media = field(player, "mMedia");
                // Channel n maps to index n - 1 of the stream list; for example, tile 2 must play
                // element 1's subStreamUrl.
                assertEquals(streams.get(n - 1).getAsJsonObject().get("subStreamUrl").getAsString(), media.getUri().toString());
            }
        View controls = vlc.findViewById(R.id.control_layout_2);
        controls.findViewWithTag("mute_btn").performClick();
        assertEquals(0, ((MediaPlayer) field(tile(vlc, 2), "mMediaPlayer")).getVolume());
        // the second tile full screen: a size callback resizes it, and it zooms out after its stream dropped
        controls.findViewWithTag("full_screen_btn").performClick();
        assertEquals(View.GONE, vlc.findViewById(R.id.mapViewHolder).getVisibility());
        ((VideoContainerComponent) field(vlc, "_videoContainerComponent")).onSizeChanged(640, 360);
        assertEquals(640, ((View) field(tile(vlc, 2), "mSurfaceView")).getLayoutParams().width);
        ((MediaPlayer) field(tile(vlc, 2), "mMediaPlayer")).stop();
        controls.findViewWithTag("full_screen_btn").performClick();
        assertEquals(View.VISIBLE, vlc.findViewById(R.id.mapViewHolder).getVisibility());
        vlc.findViewById(R.id.playback_btn).performClick();
        // In the VLC variant the playback button only shows this toast and starts no activity.
        assertEquals("Chức năng đang hoàn thiện, bạn vui lòng quay lại sau!", lastToast());
        assertNull(shadowOf(vlc).getNextStartedActivity());
    }

    @Test
    public void leavingTheLiveScreenEarlyPlaysNothingAndLetsTheVehicleGo() throws Exception {
        MainActivity main = login("demo-child", "123456");
        row(main, STREAMAX).findViewById(R.id.go_to_live_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The observer count is taken before any live screen exists; the last check requires every
        // built and destroyed screen to have removed its observer from CurrentItem.
        int observers = app(main).CurrentItem.countObservers();
        for (Class<? extends Activity> type : List.of(LiveVideoV2Activity.class, VLCLiveVideoActivity.class)) {
            // one left before the stream list came, one left within the autoplay's half second
            ActivityController<? extends Activity> early = Robolectric.buildActivity(type, intent).create().start().resume().pause().stop().destroy();
            ActivityController<? extends Activity> rendered = Robolectric.buildActivity(type, intent).create().start().resume();
            // the main thread's tasks one at a time, so the screen goes right after the tiles show
            for (long until = System.currentTimeMillis() + 20000; tile(rendered.get(), 1) == null && System.currentTimeMillis() < until; Thread.sleep(1))
                shadowOf(Looper.getMainLooper()).runOneTask();
            rendered.pause().stop().destroy();
            boolean[] map = {false};
            ((MapView) early.get().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = true);
            long end = System.currentTimeMillis() + 1500;
            // A wait whose condition is only the clock lets the main looper idle for 1.5 seconds,
            // so any delayed autoplay or map callback has the time to run before the checks.
            waitFor(() -> System.currentTimeMillis() > end);
            assertNull(tile(early.get(), 1));
            assertFalse(tile(rendered.get(), 1).isPlaying());
            assertFalse(map[0]);
        }
        assertEquals(observers, app(main).CurrentItem.countObservers());
    }

    @Test
    public void refusesVideoWhereTheDataPlanOrTheModelDoesNotAllowIt() {
        MainActivity main = login("minibus", "123456");
        for (int button : new int[]{R.id.go_to_live_btn, R.id.go_to_play_back_btn}) {
            // Each of these two uins gets its own refusal toast, for both the live and the
            // playback button.
            row(main, "860000000000051").findViewById(button).performClick();
            assertEquals("Gói dữ liệu của xe không cho phép xem video.", lastToast());
            row(main, "860000000000052").findViewById(button).performClick();
            assertEquals("Thiết bị không hỗ trợ tính năng này!", lastToast());
        }
        // Neither refusal may start a screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void playbackShowsTheRecordingsOfAPickedDayAndPlaysThem() throws Exception {
        MainActivity main = login("demo-child", "123456");
        row(main, JIMI).findViewById(R.id.go_to_play_back_btn).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlaybackActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoPlaybackActivity> screen = Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup();
        VideoPlaybackActivity playback = screen.get();
        // an answer whose segment list is null ends the loading with no ruler
        View loading = playback.findViewById(R.id.loading_view);
        // The first load has to finish before the address is swapped, or that load would meet the
        // one-answer server.
        waitFor(() -> loading.getVisibility() == View.GONE);
        String server = app(main).Settings.ServerAddress;
        // The one-answer server sends a token and a null segment list to every request; the app
        // appends a port, so answering's address carries the "/x" path.
        app(main).Settings.ServerAddress = answering("{\"token\":{\"token\":\"t\"},\"videoSegments\":null}");
        playback.findViewById(R.id.timer_select).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> loading.getVisibility() == View.GONE);
        // The ruler container, the first child of videoAndControls, must stay empty after a null
        // segment list.
        assertEquals(0, ((ViewGroup) ((ViewGroup) playback.findViewById(R.id.videoAndControls)).getChildAt(0)).getChildCount());
        app(main).Settings.ServerAddress = server;
        Calendar day = yesterday();
        playback.findViewById(R.id.timer_select).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<JsonObject> segments = new ArrayList<>();
        // The segments are asked for in yyyyMMdd form and filtered to channel 1, the channel the
        // screen opens on.
        for (JsonElement e : api("demo-child", ":7000/Jimi/V1/GetPlaybackVideoSegmentsForMobile?uin=" + JIMI + "&date="
                + new SimpleDateFormat("yyyyMMdd").format(day.getTime())).getAsJsonObject().getAsJsonArray("videoSegments"))
            if (e.getAsJsonObject().get("channel").getAsInt() == 1) segments.add(e.getAsJsonObject());
        Date first = ISO.parse(segments.get(0).get("start").getAsString());
        ViewGroup ruler = (ViewGroup) ((ViewGroup) playback.findViewById(R.id.videoAndControls)).getChildAt(0);
        // The ruler holds a label and a RulerValuePicker; waiting for the label to end with the
        // picked day skips the rows of the day that was shown before.
        waitFor(() -> ruler.getChildCount() == 2 && text(ruler.getChildAt(0)).endsWith(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime())));
        // The label shows the first segment's start with its seconds set to 00; a start of
        // 07:15:42 reads "07:15:00" followed by the day.
        assertEquals(new SimpleDateFormat("HH:mm:00 dd/MM/yyyy").format(first), text(ruler.getChildAt(0)));

        // Plays channel index 0 at the first recorded minute, which is ruler value 0.
        VideoComponent video = play(playback, first, 0);
        playback.findViewById(R.id.mute_video).performClick();
        assertEquals(0f, (float) field(field(video, "nodePlayer"), "mVolume"), 0);
        playback.findViewById(R.id.stop_video).performClick();
        assertFalse(video.isPlaying());

        // a minute between two trips has no recording: the server has no stream for it
        int gap = -1;
        // Finds the first pair of segments where one stops before the next starts, and turns that
        // stop into minutes after the first start, plus one.
        for (int i = 0; gap < 0; i++)
            if (!segments.get(i).get("stop").equals(segments.get(i + 1).get("start")))
                gap = (int) ((ISO.parse(segments.get(i).get("stop").getAsString()).getTime() - first.getTime()) / 60000) + 1;
        ((RulerValuePicker) ruler.getChildAt(1)).selectValue(gap);
        playback.findViewById(R.id.play_video).performClick();
        // Playing a minute with no recording must show the load-failure toast.
        waitFor(() -> "Có lỗi xảy ra khi tải video. Bạn vui lòng thử lại sau!".equals(lastToast()));
        playback.findViewById(R.id.switchCamera).performClick();
        // Switching the camera toggles the channel and names it in a toast; the next play must use
        // channel index 1.
        assertEquals("Bạn đang xem lại video của kênh CH2", lastToast());
        ((RulerValuePicker) ruler.getChildAt(1)).selectValue(0);
        play(playback, first, 1);
        // leaving the screen releases its map
        screen.pause().stop().destroy();
        // The map view's private "destroyed" flag must be set once the activity is destroyed.
        assertTrue(field(playback.findViewById(R.id.mapView), "destroyed"));
    }

    /** Presses play and checks that the player got the server's recording of the channel (0-based) at that time. */
    private static VideoComponent play(VideoPlaybackActivity playback, Date time, int channel) throws Exception {
        // Waiting for isPlaying first means the player has been given its URL before the URL is
        // compared.
        playback.findViewById(R.id.play_video).performClick();
        VideoComponent video = (VideoComponent) ((ViewGroup) playback.findViewById(R.id.video_layout)).getChildAt(0);
        waitFor(video::isPlaying);
        // PlaybackV2 takes the start time as yyyyMMddHHmmss and the 0-based channel; its
        // mainStreamUrl must be what the player opened.
        String url = api("demo-child", ":7000/Jimi/V1/PlaybackV2?uin=" + JIMI + "&startTime="
                + new SimpleDateFormat("yyyyMMddHHmmss").format(time) + "&channel=" + channel).getAsJsonObject().get("mainStreamUrl").getAsString();
        assertEquals(url, field(field(video, "nodePlayer"), "mInputUrl"));
        return video;
    }

    @Test
    public void photosOfAPickedDayShowAsThumbnailsAndOpenFullScreen() throws Exception {
        MainActivity main = login("demo-child", "123456");
        row(main, JIMI).findViewById(R.id.go_to_photo_btn).performClick();
        CameraActivity camera = next(main, CameraActivity.class);
        View page = fragment(camera, CameraImageFragment2.class).getView();
        // The first day's load has to finish before another day is picked.
        waitFor(() -> page.findViewById(R.id.loadding).getVisibility() == View.GONE);
        // a day older than 3 days: the viewer still opens at the tapped photo
        Calendar day = yesterday();
        // Yesterday minus four is five days back.
        day.add(Calendar.DAY_OF_MONTH, -4);
        camera.findViewById(R.id.time_selector_btn).performClick();
        pickDate(day);
        String d = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
        // The day window runs from 000000 to 235959 of the picked day, so it covers every photo
        // taken that day.
        JsonArray images = api("demo-child", ":8000/ImagesInfoByDate/" + JIMI + "?fromTime=" + d + "000000&toTime=" + d + "235959").getAsJsonArray();
        ListView list = page.findViewById(R.id.cameraFilesLv);
        String date = new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
        // The rows are read only once the first row's header shows the picked day, so the list of
        // an earlier day isn't counted.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && date.equals(text(rows(list).get(0), R.id.image_date_tv)));
        List<View> thumbs = thumbnails(list);
        // One tile per photo the server lists for that day.
        assertEquals(images.size(), thumbs.size());

        // The large page size brings every photo in one answer; the loop keeps the last index
        // whose fileName matches the day's first photo, and -1 if none does.
        JsonArray all = api("demo-child", ":8000/ImagesInfo/" + JIMI + "?pageSize=10000").getAsJsonArray();
        int index = -1;
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).getAsJsonObject().get("fileName").equals(images.get(0).getAsJsonObject().get("fileName"))) index = i;
        // The tap is repeated on each poll until the latest dialog is no longer the date picker,
        // that is until the viewer dialog has opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        waitFor(() -> {
            thumbs.get(0).performClick();
            return ShadowDialog.getLatestDialog() != picker;
        });
        ViewGroup content = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        // The viewer's pager must start at the tapped photo's position in the full list.
        assertEquals(index, ((ViewPager) content.getChildAt(0)).getCurrentItem());

        // a day before the device started has no photos: the list empties
        Calendar before = Calendar.getInstance();
        // Two hundred days back, a day with no photos; the list must empty.
        before.add(Calendar.DAY_OF_MONTH, -200);
        camera.findViewById(R.id.time_selector_btn).performClick();
        pickDate(before);
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void anEmptyAnswerEndsThePhotoLoadingAndEmptiesThePickedDay() throws Exception {
        MainActivity main = login("demo-child", "123456");
        String server = app(main).Settings.ServerAddress;
        // answering("") makes a server that sends an empty body, with a length of -1, to every
        // request.
        app(main).Settings.ServerAddress = answering("");
        row(main, JIMI).findViewById(R.id.go_to_photo_btn).performClick();
        CameraActivity camera = next(main, CameraActivity.class);
        View byDay = fragment(camera, CameraImageFragment2.class).getView();
        ((ViewPager) camera.findViewById(R.id.viewpager)).setCurrentItem(1);
        View all = fragment(camera, CameraImageFragment.class).getView();
        // Both tabs must end their loading despite the empty answer.
        waitFor(() -> byDay.findViewById(R.id.loadding).getVisibility() == View.GONE && all.findViewById(R.id.loadding).getVisibility() == View.GONE);

        // a day with photos, then the empty answer for another day: the first day's photos go
        app(main).Settings.ServerAddress = server;
        Calendar day = yesterday();
        day.add(Calendar.DAY_OF_MONTH, -4);
        camera.findViewById(R.id.time_selector_btn).performClick();
        pickDate(day);
        ListView list = byDay.findViewById(R.id.cameraFilesLv);
        // The test waits for both a filled list and a finished loader, so the later empty answer
        // replaces a shown day.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && byDay.findViewById(R.id.loadding).getVisibility() == View.GONE);
        app(main).Settings.ServerAddress = answering("");
        camera.findViewById(R.id.time_selector_btn).performClick();
        pickDate(yesterday());
        waitFor(() -> byDay.findViewById(R.id.loadding).getVisibility() == View.GONE);
        // The empty answer for the new day must clear the earlier day's rows.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void allPhotosTabLoadsPageAfterPageToTheLast() throws Exception {
        MainActivity main = login("demo-child", "123456");
        row(main, JIMI).findViewById(R.id.go_to_photo_btn).performClick();
        CameraActivity camera = next(main, CameraActivity.class);
        ((ViewPager) camera.findViewById(R.id.viewpager)).setCurrentItem(1);
        JsonArray all = api("demo-child", ":8000/ImagesInfo/" + JIMI + "?pageSize=10000").getAsJsonArray();
        // Requiring more than 40 photos keeps the test from passing on a single short answer.
        assertTrue(all.size() > 40);
        ListView list = fragment(camera, CameraImageFragment.class).getView().findViewById(R.id.cameraFilesLv);
        // The tab must keep loading until it has one tile per photo in the full list.
        waitFor(() -> list.getAdapter() != null && thumbnails(list).size() == all.size());
    }

    @Test
    public void jimiClipsOfAPickedHourPlayFullScreenWithKeepAlivePings() throws Exception {
        MainActivity main = login("demo-child", "123456");
        row(main, JIMI).findViewById(R.id.go_to_photo_btn).performClick();
        CameraActivity camera = next(main, CameraActivity.class);
        ((ViewPager) camera.findViewById(R.id.viewpager)).setCurrentItem(2);
        View page = fragment(camera, CameraVideoFragment.class).getView();
        waitFor(() -> page.findViewById(R.id.loadding).getVisibility() == View.GONE);
        Calendar day = yesterday();
        String d = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
        // The first recorded start of yesterday from the V1 segment list; the day is then set to
        // it, so the date and time picked below fall inside a recording.
        Date first = ISO.parse(segments(":7000/Jimi/V1/GetPlaybackVideoSegmentsForMobile?uin=" + JIMI + "&date=" + d).get(0).get("start").getAsString());
        day.setTime(first);
        page.findViewById(R.id.time_selector).performClick();
        pickDate(day);
        pickTime(day);
        // The V2 list takes the date and the hour; the tab must show one tile per clip of that
        // hour.
        List<JsonObject> clips = segments(":7000/Jimi/V1/GetPlaybackVideoSegmentsForMobileV2?uin=" + JIMI + "&date=" + d + "&hour=" + day.get(Calendar.HOUR_OF_DAY));
        ListView list = page.findViewById(R.id.cameraFilesLv);
        // The header is the date and hour followed by "h"; a first start at hour 07 reads
        // "dd/MM/yyyy 07h".
        String header = new SimpleDateFormat("dd/MM/yyyy HH").format(first) + "h";
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && header.equals(text(rows(list).get(0), R.id.image_date_tv)));
        List<View> thumbs = thumbnails(list);
        assertEquals(clips.size(), thumbs.size());
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(first), text(thumbs.get(0), R.id.time_tv));
        // The channel label pads the server's 1-based channel with a zero, so channel 1 shows as
        // "01".
        assertEquals("0" + clips.get(0).get("channel").getAsInt(), text(thumbs.get(0), R.id.channel_tv));

        // a row the list makes anew shows nothing more, and comes back to the adapter as a recycled view
        list.getAdapter().getView(0, list.getAdapter().getView(0, null, list), list);
        // a clip whose stream can't be fetched opens no player, and the loader goes
        String server = app(main).Settings.ServerAddress;
        // A clip opened while port 1 refuses connections must end its loading and start no player.
        app(main).Settings.ServerAddress = SERVER + ":1";
        thumbs.get(0).performClick();
        waitFor(() -> page.findViewById(R.id.loadding).getVisibility() == View.GONE);
        app(main).Settings.ServerAddress = server;
        assertNull(shadowOf(camera).peekNextStartedActivity());

        // The device's "ping" record before the player opens; the player must change it while it
        // runs.
        String before = StubServer.start().deviceOf(JIMI, "ping");
        thumbs.get(0).performClick();
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class, shadowOf(camera).getNextStartedActivity()).setup();
        PlayVideoActivity play = player.get();
        JsonObject clip = clips.get(0);
        // PlaybackV3 takes the clip path and a 0-based channel, one less than the clip's channel.
        String url = api("demo-child", ":7000/Jimi/V1/PlaybackV3?uin=" + JIMI + "&filename=" + clip.get("path").getAsString() + "&channel="
                + (clip.get("channel").getAsInt() - 1)).getAsJsonObject().get("mainStreamUrl").getAsString();
        waitFor(() -> play.findViewById(R.id.playVideoLoadingView).getVisibility() == View.GONE);
        assertEquals(url, field(field(play, "mPlayer"), "mInputUrl"));
        // The clip player must open in landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
        waitFor(() -> !StubServer.start().deviceOf(JIMI, "ping").equals(before));
        // leaving the player ends its pings
        player.pause().stop().destroy();
        Timer pings = field(play, "_timer");
        // A java.util.Timer throws IllegalStateException on schedule once it has been cancelled,
        // which proves destroy cancelled the pings' timer.
        assertThrows(IllegalStateException.class, () -> pings.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void downloadRequestForAPickedWindowIsSavedAndListed() throws Exception {
        MainActivity main = login("demo-child", "123456");
        ActivityController<VideoDownloadActivity> downloads = openDownloads(main);
        View requests = fragment(downloads.get(), DownloadRequestFragment.class).getView();
        requests.findViewById(R.id.add_request_btn).performClick();
        VideoDownloadRequestActivity request = next(downloads.get(), VideoDownloadRequestActivity.class);
        // openDownloads goes through the STREAMAX row, so the request screen must name that
        // vehicle's plate.
        assertEquals(StubServer.start().plateOf(STREAMAX), text(request, R.id.device_name_tv));
        // A two-minute window starting inside a recorded segment of yesterday.
        Calendar from = recorded(), to = (Calendar) from.clone();
        to.add(Calendar.MINUTE, 2);
        request.findViewById(R.id.date_pv_open_btn).performClick();
        pickDate(from);
        request.findViewById(R.id.start_time_pv_open_btn).performClick();
        pickTime(from);
        request.findViewById(R.id.end_time_pv_open_btn).performClick();
        pickTime(to);
        // The list shows the window as the start time, "- ", the end time, and the day in
        // brackets.
        String name = text(request, R.id.video_name_tv), window = text(request, R.id.start_time_tv) + "- " + text(request, R.id.end_time_tv)
                + " (" + new SimpleDateFormat("dd/MM/yyyy").format(from.getTime()) + ")";
        request.findViewById(R.id.save_btn).performClick();
        // Saving must finish the request screen.
        waitFor(request::isFinishing);

        // Pausing and resuming the download screen makes it reload the list, where the saved
        // request must appear.
        downloads.pause().resume();
        ListView list = requests.findViewById(R.id.downloaded_video_lv);
        waitFor(() -> rows(list).stream().anyMatch(r -> text(r, R.id.task_name_tv).equals(name) && text(r, R.id.download_video_time_tv).equals(window)));
    }

    @Test
    public void savingARequestBeforePickingItsTimesShowsTheServersRefusal() {
        MainActivity main = login("demo-child", "123456");
        ActivityController<VideoDownloadActivity> downloads = openDownloads(main);
        fragment(downloads.get(), DownloadRequestFragment.class).getView().findViewById(R.id.add_request_btn).performClick();
        VideoDownloadRequestActivity request = next(downloads.get(), VideoDownloadRequestActivity.class);
        // Saving with no times picked must show the server's refusal toast and keep the screen
        // open.
        request.findViewById(R.id.save_btn).performClick();
        waitFor(() -> lastToast() != null);
        assertEquals("Khoảng thời gian không hợp lệ", lastToast());
        assertFalse(request.isFinishing());
        // no server: the generic failure message, and the screen stays
        app(request).Settings.ServerAddress = SERVER + ":1";
        // With port 1 the save must show the generic failure toast, without any error reaching the
        // uncaught-exception handler.
        withoutCrash(() -> request.findViewById(R.id.save_btn).performClick(), () -> "Có lỗi xảy ra bạn vui lòng thử lại sau!".equals(lastToast()));
        assertFalse(request.isFinishing());
    }

    @Test
    public void requestScreenLeavesTheAppsVehicleListWhole() {
        // This account's product list is compared by uin, in order, before and after the request
        // screen opens.
        MainActivity main = login("demo", "123456");
        List<String> before = new ArrayList<>();
        app(main).Products.forEach(p -> before.add(p.gp_uin));
        ActivityController<VideoDownloadActivity> downloads = openDownloads(main);
        fragment(downloads.get(), DownloadRequestFragment.class).getView().findViewById(R.id.add_request_btn).performClick();
        next(downloads.get(), VideoDownloadRequestActivity.class);
        List<String> after = new ArrayList<>();
        app(main).Products.forEach(p -> after.add(p.gp_uin));
        assertEquals(before, after);
    }

    /** Runs the action until done (or the app crashed: an error reached the main thread's uncaught-exception handler). */
    private static void withoutCrash(Runnable action, BooleanSupplier done) {
        // Errors passed to this thread's uncaught-exception handler are collected in crash
        // instead; the finally block puts the previous handler back even when waitFor times out.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            action.run();
            waitFor(() -> crash[0] != null || done.getAsBoolean());
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        if (crash[0] != null) throw new AssertionError("the app crashed", crash[0]);
    }

    @Test
    public void finishedDownloadOpensItsFileInAViewer() throws Exception {
        // a request made earlier, which the device has uploaded by now
        Calendar from = recorded(), to = (Calendar) from.clone();
        to.add(Calendar.MINUTE, 2);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The suffix makes the task name unique per run; a clock ending in 12345 gives
        // "task_viewer_12345".
        String name = "task_viewer_" + System.currentTimeMillis() % 100000;
        // Creates the request directly through the server with a form, which makes call send a
        // POST.
        api("demo-child", "/ApiV1/Home/CreateDownloadTask", "name=" + name + "&channels=1&uin=" + STREAMAX + "&from=" + f.format(from.getTime()) + "&to=" + f.format(to.getTime()));
        String id = null;
        // Polls at most 40 times, 500 ms apart, until the task with this name reaches state 3.
        for (int i = 0; i < 40 && id == null; i++, Thread.sleep(500))
            for (JsonElement t : api("demo-child", "/ApiV1/Home/GetDownloadTasks?uins=" + STREAMAX).getAsJsonArray())
                if (t.getAsJsonObject().get("name").getAsString().equals(name) && t.getAsJsonObject().get("state").getAsInt() == 3)
                    id = t.getAsJsonObject().get("id").getAsString();
        // The server returns the file's address in the "message" field; the viewer intent must
        // carry it.
        String url = api("demo-child", "/ApiV1/Home/GetDownloadFileUrl?uin=" + STREAMAX + "&taskId=" + id).getAsJsonObject().get("message").getAsString();

        MainActivity main = login("demo-child", "123456");
        ActivityController<VideoDownloadActivity> screen = openDownloads(main);
        VideoDownloadActivity downloads = screen.get();
        ListView list = fragment(downloads, DownloadedVideoFragment.class).getView().findViewById(R.id.downloaded_video_lv);
        // Finds the new task's row by name; get throws if it isn't listed.
        View row = rows(list).stream().filter(r -> text(r, R.id.task_name_tv).equals(name)).findFirst().get();
        // a tap while the server can't be reached opens nothing
        String server = app(main).Settings.ServerAddress;
        app(main).Settings.ServerAddress = SERVER + ":1";
        long end = System.currentTimeMillis() + 1500;
        // For 1.5 seconds no error may reach the handler, and no screen may start.
        withoutCrash(row::performClick, () -> System.currentTimeMillis() > end);
        assertNull(shadowOf(downloads).peekNextStartedActivity());
        app(main).Settings.ServerAddress = server;
        row.performClick();
        waitFor(() -> shadowOf(downloads).peekNextStartedActivity() != null);
        Intent view = shadowOf(downloads).getNextStartedActivity();
        // The viewer is opened through an ACTION_VIEW intent whose data is the file address.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        // turning the phone re-creates both tabs; a new request is still for this vehicle
        screen.recreate();
        fragment(screen.get(), DownloadRequestFragment.class).getView().findViewById(R.id.add_request_btn).performClick();
        assertEquals(StubServer.start().plateOf(STREAMAX), text(next(screen.get(), VideoDownloadRequestActivity.class), R.id.device_name_tv));
    }

    // ---- helpers ----

    /** The camera tab's rows, laid out as the user sees them. */
    private static List<View> rows(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The camera list exists only after page 1 of the pager has created its view.
        waitFor(() -> main.findViewById(R.id.device_camera_lv) != null);
        return rows((ListView) main.findViewById(R.id.device_camera_lv));
    }

    private static List<View> rows(ListView list) {
        // populateItems lays out the adapter's rows, which a ListView doesn't do without a real
        // layout pass.
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<>();
        // Only rows the list has laid out as children are returned.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The photo or clip tiles of a camera file list (every file is a tile tagged with its model). */
    private static List<View> thumbnails(ListView list) {
        List<View> tiles = new ArrayList<>();
        for (View row : rows(list)) {
            ViewGroup grid = row.findViewById(R.id.media_list);
            // Rows without a media grid are skipped, and only children with a tag count as tiles.
            for (int i = 0; grid != null && i < grid.getChildCount(); i++)
                if (grid.getChildAt(i).getTag() != null) tiles.add(grid.getChildAt(i));
        }
        return tiles;
    }

    /** The screen's fragment of that type, once it shows (some come only after the server answered). */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Waits until a fragment of the type has a view, then returns the first fragment of that
        // type.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return (T) activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    /** From the list tab: the vehicle's function menu, then its video downloads. */
    private static ActivityController<VideoDownloadActivity> openDownloads(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Moves to page 2 and waits until the product list has rows.
        waitFor(() -> main.findViewById(R.id.lv_products) != null && ((ListView) main.findViewById(R.id.lv_products)).getCount() > 0);
        for (View row : rows((ListView) main.findViewById(R.id.lv_products)))
            if (text(row, R.id.gp_uin).contains(STREAMAX)) row.findViewById(R.id.go_to_more).performClick();
        fragment(main, DeviceFucntionsFragment.class).getView().findViewById(R.id.go_to_downloaded_video_list).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoDownloadActivity.class.getName(), intent.getComponent().getClassName());
        // The download screen is built from the intent the menu started.
        return Robolectric.buildActivity(VideoDownloadActivity.class, intent).setup();
    }

    /** A moment of yesterday inside a Streamax recording, with five recorded minutes after it. */
    private static Calendar recorded() throws Exception {
        Calendar day = yesterday();
        // Picks the first segment of yesterday whose duration is at least 300; a segment starting
        // at 10:20:00 gives 10:21:00.
        for (JsonObject s : segments("/apiv1/home/GetPlaybackVideoSegmentsForMobile?uin=" + STREAMAX + "&date=" + new SimpleDateFormat("yyyyMMdd").format(day.getTime())))
            if (s.get("duration").getAsInt() >= 300) {
                day.setTime(ISO.parse(s.get("start").getAsString()));
                day.add(Calendar.MINUTE, 1);
                return day;
            }
        // Yesterday with no such segment fails the test.
        throw new AssertionError("no recording yesterday");
    }

    private static List<JsonObject> segments(String path) throws Exception {
        List<JsonObject> out = new ArrayList<>();
        // Every entry of the answer's "videoSegments" array becomes one JsonObject, in order.
        for (JsonElement e : api("demo-child", path).getAsJsonObject().getAsJsonArray("videoSegments")) out.add(e.getAsJsonObject());
        return out;
    }

    private static void pickDate(Calendar day) {
        // The latest dialog must be the date picker the last click opened; idling the main looper
        // runs the work its OK button posted.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pickTime(Calendar time) {
        // The latest dialog must be a time picker; only the hour and minute are set.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View row(MainActivity main, String uin) {
        String plate = StubServer.start().plateOf(uin);
        for (View row : rows(main))
            if (text(row, R.id.plate_number_tv).equals(plate)) return row;
        throw new AssertionError("no row for " + plate);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The player of live tile n (1-based). */
    private static VLCVideoComponent tile(Activity live, int n) {
        // Builds the id "video_layout_n" by name, so tile 2 is the first child of video_layout_2;
        // no layout yet gives null.
        ViewGroup layout = live.findViewById(live.getResources().getIdentifier("video_layout_" + n, "id", live.getPackageName()));
        return layout == null ? null : (VLCVideoComponent) layout.getChildAt(0);
    }

    private static GoogleMap map(Activity activity) {
        return mapOf(activity.findViewById(R.id.mapView));
    }

    private static TrackProApplication app(Activity activity) {
        return (TrackProApplication) activity.getApplication();
    }

    private static Calendar yesterday() {
        // The current moment one day back, with the time of day kept.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        return day;
    }

    /** A stand-in's or component's private state (the players keep their URL and volume to themselves). */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // Walks from the object's class up to Object; the first class declaring the name wins, so
        // a subclass field hides a superclass one.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        // Thrown only when no class up the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    /** What the stand-in server answers the given user (port and path as in the app's calls). */
    private static JsonElement api(String user, String path, String... form) throws Exception {
        // A form makes this a POST; the path follows the host, so ":7000/..." or ":8000/..."
        // reaches another port.
        return callJson(user, path, form);
    }
}
