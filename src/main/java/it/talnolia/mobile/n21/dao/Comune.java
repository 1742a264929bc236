package it.talnolia.mobile.n21.dao;

import it.talnolia.mobile.n21.utils.Citta;

/**
 * A comune of a province, shown in the address form's spinner by its name.
 */
public class Comune implements Citta {

    private String nome;

    @Override
    public String getNome() {
        return nome;
    }
}
