package it.talnolia.mobile.n21.dao;

import it.talnolia.mobile.n21.utils.Utils;

/**
 * A news item. date holds epoch seconds as text.
 */
public class News {

    private Integer id;
    private String title;
    private String body;
    private String date;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDataFormattata() {
        return Utils.dateFormatter("dd/MM/yyyy", date);
    }
}
