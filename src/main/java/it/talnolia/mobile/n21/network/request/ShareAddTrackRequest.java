/*
 * Request body whose only field, the track list, stays null until setTracks.
 */
package it.talnolia.mobile.n21.network.request;

import java.util.List;

import it.talnolia.mobile.n21.dao.Track;

public class ShareAddTrackRequest
{

    private List<Track> tracks;

    public void setTracks(List<Track> tracks)
    {
        this.tracks = tracks;
    }
}
