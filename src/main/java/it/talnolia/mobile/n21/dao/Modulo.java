/*
 * Describes a file record as a plain bean with value-based equality over all ten fields. Helpers
 * derive the file name from awsurl and test whether a description is present.
 */
package it.talnolia.mobile.n21.dao;

import java.util.Objects;

public class Modulo {


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private String type;
    private String awsurl;
    private String description;
    private Long eid;
    private String entity;

    public String getAwsurl() {
        return awsurl;
    }

    public void setAwsurl(String awsurl) {
        this.awsurl = awsurl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getEid() {
        return eid;
    }

    public void setEid(Long eid) {
        this.eid = eid;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 0 when the record's data did not include sharable.
     */
    public int getSharable() {
        return sharable != null ? sharable : 0;
    }

    /**
     * Stores a boxed value, so after any call the field is no longer null and getSharable returns
     * exactly what was set.
     */
    public void setSharable(int sharable) {
        this.sharable = sharable;
    }

    private String filename;
    private Long id;

    public String getInsdate() {
        return insdate;
    }

    public void setInsdate(String insdate) {
        this.insdate = insdate;
    }

    private String insdate;

    public Integer getRetroupdate() {
        return retroupdate;
    }

    public void setRetroupdate(Integer retroupdate) {
        this.retroupdate = retroupdate;
    }

    private Integer retroupdate;
    /**
     * Boxed so an absent value stays null; getSharable maps that to 0, while equals and hashCode
     * still see the null.
     */
    private Integer sharable;



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Modulo)) return false;
        Modulo modulo = (Modulo) o;
        return Objects.equals(type, modulo.type) &&
                Objects.equals(awsurl, modulo.awsurl) &&
                Objects.equals(description, modulo.description) &&
                Objects.equals(eid, modulo.eid) &&
                Objects.equals(entity, modulo.entity) &&
                Objects.equals(filename, modulo.filename) &&
                Objects.equals(id, modulo.id) &&
                Objects.equals(insdate, modulo.insdate) &&
                Objects.equals(retroupdate, modulo.retroupdate) &&
                Objects.equals(sharable, modulo.sharable);
    }

    /**
     * Uses the same fields as equals, so equal records always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, awsurl, description, eid, entity, filename, id, insdate, retroupdate, sharable);
    }


    /**
     * Takes the text after the last slash, so "docs/2/guide.pdf" gives "guide.pdf". A null awsurl,
     * one without any slash, or one ending in a slash gives an empty string.
     */
    public String getFileNameWithExtension(){
        String fileNameWithExtension = "";
        if(awsurl!=null) {
            int i = awsurl.lastIndexOf("/");
            if (i != -1) {
                // subSequence from i + 1 to the length still works when the slash is the last
                // character, returning an empty sequence rather than throwing.
                fileNameWithExtension = awsurl.subSequence(i + 1, awsurl.length()).toString();

            }
        }

        return  fileNameWithExtension;
    }

    /**
     * Descriptions made only of whitespace count as absent.
     */
    public boolean hasDescription(){
        return description!=null && !description.trim().isEmpty();
    }
}
