package it.talnolia.mobile.n21.network.request;

import it.talnolia.mobile.n21.application.ApplicationController;

/**
 * Body of user/login. The password is the MD5 hex the caller computes.
 */
public class LoginRequest
{

    private String email;
    private String password;
    private String imei;

    public LoginRequest()
    {
        this.imei = ApplicationController.getInstance().getImei();
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getImei()
    {
        return imei;
    }
}
