/*
 * Contract for a callback that receives an HTTP status code together with its decoded error body.
 */
package it.talnolia.mobile.n21.network;

import it.talnolia.mobile.n21.network.response.ErrorObject;

public interface NetWorkErrorInterface {

    void decodeNetWorkErrorListener(Integer status, ErrorObject errorObject);

}
