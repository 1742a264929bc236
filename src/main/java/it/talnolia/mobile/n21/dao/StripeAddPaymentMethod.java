package it.talnolia.mobile.n21.dao;

/**
 * Body that registers a Stripe payment method id for a user.
 */
public class StripeAddPaymentMethod {

    private String paymentmethod;
    private Integer uid;

    public StripeAddPaymentMethod(String paymentmethod, Integer uid) {
        this.paymentmethod = paymentmethod;
        this.uid = uid;
    }
}
