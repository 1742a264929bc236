/*
 * Request body carrying only the email given at construction.
 */
package it.talnolia.mobile.n21.network.request;

public class ResetPswRequest
{

    private String email;

    public ResetPswRequest(String email)
    {
        this.email = email;
    }
}
