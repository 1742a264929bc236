/*
 * Pairs a track with a selected flag, which starts false unless given. Equality and hash use only
 * the track id, so the same track compares equal whatever its selection.
 */
package it.talnolia.mobile.n21.adapters;

import it.talnolia.mobile.n21.dao.Track;

import java.util.Objects;

public class TracceSeelzionabiliModel {

    private Track traccia;
    private boolean selected;

    public TracceSeelzionabiliModel(Track traccia) {
        this.traccia = traccia;
        this.selected = false;
    }

    public TracceSeelzionabiliModel(Track traccia, boolean selected) {
        this.traccia = traccia;
        this.selected = selected;
    }

    public Track getTraccia() {
        return traccia;
    }

    public void setTraccia(Track traccia) {
        this.traccia = traccia;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TracceSeelzionabiliModel)) return false;
        TracceSeelzionabiliModel that = (TracceSeelzionabiliModel) o;
        // Dereferences traccia on both sides, so both models need a non-null track.
        return Objects.equals(traccia.getId(), that.traccia.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(traccia.getId());
    }
}
