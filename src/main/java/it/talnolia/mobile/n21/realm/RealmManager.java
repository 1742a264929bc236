/*
 * Gives the app one shared entry point to the default Realm for offline albums (OfflineContent),
 * track positions (Trackseek), tracks and playlists. Each read opens the default instance, runs a
 * query, copies the matches out with copyFromRealm so they stay usable after the instance is
 * closed, and then closes it. A lookup for one object returns null when nothing matches, and a
 * list lookup returns an empty list. Writes run in executeTransactionAsync and report through
 * RealmListener. getMediaCompatList chains the album or playlist lookup, the track-to-Trackseek
 * mapping and Trackseek's metadata conversion to build a playback queue.
 */
package it.talnolia.mobile.n21.realm;

import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.dao.Playlist;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.network.request.Trackseek;

import java.util.ArrayList;
import java.util.List;

public class RealmManager
{

    private static RealmManager instance;

    private RealmManager()
    {
    }

    /**
     * Created on the first call and reused after that; the private constructor keeps other classes
     * from making more instances.
     */
    public static RealmManager getInstance()
    {
        if (instance == null)
        {
            instance = new RealmManager();
            return instance;
        }
        else
        {
            return instance;
        }
    }


    /**
     * Replaces all stored offline content of uid with dati; the delete and the insert run in the
     * same asynchronous transaction, and the listener's onSuccess receives null.
     */
    public void saveOfflineContent(Integer uid, final List<OfflineContent> dati, final RealmListener listener)
    {

        if (dati != null)
        {
            for (OfflineContent o : dati)
            {
                // Content without tracks is skipped entirely. Content without seeks skips only the
                // seek step.
                if (o.getTracks() == null)
                    continue;

                // Tracks without a cover take the content's image before saving.
                for (Track t : o.getTracks())
                {
                    if (!t.hasCover())
                    {
                        t.setImg(o.getImg());
                    }
                }

                if (o.getSeeks() == null)
                    continue;
                // A seek whose linked track id matches one of this content's tracks gets the
                // content's image on its own track object, whether or not that track already has a
                // cover. The ids are compared with intValue(), so two distinct Integer objects
                // holding the same number still match.
                for (Trackseek s : o.getSeeks())
                {
                    for(Track t : o.getTracks())
                    {
                        if(s.getTrack().getId().intValue() == t.getId().intValue())
                        {
                            s.getTrack().setImg(o.getImg());
                        }
                    }
                }

            }
        }

        Realm realm = Realm.getDefaultInstance();

        try
        {
            realm.executeTransactionAsync(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    // Deleting by uid first removes content that is absent from dati: stored
                    // albums 1, 2 and 3 with dati holding 2 and 3 leaves only 2 and 3.
                    realm.where(OfflineContent.class).equalTo("uid", uid).findAll().deleteAllFromRealm();
                    realm.insertOrUpdate(dati);

                    if (listener != null)
                    {
                        // Runs inside execute, with null as its data.
                        listener.onSuccess(null);
                    }
                }
            });
        } catch (Exception e)
        {
            // Reached only for exceptions thrown by the call that schedules the transaction.
            if (listener != null)
            {
                listener.onFail();
            }
        }
        realm.close();
    }

    public List<OfflineContent> getAlbumsByUid(Integer uid)
    {
        Realm realm = Realm.getDefaultInstance();
        // Results come back in descending id order: ids 5, 9 and 2 return as 9, 5, 2.
        RealmResults<OfflineContent> realmResults = realm.where(OfflineContent.class).equalTo("uid", uid).findAllSorted("id", Sort.DESCENDING);
        ArrayList<OfflineContent> results = new ArrayList<>();
        if (!realmResults.isEmpty())
        {
            results.addAll(realm.copyFromRealm(realmResults));
        }
        realm.close();

        return results;
    }


    public OfflineContent getAlbumByIdUid(Integer uid, Integer aid)
    {

        Realm realm = Realm.getDefaultInstance();
        // The album id and the uid must both match, so another user's album with the same id is
        // not returned.
        OfflineContent realmObject = realm.where(OfflineContent.class).equalTo("id", aid).and().equalTo("uid", uid).findFirst();
        OfflineContent result = null;
        if (realmObject != null)
        {
            result = realm.copyFromRealm(realmObject);
        }
        realm.close();
        return result;
    }


    public List<Trackseek> searchTracks(String searchTerm, Integer uid)
    {
        // Adds Realm like wildcards so the term matches anywhere in the text: rock becomes *rock*,
        // which matches a title such as Hard Rock Live in any case. The uid filter is joined with
        // AND to the title-or-authors group.
        String formattedTerm = String.format("*%s*", searchTerm);
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Trackseek> realmResults =
                realm.where(Trackseek.class)
                        .equalTo("uid", uid)
                        .and()
                        .beginGroup()
                        .like("track.titolo", formattedTerm, Case.INSENSITIVE)
                        .or()
                        .like("track.autori", formattedTerm, Case.INSENSITIVE)
                        .endGroup()
                        .findAll();

        ArrayList<Trackseek> results = new ArrayList<>();
        if (!realmResults.isEmpty())
        {
            results.addAll(realm.copyFromRealm(realmResults));
        }
        realm.close();

        return results;
    }

    public List<Track> searchAllUserTracks(Integer uid)
    {
        // Every Track stored for the uid, with no term filter.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Track> realmResults =
                realm.where(Track.class)
                        .equalTo("uid", uid)
                        .findAll();

        ArrayList<Track> results = new ArrayList<>();
        if (!realmResults.isEmpty())
        {
            results.addAll(realm.copyFromRealm(realmResults));
        }
        realm.close();

        return results;
    }

    public List<Track> searchAllUserTracksWithTerm(String searchTerm, Integer uid)
    {
        // Same *term* matching as searchTracks, but on Track fields directly instead of through a
        // Trackseek link.
        String formattedTerm = String.format("*%s*", searchTerm);
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Track> realmResults =
                realm.where(Track.class)
                        .equalTo("uid", uid)
                        .and()
                        .beginGroup()
                        .like("titolo", formattedTerm, Case.INSENSITIVE)
                        .or()
                        .like("autori", formattedTerm, Case.INSENSITIVE)
                        .endGroup()
                        .findAll();

        ArrayList<Track> results = new ArrayList<>();
        if (!realmResults.isEmpty())
        {
            results.addAll(realm.copyFromRealm(realmResults));
        }
        realm.close();

        return results;
    }


    public boolean dbIsEmpty()
    {
        Realm realm = Realm.getDefaultInstance();
        boolean toReturn = realm.isEmpty();
        // Closes the instance only if it is still open.
        if (!realm.isClosed())
        {
            realm.close();
        }
        return toReturn;
    }

    public void resetRealm()
    {
        Realm realm = Realm.getDefaultInstance();

        // Deletes every object of every class, asynchronously, so data may still be present when
        // this method returns.
        realm.executeTransactionAsync(new Realm.Transaction()
        {
            @Override
            public void execute(Realm realm)
            {
                realm.deleteAll();
            }
        });

        realm.close();
    }

    /**
     * Finds the record by tid, the linked track's id copied when the record was built, not by the
     * record's own id, and updates only the first match.
     */
    public void updateSeekTrack(final int idTrack, final int seek, final RealmListener listener)
    {
        Realm realm = Realm.getDefaultInstance();

        try
        {
            realm.executeTransactionAsync(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    Trackseek realmObject = realm.where(Trackseek.class).equalTo("tid", idTrack).findFirst();
                    if (realmObject != null)
                    {
                        // The listener receives a detached copy of the updated record; when no
                        // record has that tid, neither callback runs. The listener is used without
                        // a null check, so callers must pass one.
                        realmObject.setSeek(seek);

                        listener.onSuccess(realm.copyFromRealm(realmObject));
                    }
                }
            });
        } catch (Exception e)
        {
            listener.onFail();
            Log.d("updateSeekTrack->", "Errore");
        }
        realm.close();
    }

    public Trackseek getTrackById(Integer idTrack)
    {
        Trackseek result = null;
        Realm realm = Realm.getDefaultInstance();
        // Matches the record's own primary key, unlike getTrackSeekByTrackId, which matches the
        // linked track's id.
        Trackseek realmObject = realm.where(Trackseek.class).equalTo("id", idTrack).findFirst();

        if (realmObject != null)
        {
            result = realm.copyFromRealm(realmObject);
        }
        realm.close();
        return result;
    }

    public Trackseek getTrackSeekByTrackId(Integer idTrack)
    {
        Trackseek result = null;
        Realm realm = Realm.getDefaultInstance();
        // Follows the track link to find the position record for a given Track id;
        // mapListofTrackToTrackseek and getMediaCompatList depend on this lookup.
        Trackseek realmObject = realm.where(Trackseek.class).equalTo("track.id", idTrack).findFirst();

        if (realmObject != null)
        {
            result = realm.copyFromRealm(realmObject);
        }
        realm.close();
        return result;
    }


    /*----------- PLAYLIST --------------*/

    public List<Playlist> searchUserPlaylists(String searchTerm, Integer uid)
    {
        // Matches *term* against the playlist name only, in any case, within the uid.
        String formattedTerm = String.format("*%s*", searchTerm);
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Playlist> realmResults =
                realm.where(Playlist.class)
                        .equalTo("uid", uid)
                        .and()
                        .like("name", formattedTerm, Case.INSENSITIVE)
                        .findAll();

        ArrayList<Playlist> results = new ArrayList<>();
        if (!realmResults.isEmpty())
        {
            results.addAll(realm.copyFromRealm(realmResults));
        }
        realm.close();

        return results;
    }

    public List<Playlist> searchAllUserPlaylist(Integer uid)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Playlist> realmResults =
                realm.where(Playlist.class)
                        .equalTo("uid", uid)
                        .findAll();

        ArrayList<Playlist> results = new ArrayList<>();
        if (!realmResults.isEmpty())
        {
            results.addAll(realm.copyFromRealm(realmResults));
        }
        realm.close();

        return results;
    }


    /**
     * Replaces the uid's playlists with dati in one asynchronous transaction, as
     * saveOfflineContent does for albums; the listener's onSuccess receives null.
     */
    public void savePlaylists(final Integer uid, final List<Playlist> dati, final RealmListener listener)
    {
        Realm realm = Realm.getDefaultInstance();
        try
        {
            realm.executeTransactionAsync(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    RealmResults<Playlist> realmObject = realm.where(Playlist.class).equalTo("uid", uid).findAll();

                    if (realmObject != null)
                    {
                        realmObject.deleteAllFromRealm();
                    }

                    realm.insertOrUpdate(dati);

                    if (listener != null)
                    {
                        listener.onSuccess(null);
                    }
                }
            });
        } catch (Exception e)
        {
            if (listener != null)
            {
                listener.onFail();
            }
        }
        realm.close();
    }

    public void saveSinglePlaylist(final Playlist dati, final RealmListener listener)
    {
        Realm realm = Realm.getDefaultInstance();
        try
        {
            realm.executeTransactionAsync(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    // Writes only this playlist and leaves the uid's other playlists in place.
                    realm.insertOrUpdate(dati);

                    if (listener != null)
                    {
                        listener.onSuccess(null);
                    }
                }
            });
        } catch (Exception e)
        {
            if (listener != null)
            {
                listener.onFail();
            }
        }
        realm.close();
    }


    /**
     * Deletes the playlist with this id if it exists; there is no listener, and a failure to
     * schedule the deletion is only logged.
     */
    public void removePlaylist(final Integer playlistId)
    {
        Realm realm = Realm.getDefaultInstance();

        try
        {
            realm.executeTransactionAsync(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    Playlist realmObject = realm.where(Playlist.class).equalTo("id", playlistId).findFirst();
                    if (realmObject != null)
                    {
                        realmObject.deleteFromRealm();
                    }
                }
            });
        } catch (Exception e)
        {
            Log.d("Esplosione->", e.getLocalizedMessage());
        }
        realm.close();
    }

    public Playlist getPlaylistById(Integer idPlaylist)
    {
        Playlist result = null;
        Realm realm = Realm.getDefaultInstance();
        Playlist realmObject = realm.where(Playlist.class).equalTo("id", idPlaylist).findFirst();

        if (realmObject != null)
        {
            result = realm.copyFromRealm(realmObject);
        }
        realm.close();
        return result;
    }

    public List<Trackseek> getTrackSeeksFromPlaylist(Integer idPlaylist)
    {
        // Reads a detached playlist and then maps its tracks; an unknown playlist id gives an
        // empty list.
        Playlist pl = getPlaylistById(idPlaylist);

        if (pl != null)
        {
            return mapListofTrackToTrackseek(pl.getTracks());
        }

        return new ArrayList<>();
    }

    public List<Trackseek> getTrackSeeksFromAlbum(Integer uid, Integer idAlbum)
    {
        // Goes through getAlbumByIdUid, so the album must belong to uid.
        OfflineContent albumByIdUid = getAlbumByIdUid(uid, idAlbum);

        if (albumByIdUid != null)
        {
            return mapListofTrackToTrackseek(albumByIdUid.getTracks());
        }
        return new ArrayList<>();
    }


    /**
     * Runs one getTrackSeekByTrackId query per track and keeps the input order; tracks with no
     * stored position are dropped, so three tracks where one has no Trackseek give a two-item
     * list. Each lookup opens and closes its own Realm instance.
     */
    public List<Trackseek> mapListofTrackToTrackseek(List<Track> trackList)
    {

        List<Trackseek> toReturn = new ArrayList<>();

        if (trackList != null)
        {

            for (Track track : trackList)
            {

                Trackseek trackseek = getTrackSeekByTrackId(track.getId());

                if (trackseek != null)
                {
                    toReturn.add(trackseek);
                }
            }
        }
        return toReturn;
    }

    /*---------- tipoOggetto: 2 = album, 1 = playlist, otherwise a single track --------------*/

    public List<MediaMetadataCompat> getMediaCompatList(int tipoOggetto, Integer idOggetto, Integer uid)
    {
        // Every branch ends in Trackseek.mapListofTrackseekToMediaCompat, so each record in the
        // result needs a linked track. The playlist branch ignores uid, and the single-track
        // branch returns zero or one item.
        if (tipoOggetto == 2)
        {
            List<Trackseek> trackseekList = getTrackSeeksFromAlbum(uid, idOggetto);
            return Trackseek.mapListofTrackseekToMediaCompat(trackseekList);
        } else if (tipoOggetto == 1)
        {
            List<Trackseek> trackseekList = getTrackSeeksFromPlaylist(idOggetto);
            return Trackseek.mapListofTrackseekToMediaCompat(trackseekList);
        } else
        {
            Trackseek trackseek = getTrackSeekByTrackId(idOggetto);

            if (trackseek != null)
            {
                List<Trackseek> trackseekList = new ArrayList<>();
                trackseekList.add(trackseek);
                return Trackseek.mapListofTrackseekToMediaCompat(trackseekList);
            } else
            {
                return new ArrayList<>();
            }
        }
    }


    /**
     * Callback for the write methods: the save methods pass null to onSuccess, while
     * updateSeekTrack passes the detached Trackseek.
     */
    public interface RealmListener<T>
    {

        void onSuccess(T data);

        void onFail();
    }

}
