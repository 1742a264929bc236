/*
 * Asks the server, through ActivityBase's checkAppVersion, whether this app version may still run,
 * and picks the next step from the answer. A refusal offers the store update, and a network
 * failure shows the failure message and closes. Success reads the stored session from
 * SharedPreferencesManager and routes by its type: a User goes to the home screen, a Share to the
 * guest album list, and anything else, null included, to login.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Intent;
import android.os.Bundle;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.BaseNetworkInterface;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.UtenteLoggato;

/**
 * Launcher: checks the app's status with the server, offers the update when the server refuses
 * this version, then opens the screen of the stored session (user, guest or none).
 */
public class SplashActivityNav extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set, so the screen stays blank until one of the three callbacks chooses a
        // route.
        checkAppVersion(new BaseNetworkInterface() {
            @Override
            public void onFail(ErrorObject error) {
                // Both buttons call finish, so the splash closes whether the user goes to the
                // store or not; the app never continues on a refused version.
                showConfirmDialog(getString(R.string.aggiornamento_title), getString(R.string.aggiornamento_msg), getString(R.string.aggiorna), getString(R.string.chiudi),
                        (dialog, which) -> {
                            openAppOnGooglePlay();
                            finish();
                        }, (dialog, which) -> finish());
            }

            @Override
            public void onNetWorkFail(ErrorObject error) {
                showResponseFailure(code -> finish());
            }

            @Override
            public void onSuccess(Object response) {
                openSession();
            }
        });
    }

    private void openSession() {
        // A null session is neither a User nor a Share, so it reaches the login branch below.
        UtenteLoggato loggato = SharedPreferencesManager.getInstance().getLoggato(getBaseContext());
        if (loggato instanceof User) {
            openHome((User) loggato);
        } else {
            startActivity(new Intent(this, loggato instanceof Share ? ListaAlbumOspiteActivity.class : LoginActivityNav.class));
            finish();
        }
    }
}
