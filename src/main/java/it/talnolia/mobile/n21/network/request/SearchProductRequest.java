/*
 * Request body carrying only the term given at construction.
 */
package it.talnolia.mobile.n21.network.request;

public class SearchProductRequest
{

    private String term;

    public SearchProductRequest(String term)
    {
        this.term = term;
    }
}
