/*
 * Parcelable author name, read from server data with no setters and passed between components
 * through a Parcel; getFullName joins the two parts.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An author of a product (Prodotto.authors).
 */
public class Author implements Parcelable {

    private String fname;
    private String lname;

    public Author() {
    }

    /**
     * Never null: a missing part is skipped.
     */
    public String getFullName() {
        // Example: fname "Mario" and lname null give "Mario " and then "Mario" after the trim;
        // both null give "".
        return ((fname == null ? "" : fname) + " " + (lname == null ? "" : lname)).trim();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads them, fname then lname; swapping
        // either side swaps the names.
        dest.writeString(fname);
        dest.writeString(lname);
    }

    protected Author(Parcel in) {
        fname = in.readString();
        lname = in.readString();
    }

    public static final Creator<Author> CREATOR = new Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
