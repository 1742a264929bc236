package it.talnolia.mobile.n21.mediaplayer;

import android.support.v4.media.MediaMetadataCompat;

/**
 * The player MusicService drives. Implementations report state changes and the end of a track
 * through a PlaybackInfoListener.
 */
public abstract class PlayerAdapter {

    /** Starts the given media; the same media again resumes it. */
    public abstract void playFromMedia(MediaMetadataCompat metadata);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void stop();

    /** Position in milliseconds. */
    public abstract void seekTo(long position);

    /** Position in milliseconds. */
    public abstract long getCurrentSeek();
}
