package it.talnolia.mobile.n21.utils;

/**
 * Common type of Province and Comune, shown by name in the address spinners.
 */
public interface Citta {

    String getNome();
}
