/*
 * Row-tap callback for list adapters, receiving the tapped item and its position.
 */
package it.talnolia.mobile.n21.adapters;

public interface BaseRicyclerViewListener<T> {
    void onRowClick(T item, int pos);
}
