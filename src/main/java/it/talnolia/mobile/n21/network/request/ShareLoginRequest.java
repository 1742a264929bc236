package it.talnolia.mobile.n21.network.request;

import it.talnolia.mobile.n21.application.ApplicationController;

/**
 * Body of share/login: the guest's share code and the device id.
 */
public class ShareLoginRequest
{

    private String sharecode;
    private String imei;

    public ShareLoginRequest(String sharecode)
    {
        this.sharecode = sharecode;
        this.imei = ApplicationController.getInstance().getImei();
    }
}
