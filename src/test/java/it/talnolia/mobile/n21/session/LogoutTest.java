/*
 * Drives logout twice on session data. First, from the profile screen, the confirm dialog's
 * negative button leaves the stored user in place, and the positive one opens login with a cleared
 * task and no stored session. Then a guest share is stored, and confirming the dialog of the guest
 * albums' carrello button also lands on login with no session. The guest is stored only after the
 * user session is gone, so the second half starts from a logged-out state.
 */
package it.talnolia.mobile.n21.session;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.ListaAlbumOspiteActivity;
import it.talnolia.mobile.n21.activities.LoginActivityNav;
import it.talnolia.mobile.n21.activities.ProfiloActivityNav;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

/** J7: log out from the profile and from a guest screen. */
public class LogoutTest extends SessionTestCase {

    @Test
    public void logsOutFromTheProfileAndFromTheGuestAlbums() {
        loadData("data/session.json");
        storeUser("anna@example.com", "Segreta1");
        ProfiloActivityNav profilo = open(ProfiloActivityNav.class);

        profilo.findViewById(R.id.logout).performClick();
        AlertDialog confirm = alert();
        assertTrue(texts(confirm).contains("Vuoi uscire?"));
        // The negative button is pressed first, so the stored user must still be there afterwards.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull("Chiudi keeps the session", SharedPreferencesManager.getInstance().getUserLogged(app()));
        profilo.findViewById(R.id.logout).performClick();
        press(alert(), DialogInterface.BUTTON_POSITIVE);

        LoginActivityNav login = next(profilo, LoginActivityNav.class);
        // A set FLAG_ACTIVITY_CLEAR_TASK means login replaces the whole back stack, so Back cannot
        // return to the profile.
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(SharedPreferencesManager.getInstance().getLoggato(app()));

        storeGuest("OSPITE21");
        ListaAlbumOspiteActivity albums = open(ListaAlbumOspiteActivity.class);
        // Waits for any progress dialog of the album load to close, so the dialog pressed next is
        // the logout confirmation.
        settled();
        albums.findViewById(R.id.carrello).performClick();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        next(albums, LoginActivityNav.class);
        assertNull(SharedPreferencesManager.getInstance().getLoggato(app()));
    }
}
