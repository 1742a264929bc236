/*
 * Describes one event with its date, type, venue, flyer and minimum user level, and formats it for
 * display and navigation. Several formatters read venue directly, so venue must be set before
 * calling getCompleteAvenueFormatted, getIndirizzoPerNavigazione, getProvinciaECodice or
 * getIndirizzo. canShowDetails compares the required level with the user's level through a level
 * map on User.
 */
package it.talnolia.mobile.n21.dao;

import it.talnolia.mobile.n21.k.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Open {

    private Long id;
    private String city;
    private String opentype;
    private String opendate;
    private String name;
    private String minlevel;
    private String flyer;
    private String descr;
    private Venue venue;
    private String link;
    private String incontro;
    private String disclaimer;

    public String getOpentype() {
        return opentype;
    }

    public void setOpentype(String opentype) {
        this.opentype = opentype;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getOpendate() {
        return opendate;
    }

    public void setOpendate(String opendate) {
        this.opendate = opendate;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public String getCompleteAvenueFormatted() {
        return venue.getName() + ", " + venue.getCity();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Treats opendate as seconds since the epoch, multiplies it by 1000 to get milliseconds, and
     * formats it in the CET zone, so "60" becomes 60000 ms. A null or non-numeric opendate, or an
     * invalid pattern, falls into the catch and returns N.A.
     */
    public String getDataFormattata(String pattern) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setTimeZone(TimeZone.getTimeZone("CET"));
            return sdf.format(new Date(Long.valueOf(opendate) * 1000));
        } catch (Exception e) {
            return "N.A";
        }
    }

    /**
     * Joins name, address, street number and province, then turns every space into +. Sala A, Via
     * Roma, 5, MI gives Sala+A,Via+Roma+5,MI. A street number of 0 is left out, which gives
     * Via+Roma+,MI.
     */
    public String getIndirizzoPerNavigazione() {
        return (venue.getName() + "," + venue.getAddress() + "+" + (venue.getStreetnum() == 0 ? "" : venue.getStreetnum()) + "," + venue.getProvince()).replace(" ", "+");
    }

    /**
     * Uses the name field directly, so unlike getName it does not replace a null name with an
     * empty string.
     */
    public String getProvinciaECodice() {
        return venue.getProvince() + " (" + name + ")";
    }

    public String getIndirizzo() {
        return venue.getAddress() + " " + (venue.getStreetnum() == 0 ? "" : venue.getStreetnum()) + " - " + venue.getCity();
    }

    /**
     * True only when opentype is exactly live; opentype must be non-null.
     */
    public boolean isOffline() {
        return opentype.equals("live");
    }

    public String getFlyer() {
        return flyer;
    }

    public void setFlyer(String flyer) {
        this.flyer = flyer;
    }

    public String getIncontro() {
        return incontro;
    }

    public void setIncontro(String incontro) {
        this.incontro = incontro;
    }

    public String getMinlevel() {
        return minlevel;
    }

    public void setMinlevel(String minlevel) {
        this.minlevel = minlevel;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public boolean hasFlyer() {
        return (flyer != null) && !flyer.trim().isEmpty();
    }

    public boolean hasDescription() {
        return (descr != null) && !descr.trim().isEmpty();
    }

    public String getFlyerUrl() {
        return Constants.IMG_URL + flyer;
    }

    /**
     * A null or blank minlevel always allows the details, and a minlevel missing from the map
     * counts as 0. Otherwise details show only when the user's mapped level is at least the
     * required one, so a required 3 and a user 2 hide them. The user's level must be a key of the
     * map, since its value is unboxed for the comparison.
     */
    public boolean canShowDetails(User u) {
        boolean showit = true;

        if (minlevel != null && !minlevel.trim().isEmpty()) {
            Integer ml = (User.AMWAY_LEVEL_MAP.get(minlevel) == null ? 0 : User.AMWAY_LEVEL_MAP.get(minlevel));
            if (User.AMWAY_LEVEL_MAP.get(u.getAmwaylevel()) < ml) showit = false;
        }

        return showit;
    }

}
