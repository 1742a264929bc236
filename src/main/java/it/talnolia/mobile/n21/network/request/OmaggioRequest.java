package it.talnolia.mobile.n21.network.request;

/**
 * Gift: product id, recipient uid and the message.
 */
public class OmaggioRequest
{

    private Integer pid;
    private Integer uid;
    private String giftmsg;

    public OmaggioRequest(Integer pid, Integer uid, String giftmsg)
    {
        this.pid = pid;
        this.uid = uid;
        this.giftmsg = giftmsg;
    }
}
