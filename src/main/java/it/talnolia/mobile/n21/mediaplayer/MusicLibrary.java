package it.talnolia.mobile.n21.mediaplayer;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.realm.RealmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue MusicService serves: the tracks loaded by the last loadPlaylist or loadOspitePlaylist,
 * in their order, as built by Trackseek.getMediaMetadataCompat.
 */
public class MusicLibrary {

    private static final String ROOT = "root";

    private static MusicLibrary instance;

    private final List<MediaMetadataCompat> mMedia = new ArrayList<>();

    public static MusicLibrary getInstance() {
        if (instance == null) {
            instance = new MusicLibrary();
        }
        return instance;
    }

    public static String getRoot() {
        return ROOT;
    }

    /**
     * kind 0: the single track media; 2: the album id; 1: the playlist id (id may be null for kind 0).
     */
    public void loadPlaylist(Integer uid, Integer media, int kind, Integer id) {
        setMedia(RealmManager.getInstance().getMediaCompatList(kind, kind == 0 ? media : id, uid));
    }

    /** The guest's queue: the tracks of the given seeks of a Share. */
    public void loadOspitePlaylist(List<Trackseek> seeks) {
        setMedia(Trackseek.mapListofTrackseekToMediaCompat(seeks));
    }

    private void setMedia(List<MediaMetadataCompat> media) {
        mMedia.clear();
        mMedia.addAll(media);
    }

    public List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat metadata : mMedia) {
            items.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

    /** Null when the id is not in the loaded queue. */
    public MediaMetadataCompat getMetadata(String mediaId) {
        for (MediaMetadataCompat metadata : mMedia) {
            if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(mediaId)) {
                return metadata;
            }
        }
        return null;
    }
}
