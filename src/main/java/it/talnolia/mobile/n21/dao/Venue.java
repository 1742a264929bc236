/*
 * Parcelable place of an event, with a name, street address parts and coordinates, filled from
 * server data with no setters. addressEventFormat builds the display line. The parcel methods
 * write and read the seven fields in the same order, with calls of matching types.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where an event or an open takes place. streetnum 0 means no street number.
 */
public class Venue implements Parcelable {

    private String name;
    private String address;
    private int streetnum;
    private String city;
    private String province;
    private double lat;
    private double lng;

    public Venue() {
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getStreetnum() {
        return streetnum;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * "address [streetnum], city (province)", as InfoEvent.getIndirizzoEventoFormattato.
     */
    public String addressEventFormat() {
        // Example: "Via Roma", 12, "Milano", "MI" gives "Via Roma 12, Milano (MI)"; streetnum 0
        // gives "Via Roma, Milano (MI)". A null city becomes "", but a null province prints as
        // "(null)".
        return address + (streetnum > 0 ? " " + streetnum : "") + ", " + (city != null ? city : "") + " (" + province + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeString(name);
        dest.writeString(address);
        // writeInt and writeDouble must pair with readInt and readDouble; a mismatched width
        // misreads every field after it.
        dest.writeInt(streetnum);
        dest.writeString(city);
        dest.writeString(province);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    protected Venue(Parcel in) {
        name = in.readString();
        address = in.readString();
        // streetnum, lat and lng are primitives, so an unset value travels as 0 or 0.0, never as
        // null.
        streetnum = in.readInt();
        city = in.readString();
        province = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
    }

    public static final Creator<Venue> CREATOR = new Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel source) {
            return new Venue(source);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };
}
