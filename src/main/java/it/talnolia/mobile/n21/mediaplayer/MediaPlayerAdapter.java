/*
 * Wraps one android MediaPlayer at a time. playFromMedia either resumes the player already loaded
 * with the same source, or releases it and builds a fresh one that is prepared synchronously,
 * moved to a start offset and started. Every transition goes through setNewState, which records
 * mState and sends the listener a PlaybackStateCompat with the fixed action set and the current
 * position. mMediaPlayer, mSource and mPlayedToCompletion together decide whether a call reuses or
 * rebuilds the player. After release nulls the player, pause, stop and seekTo do nothing and
 * getCurrentSeek gives 0 until the next playFromMedia.
 */
package it.talnolia.mobile.n21.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import it.talnolia.mobile.n21.network.request.Trackseek;

/**
 * PlayerAdapter on android.media.MediaPlayer. The source is the metadata's
 * Trackseek.CUSTOM_METADATA_TRACK_SOURCE (a downloaded file's path or the remote URL); playback
 * starts at the metadata's Trackseek.CUSTOM_METADATA_TSEEK_TRACK (ms).
 */
public final class MediaPlayerAdapter extends PlayerAdapter {

    private static final String TAG = MediaPlayerAdapter.class.getSimpleName();

    /**
     * Advertised in every reported state, STOPPED and ERROR included, because setNewState never
     * varies them.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    private final PlaybackInfoListener mPlaybackInfoListener;
    private MediaPlayer mMediaPlayer;
    private MediaMetadataCompat mCurrentMedia;
    private String mSource;
    /**
     * The last state reported; onSeekComplete sends it again so that the new position goes out
     * with the state unchanged.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * Set by the completion listener, so the next playFromMedia of the same source rebuilds the
     * player from 0 instead of resuming one that sits at its end.
     */
    private boolean mPlayedToCompletion;

    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        mPlaybackInfoListener = listener;
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata) {
        String source = metadata.getString(Trackseek.CUSTOM_METADATA_TRACK_SOURCE);
        // sameSource needs a live player: after stop or a failed prepare mMediaPlayer is null, so
        // the same source is treated as new and starts from its saved position.
        boolean sameSource = mMediaPlayer != null && source != null && source.equals(mSource);
        // Stored before either branch so that onPlaybackCompleted reports the metadata most
        // recently passed in, even on a resume.
        mCurrentMedia = metadata;
        if (sameSource && !mPlayedToCompletion) {
            play();
            return;
        }
        // A track played to its end starts again from 0, else from the saved position.
        long start = sameSource ? 0 : metadata.getLong(Trackseek.CUSTOM_METADATA_TSEEK_TRACK);
        // Only one native player is held at a time; release also nulls the field, so the error
        // path below leaves no half-built player.
        release();
        mSource = source;
        mPlayedToCompletion = false;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mPlayedToCompletion = true;
                setNewState(PlaybackStateCompat.STATE_PAUSED);
                mPlaybackInfoListener.onPlaybackCompleted(mCurrentMedia);
            }
        });
        // Seeks complete later: the state is reported again with the new position.
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                // Callbacks from any player other than the current one are ignored.
                if (mediaPlayer == mMediaPlayer) setNewState(mState);
            }
        });
        try {
            mMediaPlayer.setDataSource(source);
            // prepare blocks the calling thread until the source is ready, which for a remote URL
            // includes the network wait.
            mMediaPlayer.prepare();
        } catch (Exception e) {
            Log.d(TAG, "playFromMedia: " + e.getMessage());
            // On any failure the player is dropped and ERROR is reported; mSource already holds
            // the new source, but with a null player the next call rebuilds anyway.
            release();
            setNewState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        // A start of 0 or less skips the seek. For example, a new source with a saved position of
        // 90000 seeks to 90 s, while a replay after completion starts at 0.
        if (start > 0) {
            mMediaPlayer.seekTo((int) start);
        }
        play();
    }

    private void play() {
        // A call while already playing neither restarts nor reports anything.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setNewState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            setNewState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /** Does nothing when no media is loaded, so a second stop reports nothing. */
    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            // Reported before release, so the state still carries the player's position; after
            // release getCurrentSeek would give 0.
            setNewState(PlaybackStateCompat.STATE_STOPPED);
            release();
        }
    }

    @Override
    public void seekTo(long position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo((int) position);
        }
    }

    @Override
    public long getCurrentSeek() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void setNewState(int state) {
        mState = state;
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, getCurrentSeek(), 1.0f, SystemClock.elapsedRealtime());
        mPlaybackInfoListener.onPlaybackStateChange(builder.build());
    }
}
