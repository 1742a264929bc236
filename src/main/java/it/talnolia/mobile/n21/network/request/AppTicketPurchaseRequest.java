package it.talnolia.mobile.n21.network.request;

import java.util.List;

import it.talnolia.mobile.n21.dao.Guest;

/**
 * One-click ticket purchase. qty counts the guests plus the titolare, who is not in guests.
 */
public class AppTicketPurchaseRequest
{

    private List<Guest> guests;
    private int qty;
    private Integer uid;
    private Integer eid;
    private Integer pid;

    public void setGuests(List<Guest> guests)
    {
        this.guests = guests;
    }

    public void setQty(int qty)
    {
        this.qty = qty;
    }

    public void setUid(Integer uid)
    {
        this.uid = uid;
    }

    public void setEid(Integer eid)
    {
        this.eid = eid;
    }

    public void setPid(Integer pid)
    {
        this.pid = pid;
    }
}
