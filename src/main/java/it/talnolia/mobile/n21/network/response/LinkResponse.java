package it.talnolia.mobile.n21.network.response;

/**
 * Access link of a digital event.
 */
public class LinkResponse
{

    private String link;

    public String getLink()
    {
        return link;
    }
}
