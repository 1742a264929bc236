/*
 * Callback for a tapped track row, with its album's image URL.
 */
package it.talnolia.mobile.n21.adapters;

import it.talnolia.mobile.n21.network.request.Trackseek;

public interface PlayListAdapterListener {
    public void onClick(Trackseek trackseek, String albumImgUrl);
}
