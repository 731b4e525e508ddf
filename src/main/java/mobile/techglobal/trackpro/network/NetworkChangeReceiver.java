/*
 * Reacts to each broadcast it receives by checking connectivity and calling onNetworkConnected or
 * onNetworkDisconnected on TrackProApplication. The intent's action is never inspected, so every
 * delivered broadcast leads to one of the two calls, even when the state has not changed.
 */
package mobile.techglobal.trackpro.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobile.techglobal.trackpro.TrackProApplication;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        TrackProApplication app = (TrackProApplication) context.getApplicationContext();
        if (checkInternet(context) == true) {
            app.onNetworkConnected();
        }
        else {
            app.onNetworkDisconnected();
        }
    }
    /**
     * Builds a fresh ServiceManager on each check; true only when the active network is connected.
     */
    boolean checkInternet(Context context) {
        ServiceManager service = new ServiceManager(context);
        if (service.isNetworkAvailable()) {
            return true;
        }
        return false;
    }
}
