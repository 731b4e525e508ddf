/*
 * Makes Back close the whole app only when it is pressed twice within 2000 ms. The first press
 * sets a flag and shows the alert_6 toast, and a delayed runnable clears the flag again. Each
 * pause starts the application's activity transition timer and each resume stops it.
 */
package mobile.techglobal.trackpro.base;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import mobile.techglobal.trackpro.BaseActivity;
import mobile.techglobal.trackpro.TrackProApplication;

public class ListenBackActivity extends BaseActivity {
    private boolean _doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {

        // A second press inside the window finishes this activity, opens the home screen and then
        // ends the process.
        if (_doubleBackToExitPressedOnce) {
            super.onBackPressed();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        _doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString("alert_6"), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                _doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackProApplication mainApp = (TrackProApplication) this.getApplication();

        boolean wasInBackground = mainApp.wasInBackground;
        mainApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TrackProApplication) this.getApplication()).startActivityTransitionTimer();
    }
}
