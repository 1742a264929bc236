package it.talnolia.mobile.n21.utils;

import it.talnolia.mobile.n21.network.response.ErrorObject;

/**
 * Outcome of a user login (a User) or a guest login (a Share).
 */
public interface LoginListener {

    void onLoginSuccess(UtenteLoggato utente);

    void onLoginFail(ErrorObject error);

    void networkFail();
}
