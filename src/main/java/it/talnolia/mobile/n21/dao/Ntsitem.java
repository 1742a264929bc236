/*
 * Cart line as received from the server, exposing the product, quantity, unit price and guest
 * names; only the quantity can be changed locally.
 */
package it.talnolia.mobile.n21.dao;

import it.talnolia.mobile.n21.k.Constants;

/**
 * One line of a cart (Ntsorder.items). unitprice is in cents; guestnames joins ticket guests with
 * ", ".
 */
public class Ntsitem {

    private Integer id;
    private Prodotto product;
    private String img;
    private Integer qty;
    private Integer unitprice;
    private String guestnames;

    public Integer getId() {
        return id;
    }

    public Prodotto getProduct() {
        return product;
    }

    public String getImgUrl() {
        // img is a path relative to IMG_URL; a null img yields the base URL followed by "null".
        return Constants.IMG_URL + img;
    }

    public Integer getQty() {
        return qty;
    }

    /**
     * Takes a primitive int, so the quantity can be set but never set back to null; getQty is null
     * only until then.
     */
    public void setQty(int qty) {
        this.qty = qty;
    }

    public Integer getUnitprice() {
        return unitprice;
    }

    public String getGuestnames() {
        return guestnames;
    }
}
