/*
 * Carries one video entry's metadata in public fields mirrored by getters and setters. Helper
 * methods turn the sharable flag, the thumbnail and the uuid into a share check, an image source
 * and a share link.
 */
package it.talnolia.mobile.n21.dao;

public class Video {

    /**
     * The fields are public, so code can write them directly without going through the setters;
     * both routes change the same values.
     */
    public String descr;
    public Long id;
    public String insdate;
    public Integer sharable;
    public Integer sort;
    public String taxonomy;
    public String thumb;
    public String title;
    public String uuid;
    public String vimeoembed;
    public String minlevel;

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getInsdate() {
        return insdate;
    }

    public void setInsdate(String insdate) {
        this.insdate = insdate;
    }

    public Integer getSharable() {
        return sharable;
    }

    public void setSharable(Integer sharable) {
        this.sharable = sharable;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getTaxonomy() {
        return taxonomy;
    }

    public void setTaxonomy(String taxonomy) {
        this.taxonomy = taxonomy;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVimeoembed() {
        return vimeoembed;
    }

    public void setVimeoembed(String vimeoembed) {
        this.vimeoembed = vimeoembed;
    }

    public String getMinlevel() {
        return minlevel;
    }

    public void setMinlevel(String minlevel) {
        this.minlevel = minlevel;
    }

    public boolean isSharable() {
        // Only exactly 1 counts as sharable; null, 0 and any other value give false.
        if(sharable != null && sharable.equals(1)) return true;
        return false;
    }

    public String getImgurl(){
        // When thumb is null this returns a fixed fallback string instead. An empty thumb is
        // returned unchanged.
        return thumb == null ? "www.goog" : thumb;
    }

    public String createUrlShare(){
        // Appends uuid to a fixed share base. With a null uuid, string concatenation puts the text
        // "null" at the end.
        return "https://live.videohub.example/shared/"+uuid;
    }


}
