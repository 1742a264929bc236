package it.talnolia.mobile.n21.utils;

/**
 * Tap on a recycler row: the item and its position.
 */
public interface BaseRecyclerViewListener<T> {

    void onClickRow(T item, int position);
}
