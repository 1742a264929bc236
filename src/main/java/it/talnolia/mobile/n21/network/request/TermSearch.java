/*
 * Request body carrying only the term given at construction.
 */
package it.talnolia.mobile.n21.network.request;

public class TermSearch
{

    private String term;

    public TermSearch(String term)
    {
        this.term = term;
    }
}
