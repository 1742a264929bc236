/*
 * Compound player control built from music_player_layout: a play/pause button, skip previous and
 * next buttons, avanti and indietro buttons, a MediaSeekBar, and start and end time labels. Button
 * taps are only forwarded to the MusicPlayerViewListener, while seek bar progress changes update
 * the start label here. The host pushes state in through updateDurataSeekBar, setProgress,
 * updateByPlaybackState and setPlay, with times in milliseconds, and gives the seek bar a
 * MediaControllerCompat through setMediaController. Setup always runs in order: inflate, then bind
 * the views, then attach the listeners.
 */
package it.talnolia.mobile.n21.views;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.talnolia.mobile.n21.R;

public class MusicPlayerView extends ConstraintLayout {
    private ImageView mPlayPause;
    private MediaSeekBar mSeekbar;
    private TextView mStart;
    private TextView mEnd;

    private ImageView skipToNextButton;
    private ImageView skipToPrevButton;

    private ImageView avantiButton;
    private ImageView indietroButton;

    /**
     * Null until setListener is called; each button checks it, so taps before that do nothing.
     */
    private MusicPlayerViewListener listener;

    public MusicPlayerView(Context context) {
        super(context);
        init(false);
    }

    /**
     * Marked as XML-created, so binding waits for onFinishInflate.
     */
    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setUp();
    }

    /**
     * The layout must be inflated before setUp, because bindViews finds the children that
     * setListeners then uses.
     */
    private void init(boolean inflatedFromXml) {
        inflate(getContext(), R.layout.music_player_layout, this);
        // views inflated from XML are set up in onFinishInflate
        if (!inflatedFromXml) {
            setUp();
        }
    }

    private void setUp() {
        bindViews();
        setListeners();
    }

    private void setListeners() {
        indietroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onIndietro();
            }
        });

        avantiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onAvanti();
            }
        });

        skipToPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onSkipPrev();
            }
        });
        skipToNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onSkipNext();
            }
        });

        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) listener.onPlayPause();

            }
        });

        // Seek bar progress only refreshes the elapsed label here and does not call any method of
        // listener.
        mSeekbar.setListener(new MediaSeekBar.SliderListener() {
            @Override
            public void onProgressChanged(int progress) {
                updateSeekLabel(progress);
            }
        });
    }

    private void bindViews() {
        mPlayPause = findViewById(R.id.play_pause);
        mStart = findViewById(R.id.startText);
        mEnd = findViewById(R.id.endText);
        mSeekbar = findViewById(R.id.seekBar1);
        skipToNextButton = findViewById(R.id.skipToNextButton);
        skipToPrevButton = findViewById(R.id.skipToPrevButton);
        avantiButton = findViewById(R.id.avantiButton);
        indietroButton = findViewById(R.id.indietroButton);
    }

    public void setListener(MusicPlayerViewListener listener) {
        this.listener = listener;
    }

    /**
     * progress is in milliseconds and is cut to whole seconds, so 125900 shows as "02:05".
     */
    public void updateSeekLabel(int progress) {
        mStart.setText(DateUtils.formatElapsedTime(progress / 1000));
    }

    /**
     * Sets the seek bar maximum to the duration in milliseconds and shows it in seconds, e.g.
     * 3600000 gives "1:00:00".
     */
    public void updateDurataSeekBar(int duration) {
        mSeekbar.setMax(duration);
        mEnd.setText(DateUtils.formatElapsedTime(duration/1000));
    }

    /**
     * Re-enables every control first, so paused and playing leave the controls usable and
     * buffering disables them again; other states keep them enabled and leave the icon unchanged.
     * Paused also makes the play button visible and shows the play icon.
     */
    public void updateByPlaybackState(int playbackState) {
        enableConsole(true);
        switch (playbackState) {
            case PlaybackStateCompat.STATE_PAUSED:
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageResource(R.drawable.play_icon);
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                enableConsole(true);
                mPlayPause.setImageResource(R.drawable.pause_icon);
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                enableConsole(false);
                break;
        }
    }


    public void enableSkipNext(boolean skip) {
        skipToNextButton.setEnabled(skip);
    }

    public void enableSkipPrev(boolean skip) {
        skipToPrevButton.setEnabled(skip);
    }

    /**
     * Passed on to the seek bar; disconnectController undoes this on the seek bar side.
     */
    public void setMediaController(MediaControllerCompat c) {
        mSeekbar.setMediaController(c);
    }

    public void disconnectController() {
        mSeekbar.disconnectController();
    }

    /**
     * Sets the same flag on all five buttons and the seek bar; enableSkipNext, enableSkipPrev or
     * enablePlayPauseButton called afterwards can override single buttons.
     */
    public void enableConsole(boolean enabled) {
        mPlayPause.setEnabled(enabled);
        skipToNextButton.setEnabled(enabled);
        skipToPrevButton.setEnabled(enabled);
        avantiButton.setEnabled(enabled);
        indietroButton.setEnabled(enabled);
        mSeekbar.setEnabled(enabled);
    }

    public void enablePlayPauseButton(boolean enable) {
        mPlayPause.setEnabled(enable);
    }

    /**
     * position uses the same millisecond scale as the maximum set in updateDurataSeekBar.
     */
    public void setProgress(int position) {
        mSeekbar.setProgress(position);
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise.
     */
    public void setPlay(boolean isPlayingNow) {
        mPlayPause.setImageResource(isPlayingNow ? R.drawable.pause_icon : R.drawable.play_icon);
    }


    /**
     * Implementers must also provide the three SeekBar.OnSeekBarChangeListener callbacks as well
     * as the five button methods.
     */
    public interface MusicPlayerViewListener extends SeekBar.OnSeekBarChangeListener {
        void onPlayPause();

        void onSkipNext();


        void onSkipPrev();

        void onAvanti();

        void onIndietro();

    }
}
