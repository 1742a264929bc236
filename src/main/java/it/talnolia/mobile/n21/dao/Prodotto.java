/*
 * Holds one product's catalogue data as plain fields, with amounts as integer hundredths and dates
 * as strings, and lets Android carry it between components through Parcelable. Pricing logic sits
 * in getActualPrice, which picks the effective amount from the new-user price, a second promo and
 * a regular promo. getCostoEventoFormattatoConPrezzoBarrato and getNewUserPrice build on that
 * choice to produce display text. The type predicates classify the product by its type and btype
 * strings. writeToParcel and the Parcel constructor must move the fields in exactly the same
 * order, and CREATOR is the entry point Android uses to rebuild instances.
 */
package it.talnolia.mobile.n21.dao;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.util.Pair;

import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.utils.RESTDateUtil;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Prodotto implements Parcelable {
    private Integer id;
    private String eid;
    private String description;
    /**
     * List price in hundredths; every formatting method divides it by 100 before printing it with
     * a euro sign, so 1990 shows as 19.90 €.
     */
    private Integer price;
    private Integer promoprice;
    /**
     * Promo window bounds kept as strings; isPromoActive parses both as epoch seconds, and
     * getActualPrice hands them to RESTDateUtil.isBetween.
     */
    private String promofromdate;
    private String promotodate;
    private String disclaimer;
    private String disclaimerapp;
    private String sku;
    private String ean;
    private Integer pts;
    private String language;
    private String mediainfo;
    private String status;
    private String sellfromdate;
    private String selltodate;
    private String mediaurl;
    private Integer featured;
    private String payperiod;
    private String title;
    private Integer periods;
    private Integer promo;
    private Integer stock;
    private Integer vat;
    private String btype;
    private Integer files;
    /**
     * Flag read by hasNeedDisclaimer, where only the value 1 counts as set.
     */
    private Integer needdisclaimer;
    private String codiceiva;
    private String contoricavo;
    private Integer minstock;
    /**
     * Flag that enables newuserprice; getActualPrice and getNewUserPrice both require it to equal
     * 1.
     */
    private Integer newuser;
    private Integer newuserprice;
    private Integer wesprice;
    private Integer wesstock;
    private Integer qty;
    /**
     * Parcelled as typed lists, so Guest and Author must provide their own CREATOR; either list
     * may be null.
     */
    private List<Guest> guests;
    private List<Author> authors;
    private String img;
    private String type;
    private String paytype;
    private String name;
    private String author;
    private String abstract1;
    /**
     * End of the second promo window; getActualPrice uses promotodate as that window's start.
     */
    private String secpromotodate;
    /**
     * Second promo amount in hundredths, used only when it is below price and its window is
     * accepted.
     */
    private Integer secpromo;
    private Integer giftid;
    private String giftto;
    private String giftfrom;
    private String minawaylevel;
    private Integer prerequisite;
    private Integer downline;
    private String prerequisitedisclaimer;
    private Integer forcedigital;
    private Integer availableforgift;

    public Prodotto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public Integer getPromoprice() {
        return promoprice;
    }

    public void setPromoprice(Integer promoprice) {
        this.promoprice = promoprice;
    }

    public String getPromofromdate() {
        return promofromdate;
    }

    public void setPromofromdate(String promofromdate) {
        this.promofromdate = promofromdate;
    }

    public String getPromotodate() {
        return promotodate;
    }

    public void setPromotodate(String promotodate) {
        this.promotodate = promotodate;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    /**
     * Formats the lower of list price and promo price, without checking any date window. If either
     * field is null, unboxing throws inside the try and the method returns " - " instead.
     */
    public String getCostoEventoFormattato() {
        try {
            // Example: price 2500 and promoprice 1990 give 19.90 €; the decimal separator follows
            // the default locale, so it may print as 19,90 €.
            return String.format("%.2f €", Math.min(price / 100f, promoprice / 100f));
        } catch (Exception e) {
            return " - ";
        }
    }

    /**
     * Builds display text for the price a given user pays. It expects a non-null user, because
     * isNew is called both here and in getActualPrice.
     */
    public SpannableString getCostoEventoFormattatoConPrezzoBarrato(User user) {

        Pair<Integer, Boolean> actualPrice = getActualPrice(user);
        // The base shown first is the new-user price when it applies, otherwise the list price. It
        // never includes a promo, so a discount can be shown after it.
        float useprice = (user.isNew() ? getNewUserPrice(user) : price) / 100f;
        String actualPriceFormatted = String.format("%.2f €", useprice);

        // Only a promo choice in getActualPrice sets the flag; a new-user price alone gives the
        // plain single-price text. Example: price 2000 and an active promoprice of 1500 give
        // "20.00 € 15.00 €", which is passed to Utils.barraStringa with "20.00 €" and light gray.
        if (actualPrice.second) {
            return Utils.barraStringa(String.format("%.2f € %.2f €", useprice, actualPrice.first / 100f), actualPriceFormatted, Color.LTGRAY);
        } else {
            return new SpannableString(actualPriceFormatted);
        }
    }


    /**
     * Returns the effective amount in hundredths paired with whether a promo produced it. The
     * checks run in priority order: new-user price first, then the second promo, then the regular
     * promo, and the first match wins. A promo only counts when it is strictly below price, so an
     * equal or higher promo leaves the list price and a false flag.
     */
    public Pair<Integer, Boolean> getActualPrice(User user) {
        Boolean isPromo = false;
        Integer _actualPrice = this.price;
        // A new user on a product flagged newuser=1 with a newuserprice gets that price. The promo
        // branches are then skipped, so the flag stays false even if a lower promo is running.
        if (user.isNew() && this.newuser != null && this.newuser.equals(1) && this.newuserprice != null) {
            _actualPrice = this.newuserprice;
        } else if (this.secpromo != null && this.secpromo.intValue() < this.price && RESTDateUtil.getInstance()
                .isBetween(this.promotodate, this.secpromotodate)) {
            // Second promo: its window runs from promotodate to secpromotodate, so it takes effect
            // once the regular promo's end date is reached.
            isPromo = true;
            _actualPrice = this.secpromo;
        } else if (this.promoprice != null && this.promoprice.intValue() < this.price && RESTDateUtil.getInstance()
                .isBetween(this.promofromdate, this.promotodate)) {
            // Regular promo, e.g. price 2000 and promoprice 1500 inside its window gives the pair
            // (1500, true).
            isPromo = true;
            _actualPrice = this.promoprice;
        }
        // When nothing matched, the pair is the list price with false; price itself may be null
        // here if it was never set.
        return Pair.create(_actualPrice, isPromo);
    }

    public String getDisclaimerapp() {
        return disclaimerapp;
    }

    public void setDisclaimerapp(String disclaimerapp) {
        this.disclaimerapp = disclaimerapp;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public Integer getPts() {
        return pts;
    }

    public void setPts(Integer pts) {
        this.pts = pts;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMediainfo() {
        return mediainfo;
    }

    public void setMediainfo(String mediainfo) {
        this.mediainfo = mediainfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSellfromdate() {
        return sellfromdate;
    }

    public void setSellfromdate(String sellfromdate) {
        this.sellfromdate = sellfromdate;
    }

    public String getSelltodate() {
        return selltodate;
    }

    public void setSelltodate(String selltodate) {
        this.selltodate = selltodate;
    }

    public String getMediaurl() {
        return mediaurl;
    }

    public void setMediaurl(String mediaurl) {
        this.mediaurl = mediaurl;
    }

    public Integer getFeatured() {
        return featured;
    }

    public void setFeatured(Integer featured) {
        this.featured = featured;
    }

    public String getPayperiod() {
        return payperiod;
    }

    public void setPayperiod(String payperiod) {
        this.payperiod = payperiod;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getPeriods() {
        return periods;
    }

    public void setPeriods(Integer periods) {
        this.periods = periods;
    }

    public Integer getPromo() {
        return promo;
    }

    public void setPromo(Integer promo) {
        this.promo = promo;
    }

    public Integer getStock() {
        return stock;
    }

    public void setStock(Integer stock) {
        this.stock = stock;
    }

    public Integer getVat() {
        return vat;
    }

    public void setVat(Integer vat) {
        this.vat = vat;
    }

    public String getBtype() {
        return btype;
    }

    public void setBtype(String btype) {
        this.btype = btype;
    }

    public Integer getFiles() {
        return files;
    }

    public void setFiles(Integer files) {
        this.files = files;
    }

    public Integer getNeeddisclaimer() {
        return needdisclaimer;
    }

    public void setNeeddisclaimer(Integer needdisclaimer) {
        this.needdisclaimer = needdisclaimer;
    }

    public String getCodiceiva() {
        return codiceiva;
    }

    public void setCodiceiva(String codiceiva) {
        this.codiceiva = codiceiva;
    }

    public String getContoricavo() {
        return contoricavo;
    }

    public void setContoricavo(String contoricavo) {
        this.contoricavo = contoricavo;
    }

    public Integer getMinstock() {
        return minstock;
    }

    public void setMinstock(Integer minstock) {
        this.minstock = minstock;
    }

    public Integer getNewuser() {
        return newuser;
    }

    public void setNewuser(Integer newuser) {
        this.newuser = newuser;
    }

    public Integer getNewuserprice() {
        return newuserprice;
    }

    public void setNewuserprice(Integer newuserprice) {
        this.newuserprice = newuserprice;
    }

    public Integer getWesprice() {
        return wesprice;
    }

    public void setWesprice(Integer wesprice) {
        this.wesprice = wesprice;
    }

    public Integer getWesstock() {
        return wesstock;
    }

    public void setWesstock(Integer wesstock) {
        this.wesstock = wesstock;
    }

    public Integer getQty() {
        return qty;
    }

    public void setQty(Integer qty) {
        this.qty = qty;
    }

    public List<Guest> getGuests() {
        return guests;
    }

    public void setGuests(List<Guest> guests) {
        this.guests = guests;
    }

    public String getImg() {
        return img;
    }

    /**
     * Appends img to the fixed image base in Constants; a null img yields the base followed by the
     * text "null", as Java string concatenation does.
     */
    public String getImgUrl() {
        return Constants.IMG_URL + img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAbstract1() {
        return abstract1;
    }

    public void setAbstract1(String abstract1) {
        this.abstract1 = abstract1;
    }

    public boolean isPromoActive() {
        // Current time in epoch seconds. The epoch value of a Calendar does not depend on its time
        // zone, so the CET zone does not change this number.
        long nowTime = Calendar.getInstance(TimeZone.getTimeZone("CET")).getTimeInMillis() / 1000;

        // Both bounds are exclusive, and the date strings must hold whole epoch seconds; a null or
        // non-numeric string makes Long.valueOf throw NumberFormatException. Example: from 1000,
        // to 2000 and now 1500 gives true, while now 2000 gives false.
        return (nowTime < Long.valueOf(promotodate)) && (nowTime > Long.valueOf(promofromdate));
    }

    /**
     * Uses the same test as the first branch of getActualPrice; keep the two conditions identical,
     * or the displayed base and the effective price will disagree.
     */
    public Integer getNewUserPrice(User user) {
        // New-user price when the user is new and the product offers one, otherwise the list price
        if (user.isNew() && this.newuser != null && this.newuser.equals(1) && this.newuserprice != null) {
            return this.newuserprice;
        }
        return this.price;
    }

    public List<Author> getAuthors() {
        return authors;
    }

    public void setAuthors(List<Author> authors) {
        this.authors = authors;
    }

    public boolean hasAuthors() {
        return this.authors != null && !this.authors.isEmpty();
    }

    /**
     * Joins the authors' full names with ", ", e.g. two authors give "Anna Rossi, Luca Bianchi"
     * and an empty list gives "". It iterates authors directly, so the list must be non-null;
     * hasAuthors tests both null and empty.
     */
    public String getAutoriFormattati() {
        String lista = "";
        for (Author author : this.authors) {
            if (!lista.isEmpty()) {
                lista += ", " + author.getFullName();
            } else {
                lista = author.getFullName();
            }
        }
        return lista;
    }

    /**
     * The null check runs before the comparison, so an unset flag reads as false instead of
     * failing on unboxing.
     */
    public boolean hasNeedDisclaimer() {
        return needdisclaimer != null && needdisclaimer == 1;
    }

    /**
     * Matches the type "ticket" case-insensitively; it dereferences type directly, so it needs
     * type to be set.
     */
    public boolean isTicket() {
        return type.equalsIgnoreCase("ticket");
    }


    /**
     * True only for type "dpack" combined with btype "cep", both compared case-insensitively and
     * both null-checked.
     */
    public boolean isCep() {
        return this.type != null && type.equalsIgnoreCase("dpack") && this.btype != null && btype.equalsIgnoreCase("cep");
    }

    /**
     * Physical goods are the types book, mpack, cd, dvd and item, ignoring case; a null type gives
     * false.
     */
    public boolean isProdottoFisico() {
        return this.type != null && (type.equalsIgnoreCase("book") || type.equalsIgnoreCase("mpack") || type.equalsIgnoreCase("cd") || type.equalsIgnoreCase("dvd") || type.equalsIgnoreCase("item"));

    }

    public boolean isCredit() {
        return this.type != null && type.equalsIgnoreCase("credit");
    }

    /**
     * Everything that is neither cep nor ticket counts, including credits and physical products.
     * Through isTicket it also needs a non-null type.
     */
    public boolean isBSM() {
        return !isCep() && !isTicket();
    }

    public boolean hasDescription() {
        return this.description != null && !this.description.isEmpty();
    }

    public String getSecpromotodate() {
        return secpromotodate;
    }

    public void setSecpromotodate(String secpromotodate) {
        this.secpromotodate = secpromotodate;
    }

    public Integer getSecpromo() {
        return secpromo;
    }

    public void setSecpromo(Integer secpromo) {
        this.secpromo = secpromo;
    }

    public Integer getGiftid() {
        return giftid;
    }

    public void setGiftid(Integer giftid) {
        this.giftid = giftid;
    }

    public String getGiftto() {
        return giftto;
    }

    public void setGiftto(String giftto) {
        this.giftto = giftto;
    }

    public String getGiftfrom() {
        return giftfrom;
    }

    public void setGiftfrom(String giftfrom) {
        this.giftfrom = giftfrom;
    }

    public String getMinawaylevel() {
        return minawaylevel;
    }

    public void setMinawaylevel(String minawaylevel) {
        this.minawaylevel = minawaylevel;
    }

    public Integer getPrerequisite() {
        return prerequisite;
    }

    public void setPrerequisite(Integer prerequisite) {
        this.prerequisite = prerequisite;
    }

    public Integer getDownline() {
        return downline;
    }

    public void setDownline(Integer downline) {
        this.downline = downline;
    }

    public String getPrerequisitedisclaimer() {
        return prerequisitedisclaimer;
    }

    public void setPrerequisitedisclaimer(String prerequisitedisclaimer) {
        this.prerequisitedisclaimer = prerequisitedisclaimer;
    }

    public Integer getAvailableforgift() {
        return availableforgift;
    }

    public void setAvailableforgift(Integer availableforgift) {
        this.availableforgift = availableforgift;
    }

    public Integer getForcedigital() {
        return forcedigital;
    }

    public void setForcedigital(Integer forcedigital) {
        this.forcedigital = forcedigital;
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format: the Parcel constructor reads values back by position.
     * Any field added, removed or moved must change both methods identically, or every later field
     * is read into the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Integer fields go through writeValue, which tags the value's type and can carry null;
        // String fields use writeString, which also accepts null.
        dest.writeValue(this.id);
        dest.writeString(this.eid);
        dest.writeString(this.description);
        dest.writeValue(this.price);
        dest.writeValue(this.promoprice);
        dest.writeString(this.promofromdate);
        dest.writeString(this.promotodate);
        dest.writeString(this.disclaimer);
        dest.writeString(this.disclaimerapp);
        dest.writeString(this.sku);
        dest.writeString(this.ean);
        dest.writeValue(this.pts);
        dest.writeString(this.language);
        dest.writeString(this.mediainfo);
        dest.writeString(this.status);
        dest.writeString(this.sellfromdate);
        dest.writeString(this.selltodate);
        dest.writeString(this.mediaurl);
        dest.writeValue(this.featured);
        dest.writeString(this.payperiod);
        dest.writeString(this.title);
        dest.writeValue(this.periods);
        dest.writeValue(this.promo);
        dest.writeValue(this.stock);
        dest.writeValue(this.vat);
        dest.writeString(this.btype);
        dest.writeValue(this.files);
        dest.writeValue(this.needdisclaimer);
        dest.writeString(this.codiceiva);
        dest.writeString(this.contoricavo);
        dest.writeValue(this.minstock);
        dest.writeValue(this.newuser);
        dest.writeValue(this.newuserprice);
        dest.writeValue(this.wesprice);
        dest.writeValue(this.wesstock);
        dest.writeValue(this.qty);
        // writeTypedList records null and empty lists differently, and createTypedArrayList turns
        // them back into null and an empty list respectively.
        dest.writeTypedList(this.guests);
        dest.writeTypedList(this.authors);
        dest.writeString(this.img);
        dest.writeString(this.type);
        dest.writeString(this.paytype);
        dest.writeString(this.name);
        dest.writeString(this.author);
        dest.writeString(this.abstract1);
        dest.writeString(this.secpromotodate);
        dest.writeValue(this.secpromo);
        dest.writeValue(this.giftid);
        dest.writeString(this.giftto);
        dest.writeString(this.giftfrom);
        dest.writeString(this.minawaylevel);
        dest.writeValue(this.prerequisite);
        dest.writeValue(this.downline);
        dest.writeString(this.prerequisitedisclaimer);
        dest.writeValue(this.forcedigital);
        dest.writeValue(this.availableforgift);
    }

    /**
     * Rebuilds an instance from a parcel written by writeToParcel, reading fields in the same
     * sequence. It is reached through CREATOR.
     */
    protected Prodotto(Parcel in) {
        // readValue returns Object, so each Integer is cast back; a null written with writeValue
        // comes back as null.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.eid = in.readString();
        this.description = in.readString();
        this.price = (Integer) in.readValue(Integer.class.getClassLoader());
        this.promoprice = (Integer) in.readValue(Integer.class.getClassLoader());
        this.promofromdate = in.readString();
        this.promotodate = in.readString();
        this.disclaimer = in.readString();
        this.disclaimerapp = in.readString();
        this.sku = in.readString();
        this.ean = in.readString();
        this.pts = (Integer) in.readValue(Integer.class.getClassLoader());
        this.language = in.readString();
        this.mediainfo = in.readString();
        this.status = in.readString();
        this.sellfromdate = in.readString();
        this.selltodate = in.readString();
        this.mediaurl = in.readString();
        this.featured = (Integer) in.readValue(Integer.class.getClassLoader());
        this.payperiod = in.readString();
        this.title = in.readString();
        this.periods = (Integer) in.readValue(Integer.class.getClassLoader());
        this.promo = (Integer) in.readValue(Integer.class.getClassLoader());
        this.stock = (Integer) in.readValue(Integer.class.getClassLoader());
        this.vat = (Integer) in.readValue(Integer.class.getClassLoader());
        this.btype = in.readString();
        this.files = (Integer) in.readValue(Integer.class.getClassLoader());
        this.needdisclaimer = (Integer) in.readValue(Integer.class.getClassLoader());
        this.codiceiva = in.readString();
        this.contoricavo = in.readString();
        this.minstock = (Integer) in.readValue(Integer.class.getClassLoader());
        this.newuser = (Integer) in.readValue(Integer.class.getClassLoader());
        this.newuserprice = (Integer) in.readValue(Integer.class.getClassLoader());
        this.wesprice = (Integer) in.readValue(Integer.class.getClassLoader());
        this.wesstock = (Integer) in.readValue(Integer.class.getClassLoader());
        this.qty = (Integer) in.readValue(Integer.class.getClassLoader());
        // Rebuilds the lists with the element CREATORs, matching the writeTypedList calls at the
        // same positions.
        this.guests = in.createTypedArrayList(Guest.CREATOR);
        this.authors = in.createTypedArrayList(Author.CREATOR);
        this.img = in.readString();
        this.type = in.readString();
        this.paytype = in.readString();
        this.name = in.readString();
        this.author = in.readString();
        this.abstract1 = in.readString();
        this.secpromotodate = in.readString();
        this.secpromo = (Integer) in.readValue(Integer.class.getClassLoader());
        this.giftid = (Integer) in.readValue(Integer.class.getClassLoader());
        this.giftto = in.readString();
        this.giftfrom = in.readString();
        this.minawaylevel = in.readString();
        this.prerequisite = (Integer) in.readValue(Integer.class.getClassLoader());
        this.downline = (Integer) in.readValue(Integer.class.getClassLoader());
        this.prerequisitedisclaimer = in.readString();
        this.forcedigital = (Integer) in.readValue(Integer.class.getClassLoader());
        this.availableforgift = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel Prodotto objects and to
     * allocate arrays of them.
     */
    public static final Parcelable.Creator<Prodotto> CREATOR = new Parcelable.Creator<Prodotto>() {
        @Override
        public Prodotto createFromParcel(Parcel source) {
            return new Prodotto(source);
        }

        @Override
        public Prodotto[] newArray(int size) {
            return new Prodotto[size];
        }
    };
}
