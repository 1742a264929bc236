package it.talnolia.mobile.n21.network.request;

/**
 * Open search: the term and the open type ("live" or "online").
 */
public class SearchRequest
{

    private String term;
    private String type;

    public SearchRequest(String term)
    {
        this.term = term;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
