/*
 * Parcelable presenter profile filled from server data with no setters, plus helpers for the full
 * name and the picture's absolute URL. writeToParcel and the Parcel constructor handle the six
 * strings in the same order; a new field must be added at the same position on both sides.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

import it.talnolia.mobile.n21.k.Constants;

/**
 * A presenter of an event (InfoEvent.presenters). bio is HTML; profilepic is relative to IMG_URL.
 */
public class Speaker implements Parcelable {

    private String fname;
    private String lname;
    private String amwaylevel;
    private String country;
    private String profilepic;
    private String bio;

    public Speaker() {
    }

    public String getAmwaylevel() {
        return amwaylevel;
    }

    public String getCountry() {
        return country;
    }

    public String getBio() {
        return bio;
    }

    /**
     * Never null: a missing part is skipped.
     */
    public String getFullName() {
        // Example: fname null and lname "Rossi" give " Rossi", which trims to "Rossi".
        return ((fname == null ? "" : fname) + " " + (lname == null ? "" : lname)).trim();
    }

    public String getUrlProfilepic() {
        // No null check: a missing profilepic yields IMG_URL followed by "null".
        return Constants.IMG_URL + profilepic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeString(fname);
        dest.writeString(lname);
        dest.writeString(amwaylevel);
        dest.writeString(country);
        dest.writeString(profilepic);
        dest.writeString(bio);
    }

    protected Speaker(Parcel in) {
        fname = in.readString();
        lname = in.readString();
        amwaylevel = in.readString();
        country = in.readString();
        profilepic = in.readString();
        // Reads must follow the write order exactly: a Parcel holds no field names, so moving one
        // read shifts every field after it.
        bio = in.readString();
    }

    public static final Creator<Speaker> CREATOR = new Creator<Speaker>() {
        @Override
        public Speaker createFromParcel(Parcel source) {
            return new Speaker(source);
        }

        @Override
        public Speaker[] newArray(int size) {
            return new Speaker[size];
        }
    };
}
