/*
 * Models a collection of tracks with optional Trackseek entries, exposed to media code through
 * MediaInterface and passed between Android components through Parcelable. The img field holds a
 * relative path that getImg prefixes with Constants.IMG_URL. setImages spreads the raw path to
 * tracks without a cover, then copies each track's image onto the seek whose track has the same
 * id. Identity rests on id, uid and shareid only, and the parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

import it.talnolia.mobile.n21.MediaInterface;
import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CollectionN21 implements Serializable, MediaInterface, Parcelable {

    private Integer id;
    private Integer uid;
    private Integer oid;
    private Integer pid;

    private String img;
    private String title;
    private String author;
    private String info;
    private String type;
    private String validuntildate;
    private Integer shared;
    private Integer shareid;

    private List<Track> tracks;
    private List<Trackseek> seeks;


    public CollectionN21() {
    }

    public String getImg() {
        // Prepends IMG_URL to the stored path; with img null, Java string concatenation yields
        // IMG_URL followed by the text null.
        return Constants.IMG_URL + img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public Integer getIdMedia() {
        return id;
    }

    @Override
    public String getTitoloMedia() {
        return title;
    }

    @Override
    public String getImgurl() {
        // The MediaInterface image accessor returns null whatever img holds; the prefixed path
        // comes only from getImg.
        return null;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public String getAutori() {
        return author;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public Integer getOid() {
        return oid;
    }

    public void setOid(Integer oid) {
        this.oid = oid;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean isAlbum() {
        // A null type counts as an album, and the match ignores case, so "ALBUM" gives true and
        // any other non-null text gives false.
        return type == null || type.equalsIgnoreCase("album");
    }

    @Override
    public String getDataScadenza() {
        // Returns null when no expiry is set; otherwise the same string goes through
        // Utils.dateFormatter twice, as dd/MM/yyyy and as HH:mm:ss, filling the Italian sentence.
        return validuntildate != null ? String.format("Valido fino al %s alle ore %s", Utils.dateFormatter("dd/MM/yyyy", validuntildate), Utils.dateFormatter("HH:mm:ss", validuntildate)) : null;
    }


    public String getValiduntildate() {
        return validuntildate;
    }

    public void setValiduntildate(String validuntildate) {
        this.validuntildate = validuntildate;
    }

    public Integer getShared() {
        return shared;
    }

    public void setShared(Integer shared) {
        this.shared = shared;
    }

    public Integer getShareid() {
        return shareid;
    }

    public void setShareid(Integer shareid) {
        this.shareid = shareid;
    }

    public List<Trackseek> getSeeks() {
        return seeks;
    }

    public void setSeeks(List<Trackseek> seek) {
        this.seeks = seek;
    }

    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for Integer fields so null survives the round trip; this write order
        // is the contract the parcel constructor reads back.
        dest.writeValue(this.id);
        dest.writeValue(this.uid);
        dest.writeValue(this.oid);
        dest.writeValue(this.pid);
        dest.writeString(this.img);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.info);
        // Tracks go as a typed list and come back through Track.CREATOR, so Track must stay
        // Parcelable.
        dest.writeTypedList(this.tracks);
        dest.writeString(this.type);
        dest.writeString(this.validuntildate);
        dest.writeValue(this.shared);
        dest.writeValue(this.shareid);
        dest.writeList(this.seeks);
    }

    protected CollectionN21(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.uid = (Integer) in.readValue(Integer.class.getClassLoader());
        this.oid = (Integer) in.readValue(Integer.class.getClassLoader());
        this.pid = (Integer) in.readValue(Integer.class.getClassLoader());
        this.img = in.readString();
        this.title = in.readString();
        this.author = in.readString();
        this.info = in.readString();
        this.tracks = in.createTypedArrayList(Track.CREATOR);
        this.type = in.readString();
        this.validuntildate = in.readString();
        this.shared = (Integer) in.readValue(Integer.class.getClassLoader());
        this.shareid = (Integer) in.readValue(Integer.class.getClassLoader());
        this.seeks = new ArrayList<Trackseek>();
        in.readList(this.seeks, Trackseek.class.getClassLoader());
    }

    public static final Parcelable.Creator<CollectionN21> CREATOR = new Parcelable.Creator<CollectionN21>() {
        @Override
        public CollectionN21 createFromParcel(Parcel source) {
            return new CollectionN21(source);
        }

        @Override
        public CollectionN21[] newArray(int size) {
            return new CollectionN21[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CollectionN21 that = (CollectionN21) obj;
        // Only id, uid and shareid decide equality, so two instances with equal id and uid but
        // different shareid are unequal; hashCode hashes the same three fields so equal objects
        // hash alike.
        return Objects.equals(id, that.id) && Objects.equals(uid, that.uid) && Objects.equals(shareid, that.shareid);

    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uid, shareid);
    }

    public List<Trackseek> getValidSeeks() {
        // Builds a new list of the seeks whose track reports valida() true, leaving seeks
        // untouched; with seeks null or empty it returns an empty list, never null.
        List<Trackseek> validate = new ArrayList<>();
        if (this.seeks != null && !this.seeks.isEmpty()) {
            for (Trackseek seek : this.seeks) {
                if (seek.getTrack().valida()) validate.add(seek);
            }
        }
        return validate;
    }

    public void setImages() {
        // Any exception inside, for example a null track id, is swallowed and ends the pass early,
        // keeping whatever images were already set.
        try {
            if (this.tracks == null) return;

            for (Track track : this.tracks) {
                // First pass: tracks with no cover take the collection's raw img path, not the
                // IMG_URL-prefixed one.
                if (!track.hasCover()) track.setImg(this.img);
            }

            if (this.seeks == null) return;
            for (Trackseek seek : this.seeks) {
                for (Track track: this.tracks) {
                    // Compares ids by intValue, so equal numbers match even when the Integer
                    // objects differ; a track filled in the first pass thus passes the collection
                    // image on to its seek.
                    if (seek.getTrack().getId().intValue() == track.getId().intValue()) seek.getTrack().setImg(track.getImg());
                }
            }

        } catch (Exception ignored) {

        }
    }


}
