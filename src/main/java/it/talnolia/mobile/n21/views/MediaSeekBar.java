/*
 * Keeps the bar's progress and max in milliseconds. setMediaController registers a
 * ControllerCallback and feeds it the controller's current metadata and state. On each state
 * change the running animator is cancelled and progress jumps to the reported position; while
 * PLAYING, a linear ValueAnimator moves progress to the max over the remaining time divided by the
 * speed. A touch sets mIsTracking, which stops the animation, and releasing the bar seeks through
 * the controller. disconnectController unregisters the callback and stops the animator.
 */
package it.talnolia.mobile.n21.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar in milliseconds that follows a MediaControllerCompat: the metadata's duration is the
 * maximum, and while playing the progress runs on from the state's position. A drag seeks through
 * the controller. The listener hears every progress change.
 */
public class MediaSeekBar extends AppCompatSeekBar {

    private MediaControllerCompat mMediaController;
    private ControllerCallback mControllerCallback;
    private SliderListener mListener;
    /**
     * True from touch start to touch end; animator updates cancel themselves while it is set.
     */
    private boolean mIsTracking;
    private ValueAnimator mProgressAnimator;

    public MediaSeekBar(Context context) {
        super(context);
        init();
    }

    public MediaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so the listener also hears the animator's updates and
                // setProgress calls made in code.
                if (mListener != null) mListener.onProgressChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mMediaController != null) {
                    // Seeks to where the drag was released; with no controller the drag only moves
                    // the bar.
                    mMediaController.getTransportControls().seekTo(getProgress());
                }
                mIsTracking = false;
            }
        });
    }

    public void setListener(SliderListener listener) {
        mListener = listener;
    }

    public void setMediaController(MediaControllerCompat mediaController) {
        // Any previous controller is dropped first, so only one callback is ever registered.
        disconnectController();
        if (mediaController != null) {
            mControllerCallback = new ControllerCallback();
            mediaController.registerCallback(mControllerCallback);
            mMediaController = mediaController;
            // Metadata goes first so the max is set before the state's position is applied and
            // compared with getMax.
            mControllerCallback.onMetadataChanged(mediaController.getMetadata());
            mControllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        }
    }

    public void disconnectController() {
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mControllerCallback);
            mControllerCallback = null;
            mMediaController = null;
        }
        stopAnimator();
    }

    private void stopAnimator() {
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }
    }

    private class ControllerCallback extends MediaControllerCompat.Callback
            implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            stopAnimator();
            // A null state leaves the progress where it is, with no animation.
            if (state == null) return;
            int progress = (int) state.getPosition();
            setProgress(progress);
            // A positive speed is needed because the duration divides by it; a position already at
            // or past the max starts no animation.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING && state.getPlaybackSpeed() > 0
                    && getMax() > progress) {
                mProgressAnimator = ValueAnimator.ofInt(progress, getMax())
                        .setDuration((long) ((getMax() - progress) / state.getPlaybackSpeed()));
                mProgressAnimator.setInterpolator(new LinearInterpolator());
                mProgressAnimator.addUpdateListener(this);
                mProgressAnimator.start();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata != null) {
                // A missing duration key reads as 0, which sets max to 0 and prevents any
                // animation.
                setMax((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // A drag in progress wins over the animation.
            if (mIsTracking) {
                // A cancelled animation is not restarted until the next onPlaybackStateChanged.
                animation.cancel();
                return;
            }
            setProgress((int) animation.getAnimatedValue());
        }
    }

    public interface SliderListener {
        void onProgressChanged(int progress);
    }
}
