package it.talnolia.mobile.n21.activities.omaggio;

import it.talnolia.mobile.n21.dao.Prodotto;

import java.util.Objects;

/**
 * Wraps a Prodotto with a selected flag for the gift product list. prodotto must be non-null for
 * equals and hashCode.
 */
public class ProdottoSelection {

    private boolean selected;
    private Prodotto prodotto;

    public ProdottoSelection(Prodotto prodotto, boolean selected) {
        this.prodotto = prodotto;
        this.selected = selected;
    }

    public Prodotto getProdotto() {
        return prodotto;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void toggle() {
        selected = !selected;
    }

    /**
     * Equality and hash use only the product id and ignore the selected flag, as UserSelection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProdottoSelection)) return false;
        return Objects.equals(prodotto.getId(), ((ProdottoSelection) o).prodotto.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(prodotto.getId());
    }
}
