/*
 * Plain mutable holder for a search term, a uid and a taxonomy string, filled either through the
 * three-argument constructor or through the no-argument constructor followed by setters.
 */
package it.talnolia.mobile.n21.network.request;

public class VideoSearchRequest
{

    private String term;
    private Integer uid;
    private String taxonomy;

    public VideoSearchRequest(String term, Integer uid, String taxonomy)
    {
        this.term = term;
        this.uid = uid;
        this.taxonomy = taxonomy;
    }

    public VideoSearchRequest()
    {
    }

    public String getTerm()
    {
        return term;
    }

    public void setTerm(String term)
    {
        this.term = term;
    }

    public Integer getUid()
    {
        return uid;
    }

    public void setUid(Integer uid)
    {
        this.uid = uid;
    }

    public String getTaxonomy()
    {
        return taxonomy;
    }

    public void setTaxonomy(String taxonomy)
    {
        this.taxonomy = taxonomy;
    }
}
