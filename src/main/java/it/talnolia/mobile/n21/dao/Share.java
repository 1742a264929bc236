package it.talnolia.mobile.n21.dao;

import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.utils.UtenteLoggato;
import it.talnolia.mobile.n21.utils.Utils;

import java.io.Serializable;
import java.util.List;

/**
 * A share of tracks with a guest (name, surname, email), opened with sharecode. For the guest it
 * is also the session: albums hold the shared collections, and their seeks the guest's listening
 * positions. insdate and validuntil hold epoch seconds as text.
 */
public class Share implements Serializable, UtenteLoggato {

    private static final long serialVersionUID = 1L;
    private Integer id;
    private String sharecode;
    private String name;
    private String surname;
    private String email;
    private String insdate;
    private String validuntil;
    private List<CollectionN21> albums;

    public Integer getId() {
        return id;
    }

    public String getSharecode() {
        return sharecode;
    }

    public String getEmail() {
        return email;
    }

    public List<CollectionN21> getAlbums() {
        return albums;
    }

    /**
     * Skips a missing part: name "Anna" with no surname gives "Anna".
     */
    public String getNomeCognome() {
        return ((name == null ? "" : name) + " " + (surname == null ? "" : surname)).trim();
    }

    public String getDataCondivisioneFormattata() {
        return Utils.dateFormatter("dd/MM/yyyy", insdate);
    }

    public String getValidUntilDateFormattata() {
        return Utils.dateFormatter("dd/MM/yyyy", validuntil);
    }

    /**
     * Valid while now (epoch seconds) <= validuntil. A null or non-numeric validuntil is not
     * valid.
     */
    public boolean isValid() {
        try {
            return System.currentTimeMillis() / 1000 <= Long.parseLong(validuntil);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The invitation text sent to the guest. The link's last path segment is the share code
     * (LoginOspiteActivity reads it).
     */
    public String getFrasePerCondivisione(String fullname) {
        return String.format("%s ha condiviso con te dei brani musicali. Accedi all'app come ospite con il codice %s, valido fino al %s.\nhttps://talnolia.example/share/%s",
                fullname, sharecode, getValidUntilDateFormattata(), sharecode);
    }

    /**
     * The guest's seek of a track, looked up through the seeks of every album; null if none.
     */
    public Trackseek getTrackSeekByTrackId(Integer trackId) {
        if (albums == null || trackId == null)
            return null;
        for (CollectionN21 album : albums) {
            if (album.getSeeks() == null)
                continue;
            for (Trackseek ts : album.getSeeks()) {
                Integer tid = ts.getTrack() != null ? ts.getTrack().getId() : ts.getTid();
                if (trackId.equals(tid))
                    return ts;
            }
        }
        return null;
    }

    /**
     * Stores seek (seconds) in the track's seek and returns it for posting; null if the track has
     * no seek here.
     */
    public Trackseek updateTrackSeek(int trackId, int seek) {
        Trackseek ts = getTrackSeekByTrackId(trackId);
        if (ts != null) {
            ts.setSeek(seek);
            ts.setLastupdate(String.valueOf(System.currentTimeMillis() / 1000));
        }
        return ts;
    }

    // A guest has no profile picture, is not a client and has no currency or account.
    @Override
    public String getProfilepicUrl() {
        return null;
    }

    @Override
    public boolean isCliente() {
        return false;
    }

    @Override
    public Integer getValuta() {
        return null;
    }

    @Override
    public String getContocoll() {
        return null;
    }
}
