package it.talnolia.mobile.n21.utils;

/**
 * Role of a ticket holder, sent as Guest.role.
 */
public enum Ruolo {
    TITOLARE("titolare"),
    COLLABORATORE("collaboratore"),
    GUEST("guest");

    private final String value;

    Ruolo(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
