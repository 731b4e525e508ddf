/*
 * Logs in through the login screen as a user would; correct demo credentials must reach the main
 * screen with that user and loaded data, and a wrong password must show the login-failure toast.
 */
package mobile.techglobal.trackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartAppTest extends AppTestBase {

    @Test
    public void launcherLeadsThroughLoginToTheMainScreen() {
        MainActivity main = login("demo", "123456");
        TrackProApplication app = (TrackProApplication) main.getApplication();
        assertEquals("demo", app.CurrentUser.gu_userid);
        assertTrue(app.DataItems.size() > 0);
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        SettingActivity setting = openLoginScreen();
        submitLogin(setting, "demo", "wrong");
        // The toast appears only after the login attempt answers, so the test polls for it before
        // comparing.
        waitFor(() -> lastToast() != null);
        assertEquals(setting.getString("login_alert2"), lastToast());
    }
}
