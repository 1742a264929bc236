package it.talnolia.mobile.n21.dao;

import it.talnolia.mobile.n21.utils.Citta;

/**
 * A province; its id selects the comuni to load.
 */
public class Province implements Citta {

    private Integer id;
    private String nome;

    public Integer getId() {
        return id;
    }

    @Override
    public String getNome() {
        return nome;
    }
}
