/*
 * Counts started activities through lifecycle callbacks to tell when the app as a whole moves
 * between foreground and background. init must be called with the Application before the counter
 * receives any events. The transitions are only logged.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Follows whether any of the app's activities is started, and logs when the app goes to the
 * foreground or the background.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    private int _started = 0;

    public static Foreground init(Application application) {
        Foreground foreground = new Foreground();
        application.registerActivityLifecycleCallbacks(foreground);
        return foreground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment, so the log fires only on the step from 0 to 1, when the first activity
        // starts, and not for later ones.
        if (_started++ == 0)
            Log.d("Foreground", "became foreground");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The check keeps the count from going negative when a stop arrives without a matching
        // start, such as for an activity started before registration.
        if (_started > 0 && --_started == 0)
            Log.d("Foreground", "went background");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
