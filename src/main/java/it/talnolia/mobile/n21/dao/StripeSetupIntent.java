package it.talnolia.mobile.n21.dao;

/**
 * Answer of the server's setup/payment intent calls: the client secret handed to Stripe.
 */
public class StripeSetupIntent {

    private String clientsecret;

    public String getClientsecret() {
        return clientsecret;
    }
}
