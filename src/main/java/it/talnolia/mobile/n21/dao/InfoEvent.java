/*
 * Holds one event's data as a mutable bean and carries it between Android components through
 * Parcel, writing and reading its fields in one fixed sequence. Besides plain accessors, it
 * derives display values: an image URL, a formatted venue address, and a location label that
 * depends on the digital flag. Two availability checks compare the showlinkfrom value, read as
 * epoch seconds, with the current time. A static DiffUtil callback lets list code match events by
 * id.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.DiffUtil;

import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class InfoEvent implements Parcelable {
    private String address;
    private String city;
    private String description;
    private String disclaimer;
    /**
     * Dates stay as the raw strings received; nothing in this class parses enddate or startdate.
     */
    private String enddate, eventrules, flyer;
    private Integer id;
    private String img;
    private Double lat, lng;
    private String location;
    private Integer maxcliente, maxincaricato, maxtickets;
    private String name, province,shortdesc, startdate;
    private Venue venue;
    private String zipcode;
    private String speakers;
    private Integer vid;
    /**
     * Parcelled with writeTypedList and createTypedArrayList, so the elements must be Speaker
     * parcelables rebuilt through Speaker.CREATOR.
     */
    private List<Speaker> presenters;

    public String getShowlinkfrom() {
        return showlinkfrom;
    }

    public void setShowlinkfrom(String showlinkfrom) {
        this.showlinkfrom = showlinkfrom;
    }

    public String getVideoprovider() {
        return videoprovider;
    }

    public void setVideoprovider(String videoprovider) {
        this.videoprovider = videoprovider;
    }

    public String getLsembed() {
        return lsembed;
    }

    public void setLsembed(String lsembed) {
        this.lsembed = lsembed;
    }

    /**
     * showlinkfrom holds epoch seconds as a string; the availability methods parse it with
     * Long.parseLong and treat a null or unparseable value as not available.
     */
    private String showlinkfrom, videoprovider, lsembed, altvideoprovider;

    public String getAltvideoprovider() {
        return altvideoprovider;
    }

    public void setAltvideoprovider(String altvideoprovider) {
        this.altvideoprovider = altvideoprovider;
    }

    /**
     * Only a value of exactly 1 counts as digital; null, 0 or any other number gives false, and
     * this flag decides the label in getLocationFromEvenue.
     */
    public boolean isDigitale(){
        return digital!=null && digital.intValue()==1;
    }

    public Integer getDigital() {
        return digital;
    }

    public void setDigital(Integer digital) {
        this.digital = digital;
    }

    /**
     * Boxed so a missing value stays null, which isDigitale treats as not digital.
     */
    private Integer digital;

    public InfoEvent() {
        super();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    /**
     * Never returns null: absent rule text comes back as an empty string, so callers can show it
     * without a null check.
     */
    public String getEventrules() {
        return eventrules==null?"":eventrules;
    }

    public void setEventrules(String eventrules) {
        this.eventrules = eventrules;
    }

    public String getFlyer() {
        return flyer;
    }

    public void setFlyer(String flyer) {
        this.flyer = flyer;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Integer getMaxcliente() {
        return maxcliente;
    }

    public void setMaxcliente(Integer maxcliente) {
        this.maxcliente = maxcliente;
    }

    public Integer getMaxincaricato() {
        return maxincaricato;
    }

    public void setMaxincaricato(Integer maxincaricato) {
        this.maxincaricato = maxincaricato;
    }

    public Integer getMaxtickets() {
        return maxtickets;
    }

    public void setMaxtickets(Integer maxtickets) {
        this.maxtickets = maxtickets;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getShortdesc() {
        return shortdesc;
    }

    public void setShortdesc(String shortdesc) {
        this.shortdesc = shortdesc;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public Integer getVid() {
        return vid;
    }

    public void setVid(Integer vid) {
        this.vid = vid;
    }


    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor; adding, removing or
     * reordering a field in one place without the other shifts every later value. Boxed numbers go
     * through writeValue so that null survives the round trip, and venue is nested with
     * writeParcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.description);
        dest.writeString(this.disclaimer);
        dest.writeString(this.enddate);
        dest.writeString(this.eventrules);
        dest.writeString(this.flyer);
        dest.writeValue(this.id);
        dest.writeString(this.img);
        dest.writeValue(this.lat);
        dest.writeValue(this.lng);
        dest.writeString(this.location);
        dest.writeValue(this.maxcliente);
        dest.writeValue(this.maxincaricato);
        dest.writeValue(this.maxtickets);
        dest.writeString(this.name);
        dest.writeString(this.province);
        dest.writeString(this.shortdesc);
        dest.writeString(this.startdate);
        dest.writeParcelable(this.venue, flags);
        dest.writeString(this.zipcode);
        dest.writeString(this.speakers);
        dest.writeValue(this.vid);
        dest.writeTypedList(this.presenters);
        dest.writeValue(this.digital);
        dest.writeString(this.showlinkfrom);
        dest.writeString(this.videoprovider);
        dest.writeString(this.lsembed);
        dest.writeString(this.altvideoprovider);
    }

    /**
     * Reads fields in exactly the sequence writeToParcel wrote them; each readValue cast must
     * match the boxed type written at the same position.
     */
    protected InfoEvent(Parcel in) {
        this.address = in.readString();
        this.city = in.readString();
        this.description = in.readString();
        this.disclaimer = in.readString();
        this.enddate = in.readString();
        this.eventrules = in.readString();
        this.flyer = in.readString();
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.img = in.readString();
        this.lat = (Double) in.readValue(Double.class.getClassLoader());
        this.lng = (Double) in.readValue(Double.class.getClassLoader());
        this.location = in.readString();
        this.maxcliente = (Integer) in.readValue(Integer.class.getClassLoader());
        this.maxincaricato = (Integer) in.readValue(Integer.class.getClassLoader());
        this.maxtickets = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.province = in.readString();
        this.shortdesc = in.readString();
        this.startdate = in.readString();
        this.venue = in.readParcelable(Venue.class.getClassLoader());
        this.zipcode = in.readString();
        this.speakers = in.readString();
        this.vid = (Integer) in.readValue(Integer.class.getClassLoader());
        this.presenters = in.createTypedArrayList(Speaker.CREATOR);
        this.digital = (Integer) in.readValue(Integer.class.getClassLoader());
        this.showlinkfrom = in.readString();
        this.videoprovider = in.readString();
        this.lsembed = in.readString();
        this.altvideoprovider = in.readString();
    }

    /**
     * Required by the Parcelable contract so Android can rebuild instances; it delegates to the
     * Parcel constructor.
     */
    public static final Creator<InfoEvent> CREATOR = new Creator<InfoEvent>() {
        @Override
        public InfoEvent createFromParcel(Parcel source) {
            return new InfoEvent(source);
        }

        @Override
        public InfoEvent[] newArray(int size) {
            return new InfoEvent[size];
        }
    };

    /**
     * Prefixes the configured image base URL to img, which is appended as-is.
     */
    public String getEventCover(){
        return Constants.IMG_URL + img;
    }

    /**
     * Builds a one-line address from venue. For example, address "Via Roma", street number 5, city
     * "Milano" and province "MI" give "Via Roma 5, Milano (MI)". A street number of 0 or less is
     * dropped, and a null city leaves ", (MI)". venue must be set before calling.
     */
    public String getIndirizzoEventoFormattato(){
        StringBuilder sb = new StringBuilder();
        sb.append(venue.getAddress());
        if(venue.getStreetnum()>0){
            sb.append(" " + venue.getStreetnum());
        }
        sb.append(", ");
        if(venue.getCity()!=null) {
            sb.append(venue.getCity());
        }
        sb.append(" (" + venue.getProvince() + ")");
        return sb.toString();
    }

    public List<Speaker> getPresenters() {
        return presenters;
    }

    public void setPresenters(List<Speaker> presenters) {
        this.presenters = presenters;
    }

    public String getSpeakers() {
        return speakers;
    }

    public void setSpeakers(String speakers) {
        this.speakers = speakers;
    }

    /**
     * Picks a label by priority: the fixed live-streaming text for digital events, then the venue
     * name when a venue exists, and only otherwise the plain location string.
     */
    public String getLocationFromEvenue() {
        if(isDigitale()){
            return "Evento Live Streaming";
        }else if(venue!=null) {
            return venue.getName();
        }

        return location;
    }


    /**
     * Returns the access-opening message only while showlinkfrom is still in the future. Once that
     * time is reached, or when showlinkfrom is null or not a number, the result is an empty
     * string.
     */
    public String getStringaDataEventoDigitale(){
        try{
            // getTimeInMillis is epoch-based whatever time zone the Calendar uses, so dividing by
            // 1000 gives the current epoch seconds to compare with showlinkfrom.
            if (showlinkfrom != null && Long.parseLong(showlinkfrom) > Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis() / 1000) {
                return "Accesso disponibile dal " + Utils.dateFormatter("dd/MM/yyyy HH:mm", showlinkfrom);
            }
        }catch(Exception ex){
        }

        return "";
    }

    /**
     * For a valid showlinkfrom this is the complement of getStringaDataEventoDigitale: it is true
     * from the opening second onward. It is false when showlinkfrom is null or unparseable.
     */
    public boolean isEventoAlreadyAvailable() {
        try{
            return showlinkfrom != null && Long.parseLong(showlinkfrom) <= Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis() / 1000;
        }catch(Exception ex){
        }

        return false;
    }

    /**
     * Two events count as the same list item when their ids are equal under Integer.equals, so the
     * old item's id must be non-null.
     */
    public static DiffUtil.ItemCallback<InfoEvent> DIFF_UTIL_INFO_EVENT = new DiffUtil.ItemCallback<InfoEvent>() {
        @Override
        public boolean areItemsTheSame(InfoEvent oldItem, InfoEvent newItem) {
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(InfoEvent oldItem, InfoEvent newItem) {
            return true;
        }
    };
}
