/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is kept on the application and
 * persisted in the private "Settings" preferences. For an incoming message with a notification
 * payload it posts an alarm-style notification that opens StartActivity; data-only messages are
 * logged and otherwise dropped. Under FCM's usual rules onMessageReceived sees notification
 * messages only while the app is in the foreground; in the background the system tray shows them
 * instead.
 */
package mobile.techglobal.trackpro.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Objects;

import mobile.techglobal.trackpro.R;
import mobile.techglobal.trackpro.StartActivity;
import mobile.techglobal.trackpro.TrackProApplication;
import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.models.RemoteMessageData;

public class TrackingFirebaseMessageService extends FirebaseMessagingService {
    private String _message;

    @Override
    public void onNewToken(String token) {
        Log.d("Firebase", "Refreshed token: " + token);

        TrackProApplication app = (TrackProApplication)getApplication();
        app.NotificationToken = token;

        Objects.requireNonNull(app);

        // Stored under key notificationToken; commit writes synchronously, so the value is on disk
        // before onNewToken returns.
        SharedPreferences sharedPreferences =  getSharedPreferences("Settings",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("notificationToken", token);
        editor.commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Firebase", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("Firebase", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Keeps the body of the most recent notification message.
            _message = remoteMessage.getNotification().getBody();
            Log.d("Firebase", "Message Notification Body: " + _message);
        }

        Type messageType = new TypeToken<RemoteMessageData>() {}.getType();
        GsonBuilder builder = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = builder.create();

        // Data-only messages stop here and never raise a notification.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();
        try {
            // An empty uin goes into the launch intent's Uin extra; any exception while posting is
            // swallowed.
            generateNotification(this.getApplicationContext(), "", title, body);
        } catch (Exception e) {

        }
    }

    /**
     * Builds and posts one notification; the fixed NOTIFICATION_ID of 1 makes each new alert
     * replace the previous one instead of stacking.
     */
    private static void generateNotification(Context context, String uin, String title, String message) {
        int NOTIFICATION_ID = 1;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = null;
        PendingIntent intent;
        // Uses the default alarm sound rather than the notification sound.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Pattern in ms: start at once, vibrate 500, pause 250, vibrate 500; on Android O and
        // later the channel's pattern applies instead.
        long[] vibrationPattern = { 0, 500, 250, 500 };

        notificationIntent = new Intent(context, StartActivity.class);
        notificationIntent.putExtra("Uin", uin);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 so the new Uin
        // extra is used; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        intent = PendingIntent.getActivity(context, 0,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String CHANNEL_ID = "101";

        String NAME = Settings.AppName + " Notification";

        // Android O and later need a channel; recreating channel 101 is harmless but leaves the
        // importance and vibration of an existing channel unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, NAME, importance);
            mChannel.setDescription(Settings.AppName + " Notifications");
            mChannel.enableLights(true);
            mChannel.setVibrationPattern(new long[]{ 0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The priority set here matters only before Android O, where channels do not exist.
        final Notification notification = new NotificationCompat.Builder(context,CHANNEL_ID)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.t_track_pro)
                .setContentTitle("Cảnh báo")
                .setContentText(message)
                .setSound(soundUri)
                .setVibrate(vibrationPattern)
                .setWhen(System.currentTimeMillis())
                .setCategory(NAME)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
        // shade is opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
