/*
 * Plays a saved track for a guest user through MusicService and mirrors its state on screen. The
 * factory methods store the Trackseek in shared preferences and put the cover image into the
 * intent; onCreate reads the Trackseek back and finishes if none is stored. MediaBrowserConnection
 * connects to the service, gives the controller to MusicPlayerView, then queues the loaded
 * children and starts the saved media id. MediaBrowserListener updates the play button, loader,
 * texts and cover on playback and metadata changes, while bus events with code 3 toggle the loader
 * and console.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.hwangjr.rxbus.annotation.Subscribe;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.mediaplayer.MediaBrowserHelper;
import it.talnolia.mobile.n21.mediaplayer.MusicService;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.utils.LogHelper;
import it.talnolia.mobile.n21.utils.OttoMessage;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.views.MusicPlayerView;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class MusicPlayerOspiteActivity extends ActivityBase {

    private static final String TAG = LogHelper.makeLogTag(MusicPlayerOspiteActivity.class);
    public final static String TRACK = "track";
    public final static String BRANO = "brano";
    /**
     * Extra keys for the intent; IMG_TRACK holds the string passed to Glide for the cover, and the
     * OfflineContent factory also stores the album title under ALBUM_TITLE.
     */
    public static final String IMG_TRACK = "imgTrack";
    public static final String ALBUM_TITLE = "albumTitle";

    private MediaBrowserHelper mMediaBrowserHelper;
    /**
     * True only while the last reported playback state was STATE_PLAYING; onPlayPause reads it to
     * choose pause or play, so it follows the service rather than the button's look.
     */
    private boolean mIsPlaying;
    private ImageView mBackgroundImage;
    private PlaybackStateCompat mLastPlaybackState;
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * Set true in onCreate and cleared once a metadata update has been fully applied.
     */
    private boolean fromOnCreate;

    /**
     * Loaded from shared preferences, not from the intent; onMetadataChanged reloads it so the
     * progress reflects the last saved seek.
     */
    private Trackseek trackseek;
    private ProgressBar mLoading;
    private TextView  titoloCanzone, autore, fileInfo;
    protected ImageView leftHeaderButton;
    protected TextView headerTitle;
    protected ImageView logoutButton;
    private ImageView coverImage;

    private MusicPlayerView musicPlayerView;

    /**
     * Saves the Trackseek to preferences before the activity starts, because onCreate reads it
     * from there; the image extra is put only when non-null and non-empty.
     */
    public static Intent createIntentPlayActivity(Context context, Trackseek trackseek, String imgTrack){
        Intent intent = new Intent(context, MusicPlayerOspiteActivity.class);
        SharedPreferencesManager.getInstance().saveTrackSeek(context, trackseek);
        if(imgTrack != null && !imgTrack.isEmpty())
            intent.putExtra(IMG_TRACK, imgTrack);
        return intent;
    }

    /**
     * Same as the other factory, but the image and album title come from offline content; with
     * null content no extras are put, so onCreate falls back to an empty cover string.
     */
    public static Intent createIntentPlayActivity(Context context, Trackseek trackseek, OfflineContent content){
        Intent intent = new Intent(context, MusicPlayerOspiteActivity.class);
        SharedPreferencesManager.getInstance().saveTrackSeek(context, trackseek);
        if(content != null) {
            intent.putExtra(IMG_TRACK, content.getImg());
            intent.putExtra(ALBUM_TITLE, content.getTitle());
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player_ospite);
        // Marks the first pass; the flag is cleared after the first metadata update.
        fromOnCreate = true;

        bindViews();
        setLogout();
        setBack();
        setListeners();

        //Copertina quadrata con lato pari a meta' della larghezza dello schermo
        float screenWidthRatio;
        int width = getResources().getDisplayMetrics().widthPixels;
        screenWidthRatio = 50/100f;

        // Cover is a square with side half the screen width: on a 1080 px wide screen, 1080 * 0.5
        // = 540 px for both width and height.
        coverImage.getLayoutParams().width = (int)(width * screenWidthRatio);
        coverImage.getLayoutParams().height = (int)(width * screenWidthRatio);

        // Without a stored track there is nothing to play, so the else branch finishes the
        // activity; the helper is created only when a track exists.
        trackseek = SharedPreferencesManager.getInstance().readTrackSeek(getBaseContext());
        if(trackseek != null){
            setCoverImage(getIntent().getExtras() != null ? getIntent().getExtras().getString(IMG_TRACK):"");
            headerTitle.setText(getString(R.string.libreria));

            // Recopero dalla trackseek
            titoloCanzone.setText(trackseek.getTrack().getTitolo());
            autore.setText(trackseek.getTrack().getAutori());
            fileInfo.setText(trackseek.getTrack().getInfo());

            // The connection is created here but opened only in onStart; the callback registered
            // next receives playback and metadata changes.
            mMediaBrowserHelper = new MediaBrowserConnection(this);
            mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
        }else finish();

    }

    private void setLogout() {
        logoutButton.setImageResource(R.drawable.logout_icon);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAction();
            }
        });
    }

    private void setBack() {
        leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Loads the given string with Glide, showing the placeholder while loading and cross-fading in
     * the result.
     */
    private void setCoverImage(String img){
        Glide.with(getBaseContext())
                .load(img)
                .placeholder(R.drawable.placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(coverImage);
    }

    /**
     * Sets the listener of the playing console:
     * -Previous/Next buttons
     * -Play/Pause button
     * -Seek forward/backward
     * -SeekBar
     */
    private void setListeners(){
        // Each transport call is wrapped in try/catch, so any exception from the helper becomes a
        // short toast instead of a crash.
        musicPlayerView.setListener(new MusicPlayerView.MusicPlayerViewListener() {
            @Override
            public void onSkipNext() {
                try{
                    mMediaBrowserHelper.getTransportControls().skipToNext();
                }catch (Exception e){
                    Toast.makeText(getBaseContext(), "Media non pronto", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onSkipPrev() {
                try{
                    mMediaBrowserHelper.getTransportControls().skipToPrevious();
                }catch (Exception e){
                    Toast.makeText(getBaseContext(), "Media non pronto", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAvanti() {
                // Seeking is not sent through transport controls but posted on the application bus
                // with a direction flag, true for forward and false for backward.
                ApplicationController.getInstance().getBus().post(OttoMessage.seekForward(true));
            }

            @Override
            public void onIndietro() {
                ApplicationController.getInstance().getBus().post(OttoMessage.seekForward(false));
            }

            @Override
            public void onPlayPause() {
                try{
                    // Decides from mIsPlaying, which follows the last state reported by the
                    // service, not from the view.
                    if (mIsPlaying) {
                        mMediaBrowserHelper.getTransportControls().pause();
                    } else {
                        mMediaBrowserHelper.getTransportControls().play();
                    }
                }catch (Exception e){
                    Toast.makeText(getBaseContext(), "Media non pronto", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    private void bindViews() {
        mLoading = findViewById(R.id.progressBar1);
        coverImage = findViewById(R.id.coverImage);
        fileInfo = findViewById(R.id.fileInfo);
        autore = findViewById(R.id.autore);
        titoloCanzone = findViewById(R.id.titoloCanzone);
        musicPlayerView = findViewById(R.id.musicPlayerView);
        logoutButton  = findViewById(R.id.carrello);
        leftHeaderButton = findViewById(R.id.leftIcon);
        headerTitle = findViewById(R.id.headerTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for bus events before connecting; the console stays disabled until onConnected
        // receives a controller and enables it.
        ApplicationController.getInstance().getBus().register(this) ;
        musicPlayerView.enableConsole(false);
        mMediaBrowserHelper.onStart();
    }

    @Override
    public void onStop() {
        // Unregisters from the bus first so no event reaches the views after stop, then detaches
        // the controller from the view and closes the connection; onStart repeats the whole setup.
        ApplicationController.getInstance().getBus().unregister(this) ;
        musicPlayerView.disconnectController();
        mMediaBrowserHelper.onStop();
        super.onStop();
    }

    @Subscribe
    public void busReceiver(OttoMessage<Boolean> event) {
        // Only code 3 is handled: while its Boolean is true the loader shows and the console is
        // locked, while false the loader is gone and the console unlocked; other codes are
        // ignored.
        if (event == null) return;
        switch (event.getCode()) {
            case 3:
                mLoading.setVisibility(event.getValue() ? View.VISIBLE : View.GONE);
                musicPlayerView.enableConsole(!event.getValue());
                break;
        }
    }

    /**
     * Binds the helper to MusicService and hooks its two stages: controller connected, then
     * children loaded.
     */
    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context) {
            super(context, MusicService.class);
        }

        @Override
        protected void onConnected(MediaControllerCompat mediaController) {
            // A null controller leaves the console disabled and shows a long toast instead.
            if(mediaController != null){
                musicPlayerView.setMediaController(mediaController);
                musicPlayerView.enableConsole(true);
            }else{
                Toast.makeText(getBaseContext(), "Impossibile connettersi al MusicPlayService", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onChildrenLoaded(String parentId,
                                        List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
            // Any exception while queueing or starting ends in the same toast, and no playback is
            // requested.
            try{
                final MediaControllerCompat mediaController = getMediaController();

                // Queue up all media items.
                for (final MediaBrowserCompat.MediaItem mediaItem : children) {
                    mediaController.addQueueItem(mediaItem.getDescription());
                }

                // Start playback from the saved track.
                getTransportControls().playFromMediaId(trackseek.getIdMedia().toString(), null);
            }catch (Exception e){
                Toast.makeText(getBaseContext(), "Impossibile connettersi al MusicPlayService", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Receives controller callbacks through the helper registered in onCreate and updates the
     * view.
     */
    private class MediaBrowserListener extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            // A null state counts as not playing, so the button shows play and the loader is left
            // as it was.
            mIsPlaying = playbackState != null &&
                    playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
            musicPlayerView.setPlay(mIsPlaying);

            if(playbackState != null){
                // The loader is visible only while buffering or connecting; playing, paused and
                // every other state hide it with INVISIBLE, which keeps its layout space, unlike
                // GONE in busReceiver.
                switch (playbackState.getState()){
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_CONNECTING: {
                        mLoading.setVisibility(View.VISIBLE);
                        break;
                    }
                    case PlaybackStateCompat.STATE_PLAYING: {
                        mLoading.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case PlaybackStateCompat.STATE_PAUSED: {
                        mLoading.setVisibility(View.INVISIBLE);
                        break;
                    }
                    default:
                        mLoading.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
            // Preferences are read again on each metadata change, so the progress comes from the
            // latest saved seek; with no stored track the update stops before any text changes.
            if (mediaMetadata == null) return;
            try{
                trackseek = SharedPreferencesManager.getInstance().readTrackSeek(getBaseContext());
                if(trackseek == null) return;
                musicPlayerView.setProgress(trackseek.getSeek());
                // The duration is read as a long and cast to int for the seek bar.
                musicPlayerView.updateDurataSeekBar((int)mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
                // The loader is shown whenever the helper reports neither playing nor paused.
                if(!mMediaBrowserHelper.isPlaying() && !mMediaBrowserHelper.isPaused()) mLoading.setVisibility(View.VISIBLE);

                // Aggiorno la schermata ad ogni cambio di traccia
                titoloCanzone.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                autore.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                // The cover always comes from the intent extra, so every track in the queue shows
                // the same image; only title, artist and info change per track.
                setCoverImage(getIntent().getExtras() != null ? getIntent().getExtras().getString(IMG_TRACK):"");
                // Trackseek.CUSTOM_METADATA_TRACK_INFO is a custom metadata key, the one under
                // which the service stores the track info.
                fileInfo.setText(mediaMetadata.getString(Trackseek.CUSTOM_METADATA_TRACK_INFO));
                fromOnCreate = false;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
        }
    }
}
