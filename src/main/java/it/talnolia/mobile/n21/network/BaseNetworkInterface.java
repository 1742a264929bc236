package it.talnolia.mobile.n21.network;

import it.talnolia.mobile.n21.network.response.ErrorObject;

public interface BaseNetworkInterface {

    public void onFail(ErrorObject error);
    public void onNetWorkFail(ErrorObject error);
    /**
     * onSuccess gets the body untyped, so callers must cast it.
     */
    public void onSuccess(Object response);

}
