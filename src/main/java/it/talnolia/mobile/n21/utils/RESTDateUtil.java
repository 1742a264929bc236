package it.talnolia.mobile.n21.utils;

/**
 * Dates from the server are strings of epoch seconds.
 */
public class RESTDateUtil {

    private static RESTDateUtil instance;

    private RESTDateUtil() {
    }

    public static synchronized RESTDateUtil getInstance() {
        if (instance == null) {
            instance = new RESTDateUtil();
        }
        return instance;
    }

    /**
     * True when now lies strictly between the two dates. A missing or non-numeric bound gives
     * false, so a promotion without its dates does not apply.
     */
    public boolean isBetween(String from, String to) {
        try {
            long now = System.currentTimeMillis() / 1000;
            return Long.parseLong(from) < now && now < Long.parseLong(to);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
