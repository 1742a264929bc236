package it.talnolia.mobile.n21.mediaplayer;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Allows PlayerAdapter to communicate with whatever is using the PlayerAdapter.
 */

public abstract class PlaybackInfoListener {

    public abstract void onPlaybackStateChange(PlaybackStateCompat state);

    /**
     * The service's implementation ignores this argument and reads the player's current media.
     */
    public abstract void onPlaybackCompleted(MediaMetadataCompat preparedMedia);
}
