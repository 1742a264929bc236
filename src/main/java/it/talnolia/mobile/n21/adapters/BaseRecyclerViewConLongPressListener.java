/*
 * Adds a long-press callback, receiving the item and its position, to a row listener.
 */
package it.talnolia.mobile.n21.adapters;

import it.talnolia.mobile.n21.utils.BaseRecyclerViewListener;

public interface BaseRecyclerViewConLongPressListener<T> extends BaseRecyclerViewListener {

    void onLongPress(T item, int pos);
}
