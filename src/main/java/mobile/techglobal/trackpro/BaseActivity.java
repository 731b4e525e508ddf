/*
 * Base for the app's activities. It applies the culture setting on create and resolves string
 * resources by name. It also counts started activities in static fields shared by every subclass,
 * so it can tell when the whole app goes to the background. Returning after more than 60 seconds
 * restarts at StartActivity.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;

import mobile.techglobal.trackpro.helpers.CommonHelper;

public class BaseActivity  extends AppCompatActivity {
    private static Date _wentBackgroundTime = new Date();
    private static boolean _wasInBackground;
    private static int sessionDepth = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonHelper.setCultureBySetting(this);
    }

    /**
     * Looks up a string resource by name; if any lookup step throws, it returns the key itself, so
     * a missing "common_radius" shows as "common_radius".
     */
    protected String getString(String key) {
        String res = key;
        try {
            String packageName = getPackageName();
            res = getString(getResources().getIdentifier(key, "string", packageName));
        } catch (Exception ex) {}

        return res;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        sessionDepth++;
        // Seconds since the app went to background. For example, returning 90 s later as the first
        // started activity gives 90 > 60 and opens StartActivity.
        long diff = (Calendar.getInstance().getTime().getTime() - _wentBackgroundTime.getTime())/1000;
        if (sessionDepth == 1 && _wasInBackground && diff > 60)
        {
            Log.d("BaseActivity", "Go to foreground");
            _wasInBackground = false;
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Clamped at zero so an extra onStop cannot push the count negative.
        sessionDepth = sessionDepth > 0 ? sessionDepth - 1 : sessionDepth;
        // Only the last visible activity stopping marks the app as backgrounded and records the
        // time.
        if (sessionDepth == 0) {
            Log.d("BaseActivity", "Go to background");
            _wasInBackground = true;
            _wentBackgroundTime = Calendar.getInstance().getTime();
        }
    }
}
