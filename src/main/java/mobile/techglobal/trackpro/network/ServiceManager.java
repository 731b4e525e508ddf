/*
 * Wraps a Context so callers can ask, through ConnectivityManager, whether a usable network is
 * present.
 */
package mobile.techglobal.trackpro.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ServiceManager {

    private Context _context;

    public ServiceManager(Context base) {
        _context = base;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No default network gives null and thus false; a network that is still connecting also
        // gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
