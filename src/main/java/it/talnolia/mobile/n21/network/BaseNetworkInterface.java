package it.talnolia.mobile.n21.network;

import it.talnolia.mobile.n21.network.response.ErrorObject;

public interface BaseNetworkInterface<T> {

    public void onFail(ErrorObject error);
    public void onNetWorkFail(ErrorObject error);
    /**
     * onSuccess gets the body as T; raw users get it as Object and must cast it.
     */
    public void onSuccess(T response);

}
