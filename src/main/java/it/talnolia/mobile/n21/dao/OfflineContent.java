/*
 * Stores a purchased collection for offline playback as a Realm entity, copying its owner, order,
 * image, info, type, title, tracks and seek entries from a CollectionN21. It can also be passed
 * between Android components as a Parcelable. Every getter and setter goes through the
 * realmGet$/realmSet$ accessors, so a Realm proxy subclass can route them to the database, while
 * on a plain instance they just read or write the fields. The MediaInterface methods present the
 * entry as an album identified by its id, and equality and hash depend only on id.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.OfflineContentRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import it.talnolia.mobile.n21.MediaInterface;
import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.network.request.Trackseek;

import java.util.List;
import java.util.Objects;

public class OfflineContent extends RealmObject implements Parcelable, MediaInterface,
        OfflineContentRealmProxyInterface {

    /**
     * Primary key. The CollectionN21 constructor does not set it, so it stays null until setId is
     * called.
     */
    @PrimaryKey
    private Integer id; //sqlid
    private Integer uid; //id utente
    private Integer pid;
    private Integer oid; //id ordine
    private String img; //immagine collezione
    private String info;
    private String type;
    private String title; //titolo
    /**
     * Tracks and seeks are RealmLists so they persist with the entity. The CollectionN21 and
     * Parcel constructors create them, but the no-argument constructor leaves them null.
     */
    private RealmList<Track> tracks; //tracce audio
    private RealmList<Trackseek> seeks;

    public Integer getId() {
        return realmGet$id();
    }

    public void setId(Integer id) {
        this.realmSet$id(id);
    }

    public Integer getUid() {
        return realmGet$uid();
    }

    public void setUid(Integer uid) {
        this.realmSet$uid(uid);
    }

    public Integer getPid() {
        return realmGet$pid();
    }

    public void setPid(Integer pid) {
        this.realmSet$pid(pid);
    }

    public Integer getOid() {
        return realmGet$oid();
    }

    public void setOid(Integer oid) {
        this.realmSet$oid(oid);
    }

    public String getImg() {
        return realmGet$img();
    }

    public void setImg(String img) {
        this.realmSet$img(img);
    }

    @Override
    public String getInfo() {
        return realmGet$info();
    }

    public void setInfo(String info) {
        this.realmSet$info(info);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        this.realmSet$type(type);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        this.realmSet$title(title);
    }

    /**
     * Returns the stored RealmList itself, typed as List, so changes made through it change this
     * entity's tracks.
     */
    public List<Track> getTracks() {
        return realmGet$tracks();
    }

    public void setTracks(RealmList<Track> tracks) {
        this.realmSet$tracks(tracks);
    }

    public List<Trackseek> getSeeks() {
        return realmGet$seeks();
    }

    public void setSeeks(RealmList<Trackseek> seeks) {
        this.realmSet$seeks(seeks);
    }

    /**
     * Copies every field of the collection except id. The lists are copied into fresh RealmLists,
     * so cn21's getTracks and getSeeks must return non-null collections for addAll.
     */
    public OfflineContent(CollectionN21 cn21) {
        // When Realm creates a generated proxy subclass, this lets the proxy set up its object
        // context before any accessor runs. On a plain instance the check is false and nothing
        // happens.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$pid(cn21.getPid());
        this.realmSet$uid(cn21.getUid());
        this.realmSet$oid(cn21.getOid());
        this.realmSet$img(cn21.getImg());
        this.realmSet$info(cn21.getInfo());
        this.realmSet$type(cn21.getType());
        this.realmSet$title(cn21.getTitle());
        this.realmSet$tracks(new RealmList<Track>());
        this.realmGet$tracks().addAll(cn21.getTracks());
        this.realmSet$seeks(new RealmList<Trackseek>());
        this.realmGet$seeks().addAll(cn21.getSeeks());
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back in the same order,
     * so any new field must go at the same position in both. The Integers use writeValue so that
     * null survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.realmGet$id());
        dest.writeValue(this.realmGet$uid());
        dest.writeValue(this.realmGet$pid());
        dest.writeValue(this.realmGet$oid());
        dest.writeString(this.realmGet$img());
        dest.writeString(this.realmGet$info());
        dest.writeString(this.realmGet$type());
        dest.writeString(this.realmGet$title());
        dest.writeList(this.realmGet$tracks());
        dest.writeList(this.realmGet$seeks());
    }

    public OfflineContent() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads in exactly the order writeToParcel wrote: four Integers, four Strings, then tracks and
     * then seeks. The lists are filled into new RealmLists using each element type's class loader.
     */
    protected OfflineContent(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id((Integer) in.readValue(Integer.class.getClassLoader()));
        this.realmSet$uid((Integer) in.readValue(Integer.class.getClassLoader()));
        this.realmSet$pid((Integer) in.readValue(Integer.class.getClassLoader()));
        this.realmSet$oid((Integer) in.readValue(Integer.class.getClassLoader()));
        this.realmSet$img(in.readString());
        this.realmSet$info(in.readString());
        this.realmSet$type(in.readString());
        this.realmSet$title(in.readString());
        this.realmSet$tracks(new RealmList<Track>());
        in.readList(this.realmGet$tracks(), Track.class.getClassLoader());
        this.realmSet$seeks(new RealmList<Trackseek>());
        in.readList(this.realmGet$seeks(), Trackseek.class.getClassLoader());
    }

    public static final Creator<OfflineContent> CREATOR = new Creator<OfflineContent>() {
        @Override
        public OfflineContent createFromParcel(Parcel source) {
            return new OfflineContent(source);
        }

        @Override
        public OfflineContent[] newArray(int size) {
            return new OfflineContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always reported as an album, whatever value type holds.
     */
    @Override
    public boolean isAlbum() {
        return true;
    }

    @Override
    public Integer getIdMedia() {
        return realmGet$id();
    }

    @Override
    public String getTitoloMedia() {
        return realmGet$title();
    }

    /**
     * A null img yields just the base URL, so the text null is never appended.
     */
    @Override
    public String getImgurl() {
        return Constants.IMG_URL + (this.realmGet$img() == null ? "" : this.realmGet$img());
    }

    @Override
    public String getAutori() {
        return "";
    }

    @Override
    public String getDataScadenza() {
        return null;
    }

    /**
     * Identity is the id alone, so two entries with null ids compare equal. hashCode follows the
     * same rule, so equal entries hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OfflineContent)) return false;
        OfflineContent that = (OfflineContent) o;
        return Objects.equals(realmGet$id(), that.realmGet$id());
    }

    @Override
    public int hashCode() {
        return Objects.hash(realmGet$id());
    }

    /**
     * Plain field access backing the proxy interface. A Realm proxy subclass can override these
     * pairs to read and write managed data instead.
     */
    @Override
    public Integer realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(Integer value) {
        id = value;
    }

    @Override
    public Integer realmGet$uid() {
        return uid;
    }

    @Override
    public void realmSet$uid(Integer value) {
        uid = value;
    }

    @Override
    public Integer realmGet$pid() {
        return pid;
    }

    @Override
    public void realmSet$pid(Integer value) {
        pid = value;
    }

    @Override
    public Integer realmGet$oid() {
        return oid;
    }

    @Override
    public void realmSet$oid(Integer value) {
        oid = value;
    }

    @Override
    public String realmGet$img() {
        return img;
    }

    @Override
    public void realmSet$img(String value) {
        img = value;
    }

    @Override
    public String realmGet$info() {
        return info;
    }

    @Override
    public void realmSet$info(String value) {
        info = value;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(String value) {
        type = value;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String value) {
        title = value;
    }

    @Override
    public RealmList<Track> realmGet$tracks() {
        return tracks;
    }

    @Override
    public void realmSet$tracks(RealmList<Track> value) {
        tracks = value;
    }

    @Override
    public RealmList<Trackseek> realmGet$seeks() {
        return seeks;
    }

    @Override
    public void realmSet$seeks(RealmList<Trackseek> value) {
        seeks = value;
    }
}
