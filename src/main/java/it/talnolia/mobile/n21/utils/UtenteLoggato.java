package it.talnolia.mobile.n21.utils;

/**
 * Implementata sia da utente che da ospite
 */
public interface UtenteLoggato
{
    String getProfilepicUrl();

    boolean isCliente();

    Integer getValuta();

    String getContocoll();
}
