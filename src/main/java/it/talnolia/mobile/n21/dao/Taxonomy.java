package it.talnolia.mobile.n21.dao;

/**
 * A shop category. section: 0 BSM, 1 CEP, 2 Incontri.
 */
public class Taxonomy {

    private Integer id;
    private String name;
    private Integer section;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getSection() {
        return section;
    }
}
