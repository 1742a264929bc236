package it.talnolia.mobile.n21.network.response;

/**
 * Body of calls whose answer is not read (only success counts).
 */
public class BaseResponse
{
}
