package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app as a user does: the stand-in server is up, StartActivity is the launcher, and the
 * login screen is filled in and submitted like a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVER = "localhost";

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** Android creates the manifest's content providers when the app starts; Robolectric leaves that to the test. */
    @Before
    public void installProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
    }

    /** Lets the app's background work and main-thread posts run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity that the given one started, created and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static SettingActivity openLoginScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return next(start, SettingActivity.class);
    }

    protected static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
    }

    /** Fills in the login screen and presses the login button. */
    protected static void submitLogin(SettingActivity setting, String user, String password) {
        type(setting, R.id.server_input, SERVER);
        type(setting, R.id.username_input, user);
        type(setting, R.id.password_input, password);
        setting.findViewById(R.id.btn_login).performClick();
    }

    /** From the launcher to the main screen with the given account. */
    protected static MainActivity login(String user, String password) {
        SettingActivity setting = openLoginScreen();
        submitLogin(setting, user, password);
        MainActivity main = next(setting, MainActivity.class);
        assertNotNull(((TrackProApplication) main.getApplication()).CurrentUser);
        return main;
    }

    /** The stand-in server's answer to a GET (a POST when a form is given) made as the user; path follows the host ("/..." or ":port/..."). */
    protected static String call(String user, String path, String... form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + SERVER + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + StubServer.start().tokenFor(user));
        if (form.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(form[0].getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static JsonElement callJson(String user, String path, String... form) throws IOException {
        return JsonParser.parseString(call(user, path, form));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The map a MapView hands out, once it is ready. */
    protected static GoogleMap mapOf(View mapView) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapView).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A finger pulls the list down; Robolectric runs no view animations, so the spinner's ends as a drawn frame would (that is when the refresh listener runs). */
    protected static void pullDown(SwipeRefreshLayout pull) {
        long t = SystemClock.uptimeMillis();
        for (int y = 0; y <= 600; y += 100) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, 20 + y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 620, 0));
        assertTrue(pull.isRefreshing());
        try {
            View spinner = pull.getChildAt(0) instanceof ListView ? pull.getChildAt(1) : pull.getChildAt(0);
            java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Pulls while the server address points at a closed port; an error that reaches the main thread's uncaught-exception handler fails the test. */
    protected static void pullDownWithoutServer(TrackProApplication app, SwipeRefreshLayout pull) {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        String server = app.Settings.ServerAddress;
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        app.Settings.ServerAddress = SERVER + ":1";
        try {
            pullDown(pull);
            waitFor(() -> crash[0] != null || !pull.isRefreshing());
        } finally {
            app.Settings.ServerAddress = server;
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        if (crash[0] != null) throw new AssertionError("the app crashed", crash[0]);
    }

    /** The address of a server that answers every request with this body (path "/x", since the app appends a port). */
    protected static String answering(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            byte[] b = body.getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        return "localhost:" + server.getAddress().getPort() + "/x";
    }
}
