/*
 * Data holder for a shipping address, filled from server data or by the form's setters. It also
 * provides a copy constructor, a one-line formatter and the DiffUtil callback that a RecyclerView
 * list of addresses uses to update rows. preferred is stored as an int and read as a boolean.
 */
package it.talnolia.mobile.n21.dao;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

/**
 * Shipping address of a user. preferred is 1 for the user's default address, 0 otherwise.
 */
public class Address {

    private Integer id;
    private Integer uid;
    private String shipto;
    private String address;
    private String streetno;
    private String location;
    private String zipcode;
    private String city;
    private String province;
    /**
     * Only the value 1 reads as preferred through isPreferred; 0 or any other number reads as
     * false.
     */
    private int preferred;

    public Address() {
    }

    /**
     * Copies every field; all of them are Strings, Integers or an int, which are immutable, so
     * later setter calls on the copy leave the source untouched.
     */
    public Address(Address a) {
        this.id = a.id;
        this.uid = a.uid;
        this.shipto = a.shipto;
        this.address = a.address;
        this.streetno = a.streetno;
        this.location = a.location;
        this.zipcode = a.zipcode;
        this.city = a.city;
        this.province = a.province;
        this.preferred = a.preferred;
    }

    public Integer getId() {
        return id;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getShipto() {
        return shipto;
    }

    public void setShipto(String shipto) {
        this.shipto = shipto;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStreetno() {
        return streetno;
    }

    public void setStreetno(String streetno) {
        this.streetno = streetno;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public boolean isPreferred() {
        return preferred == 1;
    }

    public void setPreferred(int preferred) {
        this.preferred = preferred;
    }

    public boolean hasLocation() {
        // A location that is only blanks counts as missing and is dropped from the formatted line.
        return location != null && !location.trim().isEmpty();
    }

    /**
     * One line for the cart dialog: "shipto, address streetno, [location, ]zipcode city (province)".
     */
    public String getIndirizzoFormattato() {
        // Example: shipto "Anna", address "Via Roma", streetno "3", blank location, zipcode
        // "00100", city "Roma", province "RM" gives "Anna, Via Roma 3, 00100 Roma (RM)". Any other
        // null field is printed as "null" by string concatenation.
        return shipto + ", " + address + " " + streetno + ", " + (hasLocation() ? location + ", " : "")
                + zipcode + " " + city + " (" + province + ")";
    }

    /**
     * Rows match by id; contents compare every field shown in the row.
     */
    public static DiffUtil.ItemCallback<Address> ADDRESS_DIFF_UTIL = new DiffUtil.ItemCallback<Address>() {
        @Override
        public boolean areItemsTheSame(Address oldItem, Address newItem) {
            // Two addresses whose ids are both null count as the same item, because
            // Objects.equals(null, null) is true.
            return Objects.equals(oldItem.id, newItem.id);
        }

        @Override
        public boolean areContentsTheSame(Address oldItem, Address newItem) {
            // id and uid are left out of the contents check; preferred is included, so changing
            // the default address redraws the affected rows.
            return Objects.equals(oldItem.shipto, newItem.shipto)
                    && Objects.equals(oldItem.address, newItem.address)
                    && Objects.equals(oldItem.streetno, newItem.streetno)
                    && Objects.equals(oldItem.location, newItem.location)
                    && Objects.equals(oldItem.zipcode, newItem.zipcode)
                    && Objects.equals(oldItem.city, newItem.city)
                    && Objects.equals(oldItem.province, newItem.province)
                    && oldItem.preferred == newItem.preferred;
        }
    };
}
