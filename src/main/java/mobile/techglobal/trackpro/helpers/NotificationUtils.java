/*
 * Posts one notification with two action buttons. Each button targets the nested `IntentService`
 * through a `PendingIntent`, and the service either kills the app process or opens
 * `StartActivity`. The action strings serve as both button labels and intent actions, which is how
 * the service tells the buttons apart.
 */
package mobile.techglobal.trackpro.helpers;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import mobile.techglobal.trackpro.R;
import mobile.techglobal.trackpro.StartActivity;

public class NotificationUtils {
    /**
     * Changing these texts changes both the visible labels and the action strings matched in
     * `onHandleIntent`.
     */
    public static final String EXIT_ACTION = "Thoát";
    public static final String SHOW_ACTION = "Hiển thị";
    /**
     * A fixed id means each call to `displayNotification` replaces the previous notification
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    public static void displayNotification(final Context context) {
        // Create the PendingIntent for the exit action.
        PendingIntent exitIntent = PendingIntent.getService(context, 0, new Intent(context, NotificationActionService.class).setAction(EXIT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Create the PendingIntent for the show action.
        PendingIntent showIntent = PendingIntent.getService(context, 1, new Intent(context, NotificationActionService.class).setAction(SHOW_ACTION),  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Build the notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.t_track_pro)
                .setContentTitle("Giám sát hành trình")
                .addAction(R.drawable.tracking, SHOW_ACTION, showIntent)
                .addAction(R.drawable.exit, EXIT_ACTION, exitIntent);

        // Get the NotificationManager and post the notification (Android 8+ needs a channel).
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification must name a channel. Creating an existing channel id again
        // does not make a duplicate, so repeated calls are harmless. `IMPORTANCE_LOW` posts
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("100", "Giám sát hành trình", NotificationManager.IMPORTANCE_LOW));
            notificationBuilder.setChannelId("100");
        }
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * A static nested class so the system can create it without an outer instance. `IntentService`
     * runs `onHandleIntent` on a worker thread, one intent at a time.
     */
    public static class NotificationActionService extends IntentService {
        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            if (EXIT_ACTION.equals(action)) {
                // Ends the whole app process at once, including activities and services, without
                // normal lifecycle callbacks.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
            if (SHOW_ACTION.equals(action)) {
                Intent showIntent = new Intent(this, StartActivity.class);
                // `NEW_TASK` is required because a service, not an activity, is starting the
                // activity.
                showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(showIntent);
            }
        }
    }
}
