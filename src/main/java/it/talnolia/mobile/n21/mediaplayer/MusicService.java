/*
 * Runs audio playback as a media browser service: a MediaSessionCompat routes transport controls
 * to MediaSessionCallback, which keeps the queue and current index and hands metadata to the
 * PlayerAdapter. MediaPlayerListener turns the player's state changes back into session state and
 * foreground or notification changes. While a track plays, a 5-second CountDownTimer keeps calling
 * postTrack, which saves the position in seconds and posts it with Retrofit. The position goes
 * either into the logged-in Share object kept in shared preferences or through RealmManager. Bus
 * messages add 15-second seeks and logout handling, and onCreate stops the service before any
 * session or player exists when no logged user is found.
 */
package it.talnolia.mobile.n21.mediaplayer;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.hwangjr.rxbus.annotation.Subscribe;

import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.OttoMessage;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.UtenteLoggato;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import retrofit2.Call;
import retrofit2.Response;


/**
 * A simple {@link MediaBrowserServiceCompat} implementation.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = MusicService.class.getSimpleName();


    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();

    private MediaSessionCompat mSession;

    private PlayerAdapter mPlayback;

    private MediaNotificationManager mMediaNotificationManager;
    private MediaSessionCallback mCallback;
    /**
     * True once the service has started itself, either in onCreate or through
     * startForegroundService; moveServiceOutOfStartedState sets it back to false.
     */
    private boolean mServiceInStartedState;
    UtenteLoggato userLoggato;
    /**
     * True when the logged user is a Share; selects where track positions are read in onPlay and
     * written in postTrack.
     */
    boolean isShare;
    private ScheduledFuture<?> mScheduleFuture;

    @Override
    public void onCreate() {
        super.onCreate();

        userLoggato =  SharedPreferencesManager.getInstance().getLoggato(ApplicationController.getInstance().getBaseContext());
        // Without a logged user nothing below runs, so the session, player and notification
        // manager stay null.
        if (userLoggato == null){
            stopForeground(true);
            stopSelf();
            return;
        }
        isShare = userLoggato instanceof Share;

        mSession = new MediaSessionCompat(this, "MusicService");
        mCallback = new MediaSessionCallback();
        mSession.setCallback(mCallback);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        setSessionToken(mSession.getSessionToken());

        mMediaNotificationManager = new MediaNotificationManager(this);

        mPlayback = new MediaPlayerAdapter(this, new MediaPlayerListener());

        Intent intent = new Intent(this, MusicService.class);
        // The service starts itself so it outlives unbinding. The started flag stops
        // ServiceManager from starting it again before startForeground(412, ...). A plain start:
        // startForeground comes only with the first playing state, which a bind may never reach.
        startService(intent);
        mServiceInStartedState = true;

        // Registers busReceiver for seek and logout messages; stopMusicService unregisters it.
        ApplicationController.getInstance().getBus().register(this);


        Log.d(TAG, "onCreate: MusicService creating MediaSession, and MediaNotificationManager");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away ends playback and releases everything, not just the task.
        stopMusicService();
        stopForeground(true);
        stopSelf();
    }

    private void stopMusicService(){
        // The unregister has its own catch so that a failure there does not skip the rest of the
        // teardown.
        try {
            ApplicationController.getInstance().getBus().unregister(this);
        }catch (Exception e) {

        }
        SharedPreferencesManager.getInstance().clearTraccia(getBaseContext());
        stopSeekUpdate();
        mMediaNotificationManager.onDestroy();
        mPlayback.stop();
        mSession.release();
    }

    @Override
    public void onDestroy() {
        // The catch lets super.onDestroy run even when teardown throws, for example after onCreate
        // returned early and the player fields are still null.
        try {
            stopMusicService();
        }catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName,
                                 int clientUid,
                                 Bundle rootHints) {
        // Every client package gets the same library root, with no extras.
        return new BrowserRoot(MusicLibrary.getRoot(), null);
    }

    @Override
    public void onLoadChildren(final String parentMediaId,
                               final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // parentMediaId is ignored; the full library list is always returned, and the queue
        // starts again from it (the player adds that list's items).
        mCallback.mPlaylist.clear();
        mCallback.mQueueIndex = -1;
        result.sendResult(MusicLibrary.getInstance().getMediaItems());

    }

    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * Queue that onLoadChildren clears; each entry's queue id is its description's hashCode.
         */
        private final List<MediaSessionCompat.QueueItem> mPlaylist = new ArrayList<>();
        /**
         * -1 means no current item; otherwise an index into mPlaylist.
         */
        private int mQueueIndex = -1;
        /**
         * Metadata for the current item; null makes onPlay prepare again from mQueueIndex.
         */
        private MediaMetadataCompat mPreparedMedia;

        @Override
        public void onSkipToQueueItem(long id) {
            super.onSkipToQueueItem(id);
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            mPlaylist.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
            // The first added item becomes current; later additions keep the current index.
            mQueueIndex = (mQueueIndex == -1) ? 0 : mQueueIndex;
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // The first stored item with the description's media id is removed. The index drops
            // back to -1 only when the queue becomes empty.
            for (MediaSessionCompat.QueueItem item : mPlaylist) {
                if (item.getDescription().getMediaId().equals(description.getMediaId())) {
                    mPlaylist.remove(item);
                    break;
                }
            }
            mQueueIndex = (mPlaylist.isEmpty()) ? -1 : mQueueIndex;
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onPrepare() {
            if (mQueueIndex < 0 && mPlaylist.isEmpty()) {
                // Nothing to play.
                return;
            }

            // Metadata comes from MusicLibrary by media id; an id it does not know leaves
            // mPreparedMedia null and returns without activating the session.
            final String mediaId = mPlaylist.get(mQueueIndex).getDescription().getMediaId();
            mPreparedMedia = MusicLibrary.getInstance().getMetadata(mediaId);


            if (mPreparedMedia == null) {
                return;
            }

            mSession.setMetadata(mPreparedMedia);

            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Only items already in the queue can be played; the id match ignores case, and an id
            // not in the queue does nothing.
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mPlaylist.get(i).getDescription().getMediaId().equalsIgnoreCase(mediaId)){
                    mPreparedMedia = MusicLibrary.getInstance().getMetadata(mediaId);

                    if (mPreparedMedia == null) {
                        return;
                    }
                    mSession.setMetadata(mPreparedMedia);
                    mQueueIndex = i;
                    if (!mSession.isActive()) {
                        mSession.setActive(true);
                    }
                    // mPreparedMedia is already set, so onPlay plays it without calling onPrepare.
                    onPlay();
                    return;
                }
            }


        }

        @Override
        public void onPlay() {
            if (!isReadyToPlay()) {
                return;
            }
            // Stopping the timer first makes the position-posting cycle start again from a full
            // interval for the new track.
            stopSeekUpdate();

            if (mPreparedMedia == null) {
                onPrepare();
            }

            if (mPreparedMedia != null) {
                MediaMetadataCompat metadataCompat = mPreparedMedia;

                mPlayback.playFromMedia(mPreparedMedia);

                final Trackseek trackseek;

                // The saved position comes from Realm for normal users, or from the Share object
                // freshly reloaded from preferences for share users; the media id must parse as an
                // integer.
                if (!isShare) {
                    trackseek = RealmManager.getInstance().getTrackSeekByTrackId(Integer.valueOf(metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
                } else {
                    userLoggato = SharedPreferencesManager.getInstance().getLoggato(getBaseContext());
                    trackseek = ((Share) userLoggato).getTrackSeekByTrackId(Integer.valueOf(metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
                }

                SharedPreferencesManager.getInstance().saveTrackSeek(getBaseContext(), trackseek);
                // The first periodic post follows one SEEKTRACK_UPDATE_INTERVAL after playback
                // starts.
                scheduleSeekTrackPost();

            }
        }

        @Override
        public void onPause() {
            // On pause the position is posted once with a listener that ignores the outcome, and
            // the periodic timer stays off until play starts it again.
            mPlayback.pause();
            stopSeekUpdate();


            postTrack(false, new ActionToDoAfterTrackSeekUpdate() {
                @Override
                public void onUpdateSuccess() {

                }

                @Override
                public void onUpdateFailed() {

                }
            });
        }

        @Override
        public void onStop() {
            // Unlike pause, stop posts no position; it also deactivates the session and clears the
            // stored track.
            mPlayback.stop();
            mSession.setActive(false);
            SharedPreferencesManager.getInstance().clearTraccia(getBaseContext());
            stopSeekUpdate();
        }

        @Override
        public void onSkipToNext() {
            try {
                stopSeekUpdate();
                // Pre-increment then wrap: with 3 items, index 2 becomes 3 and 3 % 3 = 0. With an
                // empty queue the modulo by zero throws ArithmeticException, which is caught so
                // nothing plays.
                mQueueIndex = (++mQueueIndex % mPlaylist.size());
                // Clearing the prepared media makes onPlay load metadata for the new index.
                mPreparedMedia = null;
                onPlay();
            }catch (ArithmeticException a){

            }

        }

        @Override
        public void onSkipToPrevious() {
            stopSeekUpdate();
            // Wraps backwards: from index 0 in a 3-item queue it goes to 2.
            mQueueIndex = mQueueIndex > 0 ? mQueueIndex - 1 : mPlaylist.size() - 1;
            mPreparedMedia = null;
            onPlay();
        }

        @Override
        public void onSeekTo(long position) {
            // Moves only the player; the new position is posted by the next timer finish or by
            // pause.
            mPlayback.seekTo(position);
        }

        private boolean isReadyToPlay() {
            // Checks only that the queue is non-empty; loading metadata for the index is left to
            // onPlay.
            return (!mPlaylist.isEmpty());
        }
    }

    public class MediaPlayerListener extends PlaybackInfoListener {

        private final ServiceManager mServiceManager;

        MediaPlayerListener() {
            mServiceManager = new ServiceManager();
        }

        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {

            // The session gets the new state first, so controllers see it whatever the foreground
            // handling below does.
            mSession.setPlaybackState(state);


            // Only playing, paused and stopped change foreground status; other states only reach
            // the session.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING: {
                    mServiceManager.moveServiceToStartedState(state);
                    break;
                }
                case PlaybackStateCompat.STATE_PAUSED: {
                    mServiceManager.updateNotificationForPause(state);
                    break;
                }
                case PlaybackStateCompat.STATE_STOPPED: {
                    mServiceManager.moveServiceOutOfStartedState(state);
                    break;
                }
            }
        }

        @Override
        public void onPlaybackCompleted(MediaMetadataCompat preparedMedia) {
            // Posts position 0 so the finished track is stored as starting over, then advances the
            // queue whatever the post outcome, through MediaSessionCallback.onSkipToNext. If
            // postTrack ends without calling either method, as when the Share update returns null,
            // the queue does not advance.
            stopSeekUpdate();

            postTrack(true, new ActionToDoAfterTrackSeekUpdate() {
                @Override
                public void onUpdateSuccess() {
                    mSession.getController().getTransportControls().skipToNext();
                }

                @Override
                public void onUpdateFailed() {
                    mSession.getController().getTransportControls().skipToNext();
                }
            });
        }


        class ServiceManager {

            private void moveServiceToStartedState(PlaybackStateCompat state) {
                Notification notification = mMediaNotificationManager.getNotification(
                        mPlayback.getCurrentMedia(), state, getSessionToken());

                // startForegroundService is needed only when the service is not already started;
                // either way startForeground follows, which Android requires soon after
                // startForegroundService.
                if (!mServiceInStartedState) {
                    ContextCompat.startForegroundService(
                            MusicService.this,
                            new Intent(MusicService.this, MusicService.class));
                    mServiceInStartedState = true;
                }

                startForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            private void updateNotificationForPause(PlaybackStateCompat state) {
                // stopForeground(false) drops foreground status but leaves the notification shown;
                // notify then replaces it with the paused version under the same id.
                stopForeground(false);
                Notification notification = mMediaNotificationManager.getNotification(
                        mPlayback.getCurrentMedia(), state, getSessionToken());
                mMediaNotificationManager.getNotificationManager()
                        .notify(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                // Removes the notification and stops the service; the flag reset lets the next
                // playing state start it again.
                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }
        }
    }

    private void scheduleSeekTrackPost() {
        // Cancel before start restarts the countdown, so the next post comes a full interval after
        // this call.
        updaterTimer.cancel();
        updaterTimer.start();
    }

    private void stopSeekUpdate() {
        updaterTimer.cancel();
    }

    /**
     * One-shot countdown of SEEKTRACK_UPDATE_INTERVAL whose onTick does nothing; onFinish posts
     * and restarts it only while the player is playing, giving a post about every 5 seconds during
     * playback and ending the cycle once playback stops.
     */
    private CountDownTimer updaterTimer = new CountDownTimer(SEEKTRACK_UPDATE_INTERVAL, SEEKTRACK_UPDATE_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // No listener: periodic posts report nothing back.
            postTrack(false, null);
            if (mPlayback.isPlaying()) {
                updaterTimer.start();
            }
        }
    };

    /**
     * Callbacks for postTrack; each is posted to the main looper, and neither runs if postTrack
     * fails before an update starts.
     */
    public interface ActionToDoAfterTrackSeekUpdate {
        void onUpdateFailed();
        void onUpdateSuccess();
    }

    private static final long SEEKTRACK_UPDATE_INTERVAL = 5000;
    private static final long SEEKTRACK_UPDATE_INITIAL_INTERVAL = 1000;

    /**
     * Saves the current media's position, in whole seconds or 0 when forceZero is set, then sends
     * it to the server; listener may be null.
     */
    private void postTrack(boolean forceZero, ActionToDoAfterTrackSeekUpdate listener) {
        try {
            final int idTrack = Integer.valueOf(mPlayback.getCurrentMedia().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            // Milliseconds to truncated seconds: 12345 ms gives 12.345F, cast to 12.
            final int seek = forceZero ? 0 : (int) (mPlayback.getCurrentSeek() / 1000F);
            // Share users keep positions on the Share object, which is saved back to preferences
            // before the asynchronous POST.
            if (isShare) {

                Trackseek ts = ((Share) userLoggato).updateTrackSeek(idTrack, seek);
                // A null result skips both saving and posting, and the listener is never called.
                if (ts != null) {
                    SharedPreferencesManager.getInstance().saveOspite(getBaseContext(), (Share) userLoggato);
                    NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postTrackSeek(ts)
                            .enqueue(new retrofit2.Callback<Track>() {
                                @Override
                                public void onResponse(Call<Track> call, Response<Track> response) {
                                    if (listener != null) {
                                        new Handler(MusicService.this.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onUpdateSuccess();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(Call<Track> call, Throwable t) {
                                    if (listener != null) {
                                        new Handler(MusicService.this.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onUpdateFailed();
                                            }
                                        });
                                    }
                                }
                            });
                }
            } else {
                // Other users save through Realm; on success the POST runs synchronously with
                // execute and an IOException is only printed, so onUpdateSuccess reports the local
                // save rather than the server reply.
                RealmManager.getInstance().updateSeekTrack(idTrack, seek, new RealmManager.RealmListener<Trackseek>() {
                    @Override
                    public void onSuccess(Trackseek object) {
                        try {
                            NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                                    .postTrackSeek(object).execute();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            new Handler(MusicService.this.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onUpdateSuccess();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail() {
                        if (listener != null) {
                            new Handler(MusicService.this.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onUpdateFailed();
                                }
                            });
                        }
                    }
                });
            }
        }catch (Exception e){
            // Any exception, such as a media id that is not numeric or no current media, ends the
            // call here without calling the listener.
            Log.d(TAG, "postTrack: "+e.getMessage());
        }
    }

    @Subscribe
    public void busReceiver(final OttoMessage msg){
        if (msg!= null){
            try {
                // 1: forward 15s, 2: backward 15s, 4: close
                if (msg.getCode()==OttoMessage.SEEK_FORWARD) {
                    // The timer is stopped so it cannot post between the seek and this post; it
                    // restarts after the post whichever way it ends.
                    stopSeekUpdate();
                    long seekBarUpdate = mPlayback.getCurrentSeek() + 15000;

                    long duration = mPlayback.getCurrentMedia().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

                    // Example: at 170000 ms in a 180000 ms track, +15000 gives 185000, clamped to
                    // 180000.
                    seekBarUpdate = Math.min(seekBarUpdate, duration);

                    mPlayback.seekTo(seekBarUpdate);
                    postTrack(false, new ActionToDoAfterTrackSeekUpdate() {
                        @Override
                        public void onUpdateSuccess() {
                            scheduleSeekTrackPost();
                        }

                        @Override
                        public void onUpdateFailed() {
                            scheduleSeekTrackPost();
                        }
                    });
                } else if (msg.getCode()==OttoMessage.SEEK_BACK) {
                    stopSeekUpdate();
                    long seekBarUpdate = mPlayback.getCurrentSeek() - 15000;
                    // Example: at 10000 ms, -15000 gives -5000, clamped to 0.
                    seekBarUpdate = Math.max(0, seekBarUpdate);
                    mPlayback.seekTo(seekBarUpdate);
                    postTrack(false, new ActionToDoAfterTrackSeekUpdate() {
                        @Override
                        public void onUpdateSuccess() {
                            scheduleSeekTrackPost();
                        }

                        @Override
                        public void onUpdateFailed() {
                            scheduleSeekTrackPost();
                        }
                    });
                } else if (msg.getCode()== OttoMessage.LOGOUT){
                    // Stopping the service leads to onDestroy, which runs the full teardown.
                    stopForeground(true);
                    stopSelf();
                }
            }catch (Exception e) {

            }
        }
    }
}
