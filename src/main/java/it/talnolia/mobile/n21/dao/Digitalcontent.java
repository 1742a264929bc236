/*
 * Describes one downloadable digital item as a Serializable bean whose identity is its id alone,
 * through matching equals and hashCode. Alongside plain accessors, formatInfo joins info and
 * dimensione for display and getImgUrl prefixes the stored image path with Constants.IMG_URL.
 * getFileNameWithExtension builds a file name from titolo and the last dot-separated part of url.
 */
package it.talnolia.mobile.n21.dao;

import android.text.TextUtils;

import it.talnolia.mobile.n21.k.Constants;

import java.io.Serializable;

public class Digitalcontent implements Serializable {

    /**
     * A fixed serialVersionUID means Java serialization checks this value instead of one computed
     * from the class shape.
     */
    private static final long serialVersionUID = 1L;
    private Integer id;
    private String url;
    private Integer uid;
    private Integer pid;
    private String info;
    private String autori;
    private String titolo;
    private String signature;
    private String amwayauth;
    private String dimensione;
    private String sku;
    private Integer sharable;
    private String validuntildate;
    private String img;

    public Digitalcontent() {
    }

    public Digitalcontent(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getAutori() {
        return autori;
    }

    public void setAutori(String autori) {
        this.autori = autori;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }


    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAmwayauth() {
        return amwayauth;
    }

    public void setAmwayauth(String amwayauth) {
        this.amwayauth = amwayauth;
    }

    public String getDimensione() {
        return dimensione;
    }

    public void setDimensione(String dimensione) {
        this.dimensione = dimensione;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public Integer getSharable() {
        return sharable;
    }

    public void setSharable(Integer sharable) {
        this.sharable = sharable;
    }

    public String getValiduntildate() {
        return validuntildate;
    }

    public void setValiduntildate(String validuntildate) {
        this.validuntildate = validuntildate;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    @Override
    public int hashCode() {
        // Depends on id only, with null mapping to 0, so objects that equals treats as equal hash
        // alike.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Digitalcontent)) {
            return false;
        }
        Digitalcontent other = (Digitalcontent) object;
        // Rejects when exactly one id is null or both are set and differ; otherwise equal, e.g. 5
        // vs 5 gives true and null vs null also gives true.
        if ((this.id == null && other.id != null) ||
                (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "it.talnolia.nts.lib.entities.Digitalcontent[ id=" + id + " ]";
    }

    public String formatInfo() {
        String result = "";
        // TextUtils.isEmpty treats null and empty alike; e.g. info "Audio" with dimensione "12 MB"
        // gives "Audio 12 MB", dimensione alone gives "12 MB", neither gives an empty string.
        if (!TextUtils.isEmpty(info)) result = info;


        if (!TextUtils.isEmpty(dimensione)) result += result.isEmpty() ? dimensione : " " + dimensione;

        return result;
    }

    public String getImgUrl() {
        return Constants.IMG_URL + img;
    }

    public String getFileNameWithExtension() {

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(titolo)) return "";

        // The dot is escaped because split takes a regex; e.g. url "media/track.mp3" with titolo
        // "Intro" gives "Intro.mp3". A url without a dot yields the whole url as extension, and
        // "..." splits to an empty array, hence the length check.
        String[] temp = url.split("\\.");

        if (temp.length > 0) return titolo + "." + temp[temp.length - 1];
        else return "";

    }
}
