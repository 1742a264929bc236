/*
 * Realm-persisted playlist record that can also be passed between Android components as a
 * Parcelable. Public getters and setters go through the realmGet$/realmSet$ accessors, so a
 * Realm-managed proxy subclass can override those accessors, while an unmanaged instance works on
 * its plain fields. A shared DiffUtil callback lets list adapters match playlists by id and redraw
 * them when the name, track count or duration change. Parceling writes fields in a fixed order
 * that the Parcel constructor reads back in the same order, and the tracks are copied into a fresh
 * RealmList.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.DiffUtil;

import com.google.android.gms.common.internal.Objects;

import io.realm.PlaylistRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class Playlist extends RealmObject implements Parcelable, PlaylistRealmProxyInterface {

  /**
   * Items are the same when their ids match. Contents are the same when name, track count and
   * duration all match, so a change to insdate or to the tracks alone does not cause a redraw.
   */
  public static DiffUtil.ItemCallback<Playlist> DIFF_UTIL_PLAYLIST =
      new DiffUtil.ItemCallback<Playlist>() {
        @Override
        public boolean areItemsTheSame(Playlist oldItem, Playlist newItem) {
          return Objects.equal(oldItem.getId(), newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(Playlist oldItem, Playlist newItem) {
          // getNumtrack maps null to 0, so a null count and a count of 0 compare as equal here.
          return Objects.equal(newItem.getName(), oldItem.getName()) &&
              Objects.equal(newItem.getNumtrack(), oldItem.getNumtrack()) &&
              Objects.equal(newItem.getDuration(), oldItem.getDuration());
        }
      };
  @PrimaryKey
  private Integer id;
  private Integer uid;
  private String name;
  private String duration;
  private Integer numtrack;
  private String insdate;
  private RealmList<Track> tracks;
  /**
   * Rebuilds a Playlist through the Parcel constructor, which must read values in the order
   * writeToParcel wrote them.
   */
  public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
    @Override
    public Playlist createFromParcel(Parcel in) {
      return new Playlist(in);
    }

    @Override
    public Playlist[] newArray(int size) {
      return new Playlist[size];
    }
  };

  public Integer getId() {
    return realmGet$id();
  }

  public void setId(Integer id) {
    realmSet$id(id);
  }

  public Integer getUid() {
    return realmGet$uid();
  }

  public void setUid(Integer uid) {
    realmSet$uid(uid);
  }

  public String getName() {
    return realmGet$name();
  }

  public void setName(String name) {
    realmSet$name(name);
  }

  public String getDuration() {
    return realmGet$duration();
  }

  public void setDuration(String duration) {
    realmSet$duration(duration);
  }

  public Integer getNumtrack() {
    // A missing count reads as 0, so callers never get null from this getter.
    return realmGet$numtrack() == null ? 0 : realmGet$numtrack();
  }

  public void setNumtrack(Integer numtrack) {
    realmSet$numtrack(numtrack);
  }

  public String getInsdate() {
    return realmGet$insdate();
  }

  public void setInsdate(String insdate) {
    realmSet$insdate(insdate);
  }

  public boolean hasName() {
    // Whitespace-only names count as absent, so "  " gives false.
    return realmGet$name() != null && !realmGet$name().trim().isEmpty();
  }

  public boolean hasTracks() {
    // Gives false for both a null list and an empty one, so a Playlist built with the uid
    // constructor starts out false.
    return realmGet$tracks() != null && !realmGet$tracks().isEmpty();
  }

  public Playlist() {
    // Realm-generated subclasses need their object context injected before any accessor runs; for
    // a plain Playlist the check fails and nothing happens.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public Playlist(Integer uid) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    realmSet$uid(uid);
    // Starts with an empty list so getTracks is non-null and tracks can be added straight away.
    realmSet$tracks(new RealmList<Track>());
  }

  protected Playlist(Parcel in) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    realmSet$id((Integer) in.readValue(Integer.class.getClassLoader()));
    realmSet$uid((Integer) in.readValue(Integer.class.getClassLoader()));
    realmSet$name(in.readString());
    realmSet$duration(in.readString());
    realmSet$numtrack((Integer) in.readValue(Integer.class.getClassLoader()));
    realmSet$insdate(in.readString());
    // readList adds into an existing list, so a fresh RealmList is set first to receive the
    // tracks.
    realmSet$tracks(new RealmList<Track>());
    in.readList(realmGet$tracks(), Track.class.getClassLoader());
  }

  public RealmList<Track> getTracks() {
    return realmGet$tracks();
  }

  public void setTracks(RealmList<Track> tracks) {
    realmSet$tracks(tracks);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order must match the Parcel constructor exactly: id, uid, name, duration, numtrack, insdate,
    // tracks; writeValue keeps nulls for the Integer fields.
    dest.writeValue(realmGet$id());
    dest.writeValue(realmGet$uid());
    dest.writeString(realmGet$name());
    dest.writeString(realmGet$duration());
    dest.writeValue(realmGet$numtrack());
    dest.writeString(realmGet$insdate());
    // written with writeList so that readList in the Parcel constructor can read it back
    dest.writeList(realmGet$tracks());
  }

  /**
   * Plain-field accessors used when the object is not managed by Realm; the public getters and
   * setters delegate to these.
   */
  @Override
  public String realmGet$duration() {
    return duration;
  }

  @Override
  public Integer realmGet$id() {
    return id;
  }

  @Override
  public String realmGet$insdate() {
    return insdate;
  }

  @Override
  public String realmGet$name() {
    return name;
  }

  @Override
  public Integer realmGet$numtrack() {
    return numtrack;
  }

  @Override
  public RealmList<Track> realmGet$tracks() {
    return tracks;
  }

  @Override
  public Integer realmGet$uid() {
    return uid;
  }

  @Override
  public void realmSet$duration(String duration) {
    this.duration = duration;
  }

  @Override
  public void realmSet$id(Integer id) {
    this.id = id;
  }

  @Override
  public void realmSet$insdate(String insdate) {
    this.insdate = insdate;
  }

  @Override
  public void realmSet$name(String name) {

    this.name = name;
  }

  @Override
  public void realmSet$numtrack(Integer numtrack) {
    this.numtrack = numtrack;
  }

  @Override
  public void realmSet$tracks(RealmList<Track> tracks) {
    this.tracks = tracks;
  }

  @Override
  public void realmSet$uid(Integer uid) {
    this.uid = uid;
  }
}
