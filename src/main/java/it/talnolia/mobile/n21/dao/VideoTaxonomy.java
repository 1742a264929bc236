package it.talnolia.mobile.n21.dao;

/**
 * A video category; its text is what the spinner shows.
 */
public class VideoTaxonomy {

    private String taxonomy;

    public String getTaxonomy() {
        return taxonomy;
    }

    @Override
    public String toString() {
        return taxonomy;
    }
}
