/*
 * Handles Firebase token refreshes: each new token is logged and registered with the tracking
 * server through a RegisterNotificationTask, which receives the configured server address, the
 * phone's device id, the token and the subscribe setting.
 */
package mobile.techglobal.trackpro.services;

import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.business.RegisterNotificationTask;

public class ConnectFirebaseInstanceIdService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Log.d("Firebase", "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {

        try {
            TrackProApplication application = (TrackProApplication)getApplication();
            // getDeviceId needs phone-state permission; any exception here, in the application
            // cast, or in building or running the task is printed, and the token is then not sent.
            String deviceId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            RegisterNotificationTask task = new RegisterNotificationTask(
                    application,
                    application.Settings.ServerAddress,
                    deviceId,
                    token,
                    application.Settings.Subscribe, null);
            task.execute(new String[0]);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
