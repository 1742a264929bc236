/*
 * Holds one user's profile, contact, fiscal, accounting, credit and terms-acceptance data as
 * nullable fields, set and read through plain getters and setters. Some getters replace null with
 * a default (0, an empty string or "-"), and boolean helpers such as isLogged, isNew,
 * deleteOffline and needToAcceptTerms turn raw strings and Integer flags into yes/no answers.
 * Identity for equals and hashCode rests only on id. getInfoCreditiFormattato is the one member
 * that needs the running application, because it loads fonts from its context to build styled
 * credit text. A static block fills a shared map from level name to rank when the class loads.
 */
package it.talnolia.mobile.n21.dao;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.utils.CustomTypefaceSpan;
import it.talnolia.mobile.n21.utils.UtenteLoggato;
import it.talnolia.mobile.n21.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class User implements Serializable, UtenteLoggato{

    /**
     * Kept fixed at 1L; changing it makes previously serialized User objects fail to deserialize
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Role names compared with ntsrole. isCliente ignores case, so a stored "Cliente" still
     * matches CLIENTE.
     */
    public static final String CLIENTE = "cliente";
    public static final String MAGAZZINIERE = "magazziniere";
    public static final String AMMINISTRATORE = "amministratore";
    public static final String INCARICATO = "incaricato";

    /**
     * Possible values for status; setStatus accepts any string and nothing in this class checks it
     * against these.
     */
    public static final String STATUS_OK = "ok";
    public static final String STATUS_BANNED = "banned";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_INACTIVE = "inactive";
    public static final String STATUS_DELETED = "deleted";

    private Integer comid;
    private Integer raggord;
    private Integer raggbol;
    private Integer raggrb;
    private String documentoemesso;
    private String ultimafattura;
    private String codpag;
    private Integer scorporoiva;
    private Integer aliquota;
    private Integer valuta;
    private String contocontropartita;
    private String tipocontropartita;
    /**
     * Credit counts shown by getInfoCreditiFormattato, which prints "0" for either one when null.
     * Only getCreditiresidui also defaults to 0; getCreditiscadenza returns null as stored.
     */
    private Integer creditiresidui, creditiscadenza;
    /**
     * Raw date string passed to Utils.dateFormatter with the pattern dd/MM/yy HH:mm:ss. Left null,
     * it produces an empty date in the credit text.
     */
    private String datacreditiscadenza;
    private String conto, contocoll;
    private Integer visible, sharecredit;
    /**
     * Integer flags read by deleteOffline and needToAcceptTerms, where only specific values count.
     */
    private Integer deleteoffline, tcaccepted;
    private Long tcacceptedate;

    public Integer getVisible() {
        return visible;
    }

    public void setVisible(Integer visible) {
        this.visible = visible;
    }



    /**
     * Public static HashMap shared by all users and filled once by the static block at class load.
     * Keys are lowercase level names and values are ranks from 0 ("nq") to 1000. Since the map is
     * public and mutable, any code can still add or replace entries.
     */
    public static final HashMap<String, Integer> AMWAY_LEVEL_MAP = new HashMap<>();

    private Integer id;

    private String ntsrole;
    private String code;
    private String fname;
    private String lname;
    private String address;
    private String streetno;
    private String gender;
    private String luogonascita;
    private String provnascita;
    private String nazionenascita;
    private String zipcode;
    private String city;
    private String province;
    private String country;
    private String email;
    private String mobile;
    private Integer level;
    private String status;
    private String password;
    private String apitoken;
    private Integer parent;
    private String profilepic;
    private String insdate;
    private String moddate;
    private String lastdate;
    private Integer debt;
    private String cf;
    private String vat;
    private String location;
    private String iban;
    private String codiceiva;
    private Integer personafisica;
    private String denominazione;
    private String bdate;
    private String tipoanag;
    private Integer provid;
    private String isocode;
    private String amwayref;
    private String amwaylevel;
    private String stripeid;
    private Integer payok;
    private String partnerfname;
    private String partnerlname;
    /**
     * prnt holds a whole User while parent holds only an Integer. Each has its own setter, so
     * nothing here keeps the two consistent.
     */
    private User prnt;
    private String parentSurname;
    /**
     * Stored and returned by reference, so a caller that edits the returned list changes this
     * user's children.
     */
    private List<User> children;
    private Integer newuser;
    private String pushid;

    public User() {
    }

    public User(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNtsrole() {
        return ntsrole;
    }

    public void setNtsrole(String ntsrole) {
        this.ntsrole = ntsrole;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getCf() {
        return cf;
    }

    public void setCf(String cf) {
        this.cf = cf;
    }

    public String getVat() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getLevel() {
        // A null level reads as 0, so callers comparing levels never unbox null; a stored 5
        // returns 5.
        return level == null ? 0 : level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getParent() {
        return parent;
    }

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    public String getInsdate() {
        return insdate;
    }

    public void setInsdate(String insdate) {
        this.insdate = insdate;
    }

    public String getModdate() {
        return moddate;
    }

    public void setModdate(String moddate) {
        this.moddate = moddate;
    }

    public String getLastdate() {
        return lastdate;
    }

    public void setLastdate(String lastdate) {
        this.lastdate = lastdate;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Only id feeds the hash and a null id contributes 0. This keeps equal users, which equals
        // decides by id alone, on equal hashes.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Two users whose ids are both unset compare as equal
        if (!(object instanceof User)) {
            return false;
        }
        User other = (User) object;
        // Fails when this id is null but the other's is set, or when this id is set and differs
        // from the other's. A set id compared with a null one goes to equals(null) and is false.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Reports only the id, e.g. id 7 prints "...User[ id=7 ]" and an unset id prints
        // "id=null".
        return "it.talnolia.nts.lib.entities.User[ id=" + id + " ]";
    }

    public String getApitoken() {
        return apitoken;
    }

    public void setApitoken(String apitoken) {
        this.apitoken = apitoken;
    }

    public Integer getComid() {
        return comid;
    }

    public void setComid(Integer comid) {
        this.comid = comid;
    }

    public Integer getProvid() {
        return provid;
    }

    public void setProvid(Integer provid) {
        this.provid = provid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAmwayref() {
        return amwayref;
    }

    public void setAmwayref(String amwayref) {
        this.amwayref = amwayref;
    }

    public String getAmwaylevel() {
        return amwaylevel;
    }

    public void setAmwaylevel(String amwaylevel) {
        this.amwaylevel = amwaylevel;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getStripeid() {
        return stripeid;
    }

    public void setStripeid(String stripeid) {
        this.stripeid = stripeid;
    }

    public Integer getPayok() {
        return payok == null ? 0 : payok;
    }

    public void setPayok(Integer payok) {
        this.payok = payok;
    }

    public Integer getDebt() {
        return debt == null ? 0: debt;
    }

    public void setDebt(Integer debt) {
        this.debt = debt;
    }

    public String getFullname() {
        // A missing part is dropped together with its space: fname "A" and lname "B" give "A B",
        // and fname "A" with lname null gives "A " with a trailing space.
        return (fname != null ? fname + " " : "") + (lname != null ? lname : "");
    }

    public String getCollabortoreFullname() {
        // Reads the raw partner fields, not the getters that substitute "-", so with both names
        // null this returns an empty string.
        return (partnerfname != null ? partnerfname + " " : "") + (partnerlname != null ? partnerlname : "");
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isLogged() {
        // A purely local check: both password and email must be non-null and non-empty. For
        // example, an email set with an empty password returns false.
        if(password != null && !password.isEmpty() && email != null && !email.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public String getProfilepic() {
        return profilepic;
    }

    public void setProfilepic(String profilepic) {
        this.profilepic = profilepic;
    }

    @Override
    public String getProfilepicUrl() {
        // Appends profilepic to IMG_URL with no separator added, so profilepic must already be
        // relative to IMG_URL. Null without a picture.
        return profilepic == null ? null : Constants.IMG_URL + profilepic;
    }

    @Override
    public boolean isCliente() {
        // ntsrole must be set before this is called; a null role throws NullPointerException.
        return ntsrole.equalsIgnoreCase(CLIENTE);
    }

    public String getStreetno() {
        // Returns an empty string instead of null, so callers can concatenate the street number
        // straight into an address.
        return streetno==null?"":streetno;
    }

    public void setStreetno(String streetno) {
        this.streetno = streetno;
    }

    public String getPushid() {
        return pushid;
    }

    public void setPushid(String pushid) {
        this.pushid = pushid;
    }

    public String getPartnerfname() {
        // Substitutes "-" for a missing name, which suits display. An empty string is returned
        // unchanged.
        return partnerfname == null ? "-" : partnerfname;
    }

    public void setPartnerfname(String partnerfname) {
        this.partnerfname = partnerfname;
    }

    public String getPartnerlname() {
        return partnerlname == null ? "-" : partnerlname;
    }

    public void setPartnerlname(String partnerlname) {
        this.partnerlname = partnerlname;
    }

    public boolean hasCollaboratore(){
        // && binds tighter than ||, so this is true when either partner name is non-null and
        // non-empty. For example, fname "" and lname "X" give true, while "" with null gives
        // false.
        return partnerfname != null && !partnerfname.isEmpty() || partnerlname != null && !partnerlname.isEmpty();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public Integer getPersonafisica() {
        return personafisica;
    }

    public void setPersonafisica(Integer personafisica) {
        this.personafisica = personafisica;
    }

    public String getDenominazione() {
        return denominazione;
    }

    public void setDenominazione(String denominazione) {
        this.denominazione = denominazione;
    }

    public String getBdate() {
        return bdate;
    }

    public void setBdate(String bdate) {
        this.bdate = bdate;
    }

    public String getTipoanag() {
        return tipoanag;
    }

    public void setTipoanag(String tipoanag) {
        this.tipoanag = tipoanag;
    }

    @Override
    public Integer getValuta() {
        return valuta;
    }

    public void setValuta(Integer valuta) {
        this.valuta = valuta;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIsocode() {
        return isocode;
    }

    public void setIsocode(String isocode) {
        this.isocode = isocode;
    }

    public String getCodiceiva() {
        return codiceiva;
    }

    public void setCodiceiva(String codiceiva) {
        this.codiceiva = codiceiva;
    }

    public String getLuogonascita() {
        return luogonascita;
    }

    public void setLuogonascita(String luogonascita) {
        this.luogonascita = luogonascita;
    }

    public String getProvnascita() {
        return provnascita;
    }

    public void setProvnascita(String provnascita) {
        this.provnascita = provnascita;
    }

    public String getUltimafattura() {
        return ultimafattura;
    }

    public void setUltimafattura(String ultimafattura) {
        this.ultimafattura = ultimafattura;
    }

    public String getCodpag() {
        return codpag;
    }

    public void setCodpag(String codpag) {
        this.codpag = codpag;
    }

    public Integer getRaggord() {
        return raggord;
    }

    public void setRaggord(Integer raggord) {
        this.raggord = raggord;
    }

    public Integer getRaggbol() {
        return raggbol;
    }

    public void setRaggbol(Integer raggbol) {
        this.raggbol = raggbol;
    }

    public Integer getRaggrb() {
        return raggrb;
    }

    public void setRaggrb(Integer raggrb) {
        this.raggrb = raggrb;
    }

    public Integer getScorporoiva() {
        return scorporoiva;
    }

    public void setScorporoiva(Integer scorporoiva) {
        this.scorporoiva = scorporoiva;
    }

    @Override
    public String getContocoll() {
        return contocoll;
    }

    public void setContocoll(String contocoll) {
        this.contocoll = contocoll;
    }

    public String getContocontropartita() {
        return contocontropartita;
    }

    public void setContocontropartita(String contocontropartita) {
        this.contocontropartita = contocontropartita;
    }

    public String getTipocontropartita() {
        return tipocontropartita;
    }

    public void setTipocontropartita(String tipocontropartita) {
        this.tipocontropartita = tipocontropartita;
    }

    public String getDocumentoemesso() {
        return documentoemesso;
    }

    public void setDocumentoemesso(String documentoemesso) {
        this.documentoemesso = documentoemesso;
    }

    public String getNazionenascita() {
        return nazionenascita;
    }

    public void setNazionenascita(String nazionenascita) {
        this.nazionenascita = nazionenascita;
    }

    public Integer getAliquota() {
        return aliquota;
    }

    public void setAliquota(Integer aliquota) {
        this.aliquota = aliquota;
    }

    public Integer getNewuser() {
        return newuser;
    }

    public void setNewuser(Integer newuser) {
        this.newuser = newuser;
    }

    public User getPrnt() {
        return prnt;
    }

    public void setPrnt(User prnt) {
        this.prnt = prnt;
    }

    public String getParentSurname() {
        return parentSurname;
    }

    public void setParentSurname(String parentSurname) {
        this.parentSurname = parentSurname;
    }

    public List<User> getChildren() {
        return children;
    }

    public void setChildren(List<User> children) {
        this.children = children;
    }

    public String getConto() {
        return conto;
    }

    public void setConto(String conto) {
        this.conto = conto;
    }

    public boolean isNew(){
        // Only exactly 1 marks a new user; null, 0 and 2 all give false.
        return newuser != null && newuser.equals(1);
    }

    public Integer getSharecredit() {
        return sharecredit;
    }

    public void setSharecredit(Integer sharecredit) {
        this.sharecredit = sharecredit;
    }

    public CharSequence getInfoCreditiFormattato(){
        String cFormatted, zFormatted, scadenzaFormatted;
        // Null counts become "0" so the styled text always shows a number.
        cFormatted = (creditiresidui!=null?""+creditiresidui:"0");
        zFormatted = (creditiscadenza!=null?""+creditiscadenza:"0");
        // Without an expiry date the date part is an empty string, and the span set on it later
        // covers zero characters.
        scadenzaFormatted = datacreditiscadenza!=null?
                Utils.dateFormatter("dd/MM/yy HH:mm:ss", datacreditiscadenza):"";

        // Loads both fonts on every call through ApplicationController.getInstance(), so the
        // application instance must exist before this runs.
        Typeface fontBold = ResourcesCompat.getFont(ApplicationController.getInstance().getBaseContext(), R.font.gotham_bold);
        Typeface fontLight = ResourcesCompat.getFont(ApplicationController.getInstance().getBaseContext(), R.font.gotham_light);
        // Fixed labels in light type. Their trailing and surrounding spaces separate them from the
        // bold values.
        SpannableString text1 = new SpannableString("Crediti residui ");   // "Crediti residui"
        SpannableString text2 = new SpannableString(cFormatted);
        SpannableString text3 = new SpannableString(" scadono in data ");    // "scadono in data"
        SpannableString text4 = new SpannableString(zFormatted);
        SpannableString text5 = new SpannableString(scadenzaFormatted);
        // Bold spans cover each value string in full, from 0 to its length.
        text2.setSpan(new CustomTypefaceSpan("", fontBold),0, cFormatted.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text4.setSpan(new CustomTypefaceSpan("", fontBold),0, zFormatted.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text5.setSpan(new CustomTypefaceSpan("", fontBold),0, scadenzaFormatted.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text1.setSpan(new CustomTypefaceSpan("", fontLight),0, text1.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text3.setSpan(new CustomTypefaceSpan("", fontLight),0, text3.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The expiring count text4 is placed before the label text3, so the second line reads as a
        // sentence. For creditiresidui 12 and creditiscadenza 3, the result is "Crediti residui
        // 12", a newline, then "3 scadono in data " followed by the formatted date.
        return TextUtils.concat(text1, text2, "\n", text4, text3, text5);
    }

    public Integer getCreditiresidui() {
        // Defaults to 0 when unset, unlike getCreditiscadenza, which can return null.
        return creditiresidui==null?0:creditiresidui;
    }

    public void setCreditiresidui(Integer creditiresidui) {
        this.creditiresidui = creditiresidui;
    }

    public Integer getCreditiscadenza() {
        return creditiscadenza;
    }

    public void setCreditiscadenza(Integer creditiscadenza) {
        this.creditiscadenza = creditiscadenza;
    }

    public String getDatacreditiscadenza() {
        return datacreditiscadenza;
    }

    public void setDatacreditiscadenza(String datacreditiscadenza) {
        this.datacreditiscadenza = datacreditiscadenza;
    }

    public Integer getDeleteoffline(){
        return deleteoffline;
    }

    public void setDeleteoffline(Integer deleteoffline) {
        this.deleteoffline = deleteoffline;
    }

    public boolean deleteOffline() {
        // The null check runs first, so the == 1 comparison never unboxes a null Integer. Only the
        // value 1 returns true.
        return deleteoffline != null && deleteoffline == 1;
    }

    public Integer getTcaccepted() {
        return tcaccepted;
    }

    public void setTcaccepted(Integer tcaccepted) {
        this.tcaccepted = tcaccepted;
    }

    public Long getTcacceptedate() {
        return tcacceptedate;
    }

    public void setTcacceptedate(Long tcacceptedate) {
        this.tcacceptedate = tcacceptedate;
    }

    public boolean needToAcceptTerms(){
        // Terms count as unaccepted when the flag is missing or 0. Any other value, such as 1 or
        // 2, returns false.
        return (tcaccepted == null || tcaccepted.equals(0));
    }

    static {
        // Runs once when the class initializes. Ranks grow with the level, so "diamante" at 100
        // outranks "platino" at 80. Insertion order has no effect on a HashMap.
        AMWAY_LEVEL_MAP.put("distribuzione selettiva", 1000);
        AMWAY_LEVEL_MAP.put("diamante", 100);
        AMWAY_LEVEL_MAP.put("smeraldo", 90);
        AMWAY_LEVEL_MAP.put("platino fondatori", 85);
        AMWAY_LEVEL_MAP.put("platino", 80);
        AMWAY_LEVEL_MAP.put("argento", 70);
        AMWAY_LEVEL_MAP.put("leaders", 50);
        AMWAY_LEVEL_MAP.put("nq", 0);
    }
}
