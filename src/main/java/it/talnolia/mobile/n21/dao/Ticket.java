package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.List;

/**
 * A user's tickets for one event, with its PNRs. eventstart and showlinkfrom hold epoch seconds as
 * text; formatdate is already a display string. digital is 1 for a live-streaming event.
 */
public class Ticket implements Parcelable {

    private Integer id;
    private Integer eid;
    private Integer uid;
    private String eventname;
    private String eventstart;
    private String eventvenue;
    private String eventaddr;
    private String eventimg;
    private String formatdate;
    private String descr;
    private Integer digital;
    private String showlinkfrom;
    private List<Pnr> pnrs;

    public Ticket() {
    }

    public Integer getId() {
        return id;
    }

    public String getEventname() {
        return eventname;
    }

    public String getEventstart() {
        return eventstart;
    }

    public String getEventvenue() {
        return eventvenue;
    }

    public String getEventcover() {
        return Constants.IMG_URL + eventimg;
    }

    public String getFormatdate() {
        return formatdate;
    }

    public String getDescr() {
        return descr;
    }

    public List<Pnr> getPnrs() {
        return pnrs;
    }

    public boolean isDigitalEvent() {
        return digital != null && digital == 1;
    }

    /**
     * A digital event whose link is open: now (epoch seconds) >= showlinkfrom. A null or
     * non-numeric showlinkfrom gives false.
     */
    public boolean eventoDigitaleDisponibile() {
        try {
            return isDigitalEvent() && Long.parseLong(showlinkfrom) <= System.currentTimeMillis() / 1000;
        } catch (Exception ex) {
            return false;
        }
    }

    // Same label as InfoEvent.getLocationFromEvenue for digital events.
    public String getEventvenueOrDigitalLabel() {
        return isDigitalEvent() ? "Evento Live Streaming" : eventvenue;
    }

    /**
     * The address for an event in person; for a digital one, when access opens ("" once open).
     */
    public String getEventaddrOrInfoDigitalEvent() {
        if (!isDigitalEvent())
            return eventaddr;
        return eventoDigitaleDisponibile() ? "" : "Accesso disponibile dal " + Utils.dateFormatter("dd/MM/yyyy HH:mm", showlinkfrom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeValue(id);
        dest.writeValue(eid);
        dest.writeValue(uid);
        dest.writeString(eventname);
        dest.writeString(eventstart);
        dest.writeString(eventvenue);
        dest.writeString(eventaddr);
        dest.writeString(eventimg);
        dest.writeString(formatdate);
        dest.writeString(descr);
        dest.writeValue(digital);
        dest.writeString(showlinkfrom);
        dest.writeTypedList(pnrs);
    }

    protected Ticket(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        eid = (Integer) in.readValue(Integer.class.getClassLoader());
        uid = (Integer) in.readValue(Integer.class.getClassLoader());
        eventname = in.readString();
        eventstart = in.readString();
        eventvenue = in.readString();
        eventaddr = in.readString();
        eventimg = in.readString();
        formatdate = in.readString();
        descr = in.readString();
        digital = (Integer) in.readValue(Integer.class.getClassLoader());
        showlinkfrom = in.readString();
        pnrs = in.createTypedArrayList(Pnr.CREATOR);
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel source) {
            return new Ticket(source);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
}
