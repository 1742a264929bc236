/*
 * Builds the media-style notification for MusicService, creating a low-importance channel the
 * first time on API 26 and later. The notification shows the track's title and artist from the
 * metadata and links to the session token for media controls. A tap opens the player screen chosen
 * by the service's isShare flag. It is ongoing only while playing, so a paused one can be swiped
 * away; onDestroy cancels it by its id.
 */
package it.talnolia.mobile.n21.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.MusicPlayerActivity;
import it.talnolia.mobile.n21.activities.MusicPlayerOspiteActivity;

/**
 * Builds MusicService's foreground notification (id 412): title and artist of the track, a tap
 * opens the player (the guest's for a Share).
 */
public class MediaNotificationManager {

    /**
     * The same id serves as the PendingIntent request code and for cancel; it is package-private,
     * so other classes in this package can use the same value.
     */
    static final int NOTIFICATION_ID = 412;
    private static final String CHANNEL_ID = "music_player";

    private final MusicService mService;
    private final NotificationManager mNotificationManager;

    public MediaNotificationManager(MusicService service) {
        mService = service;
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    public Notification getNotification(MediaMetadataCompat metadata, PlaybackStateCompat state,
                                        MediaSessionCompat.Token token) {
        // Channels exist only from API 26; the lookup makes sure the channel is created once, and
        // low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= 26 && mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mService.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // isShare is read each time the notification is built, so a rebuilt notification opens the
        // player that matches the current session.
        Intent intent = new Intent(mService, mService.isShare ? MusicPlayerOspiteActivity.class : MusicPlayerActivity.class);
        // SINGLE_TOP reuses the player if it is already on top, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required from Android 12 on; FLAG_UPDATE_CURRENT replaces the extras
        // of an earlier intent with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(mService, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(mService, CHANNEL_ID)
                .setStyle(new MediaStyle().setMediaSession(token))
                .setSmallIcon(R.drawable.push_icon)
                .setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .setContentIntent(contentIntent)
                .setOngoing(state.getState() == PlaybackStateCompat.STATE_PLAYING)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    /** Removes the notification left after a pause. */
    public void onDestroy() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
