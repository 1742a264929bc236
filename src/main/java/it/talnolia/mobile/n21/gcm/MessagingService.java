/*
 * Turns incoming push messages into one system notification, or into an in-app broadcast when a
 * data message carries an event id and the app is in the foreground. Data messages get a fixed
 * title, their n21data text and a tap action that restarts the app at SplashActivityNav.
 * Notification-only messages keep their own title and body and have no tap action. An event id and
 * message are stored in shared preferences so a confirmation dialog can read them later. Every
 * notification uses the same id, so each one replaces the one before.
 */
package it.talnolia.mobile.n21.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.SplashActivityNav;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.Utils;

/**
 * Services that extends FirebaseMessagingService. This is required if you want do any message
 * handling beyond receiving notifications on apps in the background. To receive notifications
 * in foregroud apps, to receive data payload, to send upstream messages, and so on, you must extend
 * this service.
 */
public class MessagingService extends FirebaseMessagingService {

    public static final String TAG = "MessagingService";

    /**
     * Shared by every notification posted here, so only the latest one stays visible.
     */
    public static final int NOTIFICATION_ID = 412;

    /**
     * Action of the local broadcast sent while the app is in the foreground; the extra under EID
     * holds the parsed event id.
     */
    public static final String CONFERMA_EVENTO_ACTION = "it.talnolia.mobile.n21.open_dialog_event";
    /**
     * Key both in the push data and in the broadcast extras.
     */
    public static final String EID = "eid";
    /**
     * Data key of the dialog text saved to preferences.
     */
    public static final String MESSAGGIO_DIALOG = "msg";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Any exception, for example from a message with neither a usable data map nor a
        // notification payload, drops the message silently.
        try {
            Notification notification;
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getData().get("title"));
                String n21data = remoteMessage.getData().get("n21data");
                String eventId = remoteMessage.getData().get(EID);
                String msg = remoteMessage.getData().get(MESSAGGIO_DIALOG);
                // With an event id and the app in the foreground, a local broadcast replaces the
                // notification and the method returns early. In the background, the id and message
                // are saved so the app can show the dialog later. The dialog reads the message from
                // the preferences in both cases.
                if (eventId != null && !eventId.isEmpty()) {
                    try {
                        // A non-numeric id throws here; the inner catch skips the event handling,
                        // and a normal notification is still posted.
                        int eid = Integer.valueOf(eventId);
                        if (!Utils.isAppInBackground(getApplicationContext())) {
                            SharedPreferencesManager.getInstance().saveMessaggioDialog(getBaseContext(), msg);
                            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(CONFERMA_EVENTO_ACTION).putExtra(EID, eid));
                            return;
                        } else {
                            SharedPreferencesManager.getInstance().saveEventId(getBaseContext(), eventId);
                            SharedPreferencesManager.getInstance().saveMessaggioDialog(getBaseContext(), msg);
                        }
                    } catch (Exception ignored) {
                    }

                }

                // Fixed title, with the data text as body.
                notification = createNotification(getBaseContext(), getString(R.string.channel_id), createContentIntent(), "n21mobile",  n21data);
            } else {
                notification = createNotification(getBaseContext(), getString(R.string.channel_id), null, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Sound, vibration and lights are set on the built notification as well as through the
            // channel.
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            notificationManager.notify(NOTIFICATION_ID, notification);


        } catch (Exception ignore) {

        }
    }

    /**
     * BigTextStyle repeats the text so long bodies show in full when expanded; auto-cancel removes
     * the notification on tap.
     */
    public Notification createNotification(Context context, String channelId, PendingIntent contentIntent, String contentTitle, String contentText) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, createNotificationChannel(context, channelId))
                        .setSmallIcon(R.drawable.push_icon)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        return builder.build();
    }

    /**
     * Channels exist only from API 26. There the channel is created once, named after the app, and
     * its id returned. Older versions get null.
     */
    private String createNotificationChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager.getNotificationChannel(channelId) == null) {
                String channelName = context.getString(R.string.app_name);
                String channelDescription = context.getString(R.string.app_name);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(channelDescription);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
            return channelId;
        }
        return null;
    }

    private PendingIntent createContentIntent() {
        Intent intent = new Intent(this, SplashActivityNav.class);
        // The flags clear any existing task, so a tap starts the app fresh from the splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With a fixed request code and FLAG_CANCEL_CURRENT, each new intent cancels the previous
        // one; API 31+ requires an explicit mutability flag.
        return PendingIntent.getActivity(this, 1234, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
