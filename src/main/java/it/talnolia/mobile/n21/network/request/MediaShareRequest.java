/*
 * Request body whose tracks and owner uid are fixed at construction; the guest's email, name and
 * surname stay null until their setters are called.
 */
package it.talnolia.mobile.n21.network.request;

import java.util.List;

import it.talnolia.mobile.n21.dao.Track;

/**
 * New share: the tracks, the owner's uid and the guest's email and name.
 */
public class MediaShareRequest
{

    private List<Track> tracks;
    private Integer uid;
    private String email;
    private String name;
    private String surname;

    public MediaShareRequest(List<Track> tracks, Integer uid)
    {
        this.tracks = tracks;
        this.uid = uid;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setSurname(String surname)
    {
        this.surname = surname;
    }
}
