package it.talnolia.mobile.n21.network.request;

/**
 * Body of the unused user/card/add call; no member is read or set.
 */
public class StripeCreateCustomerRequest
{
}
