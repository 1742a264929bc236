/*
 * Holds a leader's profile as a Serializable bean whose fields are public and also exposed through
 * accessors. equals compares all eleven fields, while hashCode uses only id. This stays consistent
 * because equal objects always share an id. Helper methods join non-blank parts into display
 * strings and build the profile picture URL.
 */
package it.talnolia.mobile.n21.dao;

import it.talnolia.mobile.n21.k.Constants;

import java.io.Serializable;
import java.util.Objects;

public class Leader implements Serializable {

    public String getAmwaylevel() {
        return amwaylevel;
    }

    public void setAmwaylevel(String amwaylevel) {
        this.amwaylevel = amwaylevel;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getProfilepic() {
        return profilepic;
    }

    public void setProfilepic(String profilepic) {
        this.profilepic = profilepic;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getFamilypic() {
        return familypic;
    }

    public void setFamilypic(String familypic) {
        this.familypic = familypic;
    }

    public String getLifestyle() {
        return lifestyle;
    }

    public void setLifestyle(String lifestyle) {
        this.lifestyle = lifestyle;
    }

    public String getOtherpic() {
        return otherpic;
    }

    public void setOtherpic(String otherpic) {
        this.otherpic = otherpic;
    }

    /**
     * These fields are public as well as backed by accessors, so they can be set without going
     * through the setters.
     */
    public String amwaylevel;
    public String bio, country,fname;
    public Long id;

    public String lname, profilepic;
    public Integer sort;
    public String familypic, lifestyle, otherpic;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Leader)) return false;
        Leader leader = (Leader) o;
        return Objects.equals(amwaylevel, leader.amwaylevel) &&
                Objects.equals(bio, leader.bio) &&
                Objects.equals(country, leader.country) &&
                Objects.equals(fname, leader.fname) &&
                Objects.equals(id, leader.id) &&
                Objects.equals(lname, leader.lname) &&
                Objects.equals(profilepic, leader.profilepic) &&
                Objects.equals(sort, leader.sort) &&
                Objects.equals(familypic, leader.familypic) &&
                Objects.equals(lifestyle, leader.lifestyle) &&
                Objects.equals(otherpic, leader.otherpic);
    }

    /**
     * Hashing id alone keeps the contract with equals: leaders that differ only in other fields
     * share a hash but still compare unequal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
    
    
    /**
     * Joins level and country, skipping blank ones. For example, "A" and "Italia" give "A |
     * Italia". A blank country leaves "A | " with its separator, and a blank level gives just the
     * country. Non-blank parts keep their original spacing.
     */
    public String getTitoloEPaese(){
        StringBuilder sb = new StringBuilder();
        if(amwaylevel!=null && !amwaylevel.trim().isEmpty()) {
            sb.append(amwaylevel);
            sb.append(" | ");
        }
        if(country!=null && !country.trim().isEmpty()) {
            sb.append(country);
        }

        return sb.toString();
    }


    /**
     * Follows the same pattern as getTitoloEPaese with a space separator. A first name alone is
     * returned with a trailing space, and two blank names give an empty string.
     */
    public String getNomeECognome(){
        StringBuilder sb = new StringBuilder();
        if(fname!=null && !fname.trim().isEmpty()) {
            sb.append(fname);
            sb.append(" ");
        }
        if(lname!=null && !lname.trim().isEmpty()) {
            sb.append(lname);
        }

        return sb.toString();
    }

    /**
     * A null profilepic yields the bare image base URL rather than a string containing "null".
     */
    public String getImgurl(){
        return Constants.IMG_URL + (profilepic==null?"":profilepic);
    }

}
