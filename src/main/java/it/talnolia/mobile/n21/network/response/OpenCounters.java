/*
 * Holds two optional counts, live and online, and reports whether each one is present, where
 * present means non-null and above zero.
 */
package it.talnolia.mobile.n21.network.response;

public class OpenCounters
{

    private Integer live;
    private Integer online;

    public OpenCounters()
    {
    }

    public Integer getLive()
    {
        return live;
    }

    public void setLive(Integer live)
    {
        this.live = live;
    }

    public Integer getOnline()
    {
        return online;
    }

    public void setOnline(Integer online)
    {
        this.online = online;
    }

    public boolean hasBoth()
    {
        return hasLive() && hasOnline();
    }

    public boolean hasLive()
    {
        return live != null && live > 0;
    }

    public boolean hasOnline()
    {
        return online != null && online > 0;
    }

    /**
     * Not the negation of hasBoth: with live 3 and online null, hasBoth and noDataAvailable are
     * both false.
     */
    public boolean noDataAvailable()
    {
        return !hasLive() && !hasOnline();
    }
}
