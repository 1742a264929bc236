/*
 * Holds a user's saved playback position for one track as a Realm object, and turns such records
 * into MediaMetadataCompat entries for playback. The constructors fill the owner uid and the value
 * returned by the application controller's getImei(). When a track is given, they also fill the
 * linked track, its id in tid and its seek. Every public getter and setter goes through the
 * matching realmGet$/realmSet$ method. The MediaInterface methods read through the linked track,
 * so they need a track to be set. mapListofTrackseekToMediaCompat passes each record to
 * getMediaMetadataCompat together with the application context.
 */
package it.talnolia.mobile.n21.network.request;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import io.realm.RealmObject;
import io.realm.TrackseekRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

import it.talnolia.mobile.n21.MediaInterface;
import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Trackseek extends RealmObject implements Serializable, MediaInterface, TrackseekRealmProxyInterface
{

    private static final long serialVersionUID = 1L;
    /**
     * Primary key, and the only field equals and hashCode look at; no constructor here sets it.
     */
    @PrimaryKey
    private Integer id;
    /**
     * The track constructor sets this to the linked track's id; RealmManager.updateSeekTrack looks
     * records up by this field.
     */
    private Integer tid;
    private Integer uid;
    private String vendorid;
    /**
     * Stored position, which may be null; getSeek reports null as 0.
     */
    private Integer seek;
    private String lastupdate;
    /**
     * Linked Realm object; RealmManager searches its title and authors through the track.titolo
     * and track.autori paths.
     */
    private Track track;

    /**
     * Custom metadata keys that getMediaMetadataCompat writes next to the standard
     * MediaMetadataCompat keys.
     */
    public final static String CUSTOM_METADATA_TSEEK_TRACK = "seek_track";

    public final static String CUSTOM_METADATA_TRACK_SOURCE = "mp3_url";

    public final static String CUSTOM_METADATA_TRACK_NAME = "name_track";

    public final static String CUSTOM_METADATA_TRACK_INFO = "info_track";


    /**
     * No-argument constructor, which Realm needs to build instances when reading.
     */
    public Trackseek()
    {
    }

    public Trackseek(Integer uid)
    {
        this.setUid(uid);
        this.setVendorid(ApplicationController.getInstance().getImei());
    }

    /**
     * Copies the track's seek at this moment, so later changes to the track's seek do not reach
     * this record; the track must be non-null because its id is read at once.
     */
    public Trackseek(Track track, Integer uid)
    {
        this.setTrack(track);
        this.setTid(track.getId());
        this.setUid(uid);
        this.setSeek(track.getSeek());
        this.setVendorid(ApplicationController.getInstance().getImei());
    }

    public Integer getId()
    {
        return realmGet$id();
    }

    public void setId(Integer id)
    {
        realmSet$id(id);
    }

    public Integer getTid()
    {
        return realmGet$tid();
    }

    public void setTid(Integer tid)
    {
        realmSet$tid(tid);
    }

    public Integer getUid()
    {
        return realmGet$uid();
    }

    public void setUid(Integer uid)
    {
        realmSet$uid(uid);
    }

    public String getVendorid()
    {
        return realmGet$vendorid();
    }

    public void setVendorid(String vendorid)
    {
        realmSet$vendorid(vendorid);
    }

    public Integer getSeek()
    {
        // Null becomes 0, so getMediaMetadataCompat can multiply the result without unboxing a
        // null.
        return realmGet$seek() == null ? 0 : realmGet$seek();
    }

    public void setSeek(Integer seek)
    {
        realmSet$seek(seek);
    }

    @Override
    public int hashCode()
    {
        // Depends only on id, in step with equals; a null id hashes to 0.
        int hash = 0;
        hash += (realmGet$id() != null ? realmGet$id().hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Trackseek))
        {
            return false;
        }
        // Ids 7 and 7 match and null and 7 do not; two records whose ids are both null also count
        // as equal.
        Trackseek other = (Trackseek) object;
        if ((this.realmGet$id() == null && other.realmGet$id() != null) || (this.realmGet$id() != null && !this.realmGet$id().equals(other.realmGet$id())))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "it.talnolia.nts.lib.entities.Trackseek[ id=" + realmGet$id() + " ]";
    }

    /**
     * @return the lastupdate
     */
    public String getLastupdate()
    {
        return realmGet$lastupdate();
    }

    /**
     * @param lastupdate the lastupdate to set
     */
    public void setLastupdate(String lastupdate)
    {
        realmSet$lastupdate(lastupdate);
    }


    /**
     * @return the track
     */
    public Track getTrack()
    {
        return realmGet$track();
    }

    /**
     * @param track the track to set
     */
    public void setTrack(Track track)
    {
        realmSet$track(track);
    }


    public static MediaMetadataCompat getMediaMetadataCompat(Context context,
                                                              Trackseek item)
    {
        // item.getTrack() must be non-null; its getId() and getAid() are turned into strings
        // below, so they must be non-null too.
        String mp3Url = Utils.getMp3FileUrl(context, item.getTrack());

        // The seek is written to seek_track multiplied by 1000, so a seek of 75 becomes 75000; the
        // product is computed as an int before widening to long, and a null seek arrives here as 0
        // through getSeek.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getTrack().getId().toString())
                .putString(CUSTOM_METADATA_TRACK_SOURCE, mp3Url)
                .putString(CUSTOM_METADATA_TRACK_INFO, item.getInfo())
                .putLong(CUSTOM_METADATA_TSEEK_TRACK, item.getSeek() * 1000)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, item.getTrack().getAid().toString())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getTrack().getAutori())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, item.getTrack().getLunghezzaInMs())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTrack().getTitolo())
                .putString(CUSTOM_METADATA_TRACK_NAME, item.getTrack().getTrackName())
                .build();
    }


    @Override
    public Integer getIdMedia()
    {
        return this.realmGet$track().getId();
    }

    @Override
    public String getTitoloMedia()
    {
        return this.realmGet$track().getTitolo();
    }

    /**
     * A position record is never an album and has no expiry date, so these return null and false.
     */
    @Override
    public String getDataScadenza()
    {
        return null;
    }


    @Override
    public boolean isAlbum()
    {
        return false;
    }

    @Override
    public String getInfo()
    {
        return this.realmGet$track().getInfo();
    }

    @Override
    public String getAutori()
    {
        return this.realmGet$track().getAutori();
    }

    @Override
    public String getImgurl()
    {
        return this.realmGet$track().getImgUrl();
    }

    public static List<MediaMetadataCompat> mapListofTrackseekToMediaCompat(List<Trackseek> list)
    {
        // A null list gives an empty list, never null, and the output keeps the input order.
        List<MediaMetadataCompat> toReturn = new ArrayList<>();

        if (list != null)
        {
            for (Trackseek trackseek : list)
            {
                // The context comes from the ApplicationController singleton, because callers pass
                // none.
                Context ctx = ApplicationController.getInstance().getApplicationContext();
                toReturn.add(Trackseek.getMediaMetadataCompat(ctx, trackseek));
            }
        }
        return toReturn;
    }


    /**
     * Plain field accessors behind every public getter and setter; the public methods call these
     * instead of reading the fields directly.
     */
    @Override
    public Integer realmGet$id()
    {
        return id;
    }

    @Override
    public String realmGet$lastupdate()
    {
        return lastupdate;
    }

    @Override
    public Integer realmGet$seek()
    {
        return seek;
    }

    @Override
    public Integer realmGet$tid()
    {
        return tid;
    }

    @Override
    public Track realmGet$track()
    {
        return track;
    }

    @Override
    public Integer realmGet$uid()
    {
        return uid;
    }

    @Override
    public String realmGet$vendorid()
    {
        return vendorid;
    }

    @Override
    public void realmSet$id(Integer id)
    {
        this.id = id;
    }

    @Override
    public void realmSet$lastupdate(String lastupdate)
    {
        this.lastupdate = lastupdate;
    }

    @Override
    public void realmSet$seek(Integer seek)
    {
        this.seek = seek;
    }

    @Override
    public void realmSet$tid(Integer tid)
    {
        this.tid = tid;
    }

    @Override
    public void realmSet$track(Track track)
    {
        this.track = track;
    }

    @Override
    public void realmSet$uid(Integer uid)
    {
        this.uid = uid;
    }

    @Override
    public void realmSet$vendorid(String vendorid)
    {
        this.vendorid = vendorid;
    }
}
