/*
 * Plain data holder for a ticket booking record, whose identity rests only on its id, with
 * Parcelable support for passing it between Android components. Role helpers compare guestrole
 * case-insensitively against fixed words, and showShare offers sharing only for the "ospite" role.
 * writeToParcel and the Parcel constructor must list fields in the same order, since a Parcel is
 * read back by position.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

import it.talnolia.mobile.n21.network.NetworkManager;

public class Pnr implements Parcelable {

  private static final long serialVersionUID = 1L;
  private Integer id;
  private Integer uid;
  private Integer tid;
  private String guestname;
  private Integer guest;
  private String tickettype;
  private String issuedate;
  private String pnr;
  private String formatdate;
  private Integer seen;
  private String firstaccess;
  private String guestrole;

  public Pnr() {
  }

  public Pnr(Integer id) {
    this.id = id;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Integer getUid() {
    return uid;
  }

  public void setUid(Integer uid) {
    this.uid = uid;
  }

  public Integer getTid() {
    return tid;
  }

  public void setTid(Integer tid) {
    this.tid = tid;
  }

  public String getGuestname() {
    return guestname;
  }

  public void setGuestname(String guestname) {
    this.guestname = guestname;
  }

  public Integer getGuest() {
    return guest;
  }

  public void setGuest(Integer guest) {
    this.guest = guest;
  }

  public String getTickettype() {
    return tickettype;
  }

  public void setTickettype(String tickettype) {
    this.tickettype = tickettype;
  }

  public String getIssuedate() {
    return issuedate;
  }

  public void setIssuedate(String issuedate) {
    this.issuedate = issuedate;
  }

  public String getPnr() {
    return pnr;
  }

  public void setPnr(String pnr) {
    this.pnr = pnr;
  }

  @Override
  public int hashCode() {
    int hash = 0;
    hash += (id != null ? id.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object object) {
    // Two instances without an id are considered equal
    if (!(object instanceof Pnr)) {
      return false;
    }
    Pnr other = (Pnr) object;
    // Trace: ids 5 and 5 give true, null and 5 give false, and null and null give true.
    if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "it.talnolia.nts.lib.entities.Pnr[ id=" + id + " ]";
  }

  public String getGuestString() {
    // Reads the numeric guest flag, not guestrole: null or 0 gives "Incaricato", and any other
    // value, such as 1, gives "Ospite".
    return (guest != null && guest != 0) ? "Ospite" : "Incaricato";
  }

  public String getFormatdate() {
    return formatdate;
  }

  public void setFormatdate(String formatdate) {
    this.formatdate = formatdate;
  }

  public boolean isOspite() {
    // Null-safe and case-insensitive, so "OSPITE" and "Ospite" also match.
    return guestrole != null && guestrole.equalsIgnoreCase("ospite");
  }

  public boolean isTitolare() {
    return guestrole != null && guestrole.equalsIgnoreCase("titolare");
  }

  public Integer getSeen() {
    return seen;
  }

  public void setSeen(Integer seen) {
    this.seen = seen;
  }

  public String getFirstaccess() {
    return firstaccess;
  }

  public void setFirstaccess(String firstaccess) {
    this.firstaccess = firstaccess;
  }

  public String getGuestrole() {
    return guestrole;
  }

  public void setGuestrole(String guestrole) {
    this.guestrole = guestrole;
  }

  public String getShareTicketUrl() {
    // Appends the pnr code to the shared base URL from NetworkManager; a null pnr is concatenated
    // as the text "null".
    return NetworkManager.BASE_URL + "generate/ticket/" + pnr;
  }

  public boolean showShare() {
    // Sharing depends only on the ospite role; titolare and collaboratore entries return false.
    return isOspite();
  }

  public boolean isCollaboratore() {
    return guestrole != null && guestrole.equalsIgnoreCase("collaboratore");
  }

  /**
   * Recreates a Pnr through the protected Parcel constructor.
   */
  public static final Parcelable.Creator<Pnr> CREATOR = new Parcelable.Creator<Pnr>() {
    @Override
    public Pnr createFromParcel(Parcel in) {
      return new Pnr(in);
    }

    @Override
    public Pnr[] newArray(int size) {
      return new Pnr[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Fields are written in declaration order, with writeValue for Integers so nulls survive; the
    // Parcel constructor must read them back in this same order.
    dest.writeValue(id);
    dest.writeValue(uid);
    dest.writeValue(tid);
    dest.writeString(guestname);
    dest.writeValue(guest);
    dest.writeString(tickettype);
    dest.writeString(issuedate);
    dest.writeString(pnr);
    dest.writeString(formatdate);
    dest.writeValue(seen);
    dest.writeString(firstaccess);
    dest.writeString(guestrole);
  }

  protected Pnr(Parcel in) {
    // Mirrors writeToParcel field by field, so a new field must be added at the same position in
    // both places.
    id = (Integer) in.readValue(Integer.class.getClassLoader());
    uid = (Integer) in.readValue(Integer.class.getClassLoader());
    tid = (Integer) in.readValue(Integer.class.getClassLoader());
    guestname = in.readString();
    guest = (Integer) in.readValue(Integer.class.getClassLoader());
    tickettype = in.readString();
    issuedate = in.readString();
    pnr = in.readString();
    formatdate = in.readString();
    seen = (Integer) in.readValue(Integer.class.getClassLoader());
    firstaccess = in.readString();
    guestrole = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
