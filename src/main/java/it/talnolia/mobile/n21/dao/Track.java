/*
 * Holds one audio track's metadata as a Realm-persisted object that can also be passed between
 * Android components through a Parcel or Java serialization. Several getters turn null into
 * defaults, and equality and hashing depend only on the primary key id. Helper methods derive
 * values from the stored strings: the "m:ss" length becomes milliseconds, the mp3 path becomes a
 * file name, and img becomes a full URL through Constants.IMG_URL. validuntildate, stored as epoch
 * seconds, is checked against the current time to decide validity.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import it.talnolia.mobile.n21.k.Constants;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class Track  extends RealmObject implements Serializable , Parcelable {




    private static final long serialVersionUID = 1L;
    /**
     * Realm primary key, and the only field that equals and hashCode look at.
     */
    @PrimaryKey
    private Integer id;

    private String mp3;
    private Integer aid;
    private Integer uid;
    private String info;
    private String autori;
    private String titolo;
    private String signature;
    private Integer seek;

    private String lunghezza; // lunghezza in MINUTI es. 10:31
    private String amwayauth;
    private String cepmonth;
    private String sku;
    private Integer sharable;
    private Integer percent; //percent listened
    private String lastlistened;


    private String img;

    /**
     * Parsed as a long in valida and compared with the current epoch seconds, so it must hold
     * digits only.
     */
    private String validuntildate; //in seconds




    public Track() {
    }

    public Track(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {this.id = id;}

    public String getMp3() {
        return mp3;
    }

    public void setMp3(String mp3) {
        this.mp3 = mp3;
    }


    public Integer getAid() {
        return aid;
    }

    public void setAid(Integer aid) {
        this.aid = aid;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getInfo() {
        // A null info is returned as an empty string.
        return this.info==null?"":this.info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getAutori() {
        return autori;
    }

    public void setAutori(String autori) {
        this.autori = autori;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the id's hash, or 0 when id is null, so every track without an id lands in
        // the same bucket.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Track)) {
            return false;
        }
        Track other = (Track) object;
        // Two tracks are equal when both ids are null or both ids are equal, whatever their other
        // fields hold.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "it.talnolia.nts.lib.entities.Track[ id=" + id + " ]";
    }

    public Integer getSeek() {
        // A null seek is reported as 0.
        return seek==null?0:seek;
    }

    public void setSeek(Integer s) {
        this.seek = s;
    }

    public String getLunghezza() {
        // A null or empty length is reported as "0", which getLunghezzaInMs treats as 0 because it
        // has no colon.
        return lunghezza==null || lunghezza.isEmpty()?"0":lunghezza;
    }

    public void setLunghezza(String l) {
        this.lunghezza = l;
    }

    public String getTrackName() {
        try {
            // Keeps the text after the last "/"; with no slash, lastIndexOf gives -1 and the whole
            // string is returned. A null mp3 throws inside the try, and the method falls through
            // to return "".
            return this.mp3.substring(mp3.lastIndexOf("/") + 1, mp3.length());
        }
        catch(Exception e) {

        }
        return "";
    }

    public String getAmwayauth() {
        return amwayauth;
    }

    public void setAmwayauth(String amwayauth) {
        this.amwayauth = amwayauth;
    }

    public String getCepmonth() {
        return cepmonth;
    }

    public void setCepmonth(String checkdate) {
        this.cepmonth = checkdate;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }



    public long getLunghezzaInMs() {
        // A null or empty value, or one without a colon, gives 0.
        if(lunghezza==null || lunghezza.isEmpty() || !lunghezza.contains(":")) return 0;
        //10:31
        String[] ml = lunghezza.split(":");
        // Minutes are converted to seconds and added to the seconds part: "10:31" gives 600 + 31 =
        // 631, returned as 631000 ms. Only the first two parts are read, and a non-numeric part
        // throws NumberFormatException, which this method does not catch.
        Long l1 = Long.valueOf(ml[0])*60;
        Long l2= Long.valueOf(ml[1]);

        return (l1 + l2)*1000;

    }

    public Integer getSharable() {
        return sharable;
    }

    public void setSharable(Integer sharable) {
        this.sharable = sharable;
    }

    public Integer getPercent() {
        return percent==null?0:percent;
    }

    public void setPercent(Integer percentListened) {
        this.percent = percentListened;
    }

    public String getLastlistened() {
        return lastlistened;
    }

    public void setLastlistened(String lastlisten) {
        this.lastlistened = lastlisten;
    }


    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getValiduntildate() {
        return validuntildate;
    }

    public void setValiduntildate(String validuntildate) {
        this.validuntildate = validuntildate;
    }




    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Track(Parcel) exactly. Integer fields use
        // writeValue so that null survives the round trip.
        dest.writeValue(this.id);
        dest.writeString(this.mp3);
        dest.writeValue(this.aid);
        dest.writeValue(this.uid);
        dest.writeString(this.info);
        dest.writeString(this.autori);
        dest.writeString(this.titolo);
        dest.writeString(this.signature);
        dest.writeValue(this.seek);
        dest.writeString(this.lunghezza);
        dest.writeString(this.amwayauth);
        dest.writeString(this.cepmonth);
        dest.writeString(this.sku);
        dest.writeValue(this.sharable);
        dest.writeValue(this.percent);
        dest.writeString(this.lastlistened);
        dest.writeString(this.img);
        dest.writeString(this.validuntildate);
    }

    protected Track(Parcel in) {
        // Reads the fields in the same order writeToParcel wrote them, and casts each boxed
        // Integer back.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mp3 = in.readString();
        this.aid = (Integer) in.readValue(Integer.class.getClassLoader());
        this.uid = (Integer) in.readValue(Integer.class.getClassLoader());
        this.info = in.readString();
        this.autori = in.readString();
        this.titolo = in.readString();
        this.signature = in.readString();
        this.seek = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lunghezza = in.readString();
        this.amwayauth = in.readString();
        this.cepmonth = in.readString();
        this.sku = in.readString();
        this.sharable = (Integer) in.readValue(Integer.class.getClassLoader());
        this.percent = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lastlistened = in.readString();
        this.img = in.readString();
        this.validuntildate = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild Track instances and arrays from a Parcel.
     */
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            return new Track(source);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };


    public boolean hasCover() {
        // True only for a non-null, non-empty img.
        return img !=null &&  !this.img.isEmpty();
    }

    public String getImgUrl() {
        // Prefixes img unchanged with Constants.IMG_URL.
        return Constants.IMG_URL + this.img;
    }

    public boolean valida() {
        try {
            // getTimeInMillis returns epoch milliseconds, which do not depend on the time zone
            // chosen here.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("CET"));
            long millis = cal.getTimeInMillis();
            long secondsNow = millis/1000;
            // The track stays valid up to and including the stored second: with validuntildate
            // "1700000000" and secondsNow 1699999999 the result is true. A null or unparsable
            // value throws and is caught, so the result is false.
            boolean stillValid = (secondsNow<= Long.valueOf(this.getValiduntildate()));
            return stillValid;
        }
        catch(Exception e){
            return false;}

    }
}
