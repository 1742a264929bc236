/*
 * Connects a screen to a MediaBrowserServiceCompat: onStart creates and connects the browser,
 * ConnectionCallback builds the controller from the session token and attaches the stored
 * callbacks, and onStop detaches them and disconnects. mCallbackList outlives each connection, so
 * callbacks registered before connecting, or kept from an earlier one, are attached again every
 * time a connection succeeds. Subclasses override onConnected and onChildrenLoaded to react.
 * getTransportControls works only between a successful connection and onStop or a suspension.
 */
package it.talnolia.mobile.n21.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of a MediaBrowserServiceCompat: connects in onStart, disconnects in onStop, and once
 * connected builds the MediaControllerCompat, registers the callbacks on it and loads the root's
 * children.
 */
public class MediaBrowserHelper {

    private final Context mContext;
    private final Class<? extends MediaBrowserServiceCompat> mServiceClass;
    /**
     * Never cleared and not checked for duplicates, so registering the same callback twice
     * attaches it twice.
     */
    private final List<MediaControllerCompat.Callback> mCallbackList = new ArrayList<>();

    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    public void onStart() {
        // The null check keeps a second onStart from opening another connection; onStop resets the
        // browser to null so that the next onStart connects again.
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(mContext, new ComponentName(mContext, mServiceClass),
                    new ConnectionCallback(), null);
            mMediaBrowser.connect();
        }
    }

    public void onStop() {
        // Callbacks are unregistered before the controller is dropped so they stop getting
        // updates; the list itself is kept for the next connection.
        if (mMediaController != null) {
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                mMediaController.unregisterCallback(callback);
            }
            mMediaController = null;
        }
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }
    }

    /** Called once connected; null when the connection failed. */
    protected void onConnected(MediaControllerCompat mediaController) {
    }

    protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
    }

    public MediaControllerCompat getMediaController() {
        return mMediaController;
    }

    /** Throws while not connected. */
    public MediaControllerCompat.TransportControls getTransportControls() {
        if (mMediaController == null) {
            throw new IllegalStateException("MediaController is null");
        }
        return mMediaController.getTransportControls();
    }

    /** The callback is registered on the controller now if connected, else when it connects. */
    public void registerCallback(MediaControllerCompat.Callback callback) {
        // A null callback is ignored and never reaches the list.
        if (callback == null) return;
        mCallbackList.add(callback);
        if (mMediaController != null) {
            mMediaController.registerCallback(callback);
        }
    }

    public boolean isPlaying() {
        return getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    public boolean isPaused() {
        return getState() == PlaybackStateCompat.STATE_PAUSED;
    }

    /**
     * With no controller or no playback state this gives STATE_NONE, so isPlaying and isPaused are
     * both false while disconnected.
     */
    private int getState() {
        PlaybackStateCompat state = mMediaController != null ? mMediaController.getPlaybackState() : null;
        return state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
    }

    private class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            // The session token is available only once connected, which is why the controller is
            // built here and not in onStart.
            mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
            // The callbacks get the session's current metadata and state at once.
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                mMediaController.registerCallback(callback);
                // The current metadata and state are pushed at once, so listeners can draw the
                // screen without waiting for the next change in the session.
                callback.onMetadataChanged(mMediaController.getMetadata());
                callback.onPlaybackStateChanged(mMediaController.getPlaybackState());
            }
            // The subclass hook runs after the callbacks are attached, so it can rely on them
            // already receiving updates.
            MediaBrowserHelper.this.onConnected(mMediaController);
            // Subscribing to the root sends its children to the subclass's onChildrenLoaded, which
            // the browser calls again when the service reports a change.
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
                }
            });
        }

        @Override
        public void onConnectionSuspended() {
            // Only the controller is dropped; the browser stays set and the callbacks stay in the
            // list, so getTransportControls throws until a new connection.
            mMediaController = null;
        }

        @Override
        public void onConnectionFailed() {
            // A failure is reported as onConnected(null). The browser stays non-null, so onStart
            // will not try again until onStop has run.
            MediaBrowserHelper.this.onConnected(null);
        }
    }
}
