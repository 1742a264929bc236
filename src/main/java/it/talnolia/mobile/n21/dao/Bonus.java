/*
 * Holds one record of point, credit and rebate figures tied to an id, uid, ntscode, month, year
 * and level, as plain get/set pairs with no logic linking one field to another. Most getters
 * return the stored Integer unchanged. The bbs, wes, cep and sp point getters, both personal and
 * group, turn null into 0, so callers can add those eight without null checks. cdpts, groupcdpts
 * and the credit and rebate getters still return null when unset.
 */
package it.talnolia.mobile.n21.dao;

public class Bonus {

    private Integer id;
    private Integer uid;
    private String ntscode;
    private String updated;
    private Integer month;
    private Integer year;
    private Integer level;

    /**
     * Personal point figures; all except cdpts read back as 0 when unset.
     */
    private Integer cdpts;
    private Integer bbspts;
    private Integer wespts;
    private Integer ceppts;
    private Integer sppts;

    /**
     * Group counterparts of the personal points, with the same null handling: groupcdpts may
     * return null, the other four return 0.
     */
    private Integer groupcdpts;
    private Integer groupbbspts;
    private Integer groupwespts;
    private Integer groupceppts;
    private Integer groupsppts;

    /**
     * Credit and rebate totals; their getters return them as stored, so null is possible and
     * callers must check before unboxing.
     */
    private Integer credit;
    private Integer bbscredit;
    private Integer wescredit;
    private Integer totalrebate;
    private Integer rebatedue;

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

    public String getNtscode() {
        return ntscode;
    }

    public void setNtscode(String ntscode) {
        this.ntscode = ntscode;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getCdpts() {
        // Unlike the other personal point getters, this one passes null through, so unboxing it
        // into an int throws NullPointerException when unset.
        return cdpts;
    }

    public void setCdpts(Integer cdpts) {
        this.cdpts = cdpts;
    }

    public Integer getBbspts() {
        // Null reads as 0, but the field keeps null: after setBbspts(null), getBbspts() returns 0,
        // so a caller cannot tell an unset value from a real zero through the getter.
        return bbspts == null ? 0 : bbspts;
    }

    public void setBbspts(Integer bbspts) {

        this.bbspts = bbspts;
    }

    public Integer getWespts() {
        return wespts == null ? 0 : wespts;
    }

    public void setWespts(Integer wespts) {
        this.wespts = wespts;
    }

    public Integer getCeppts() {
        return ceppts == null ? 0 : ceppts;
    }

    public void setCeppts(Integer ceppts) {
        this.ceppts = ceppts;
    }

    public Integer getSppts() {
        return sppts == null ? 0 : sppts;
    }

    public void setSppts(Integer sppts) {
        this.sppts = sppts;
    }

    public Integer getGroupcdpts() {
        // Returns null when unset, unlike the four group getters that follow.
        return groupcdpts;
    }

    public void setGroupcdpts(Integer groupcdpts) {
        this.groupcdpts = groupcdpts;
    }

    public Integer getGroupbbspts() {
        return groupbbspts == null ? 0 : groupbbspts;
    }

    public void setGroupbbspts(Integer groupbbspts) {
        this.groupbbspts = groupbbspts;
    }

    public Integer getGroupwespts() {
        return groupwespts == null ? 0 : groupwespts;
    }

    public void setGroupwespts(Integer groupwespts) {
        this.groupwespts = groupwespts;
    }

    public Integer getGroupceppts() {
        return groupceppts == null ? 0 : groupceppts;
    }

    public void setGroupceppts(Integer groupceppts) {
        this.groupceppts = groupceppts;
    }

    public Integer getGroupsppts() {
        return groupsppts == null ? 0 : groupsppts;
    }

    public void setGroupsppts(Integer groupsppts) {
        this.groupsppts = groupsppts;
    }

    public Integer getCredit() {
        return credit;
    }

    public void setCredit(Integer credit) {
        this.credit = credit;
    }

    public Integer getBbscredit() {
        return bbscredit;
    }

    public void setBbscredit(Integer bbscredit) {
        this.bbscredit = bbscredit;
    }

    public Integer getWescredit() {
        return wescredit;
    }

    public void setWescredit(Integer wescredit) {
        this.wescredit = wescredit;
    }

    public Integer getTotalrebate() {
        return totalrebate;
    }

    public void setTotalrebate(Integer totalrebate) {
        this.totalrebate = totalrebate;
    }

    public Integer getRebatedue() {
        return rebatedue;
    }

    public void setRebatedue(Integer rebatedue) {
        this.rebatedue = rebatedue;
    }
}
