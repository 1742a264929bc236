/*
 * Runs the launch screen and Home against the test server. A stored user goes from splash to Home,
 * no session goes to login, and a stored guest goes to the guest albums. A {} answer on a second
 * Home open must leave the taxonomies stored by the first. The last test shows the update prompt
 * when the status config carries maintenance. It then stops the server to get the connection
 * message and restarts it on the same port in finally, so later tests find it running.
 */
package it.talnolia.mobile.n21.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import java.net.URI;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.ListaAlbumOspiteActivity;
import it.talnolia.mobile.n21.activities.LoginActivityNav;
import it.talnolia.mobile.n21.activities.SplashActivityNav;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import n21server.Server;

/** J1: the launcher checks app/status and opens the screen of the stored session. */
public class StartTest extends SessionTestCase {

    @Test
    public void resumesTheStoredUserOnHome() {
        loadData("data/session.json");
        storeUser("anna@example.com", "Segreta1");

        HomeActivity home = next(open(SplashActivityNav.class), HomeActivity.class);
        assertEquals("Home", ((TextView) home.findViewById(R.id.headerTitle)).getText().toString());
    }

    @Test
    public void homeKeepsTheStoredTaxonomiesWhenTheServerRefusesThem() {
        loadData("data/shop.json");
        storeUser("anna@example.com", "Segreta1");
        open(HomeActivity.class);
        // Waits until the first Home has stored taxonomies of type 0, so the later check compares
        // against data that really got saved.
        waitUntil(() -> !SharedPreferencesManager.getInstance().getTaxonomyByType(app(), 0).isEmpty());

        // With the server now holding {}, the second Home's refresh has no taxonomies to hand
        // back; the stored ones must survive it.
        server.load("{}");
        open(HomeActivity.class);
        settle();
        assertFalse(SharedPreferencesManager.getInstance().getTaxonomyByType(app(), 0).isEmpty());
    }

    @Test
    public void opensLoginWithoutSessionAndTheAlbumsForAGuest() {
        loadData("data/session.json");
        next(open(SplashActivityNav.class), LoginActivityNav.class);

        storeGuest("OSPITE21");
        next(open(SplashActivityNav.class), ListaAlbumOspiteActivity.class);
    }

    @Test
    public void aRefusedStatusOffersTheUpdateAndNoServerShowsTheConnectionMessage() {
        server.load("{\"config\": {\"maintenance\": \"true\"}}");
        SplashActivityNav splash = open(SplashActivityNav.class);
        AlertDialog update = alert();
        assertTrue(texts(update).contains("È disponibile una nuova versione dell'app: aggiornala per continuare."));
        press(update, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store listing through a market: URI and finishes the
        // splash.
        assertEquals("market://details?id=it.talnolia.mobile.n21", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());

        // The port is read before stopping, so finally can bring the server back at the same base
        // URL.
        int port = URI.create(server.baseUrl()).getPort();
        server.stop();
        try {
            splash = open(SplashActivityNav.class);
            AlertDialog offline = alert();
            assertTrue(texts(offline).contains("Impossibile connettersi al server."));
            press(offline, DialogInterface.BUTTON_POSITIVE);
            assertTrue(splash.isFinishing());
        } finally {
            // Reassigns the shared server field so the next test gets a running server.
            server = Server.start(port, "{}");
        }
    }
}
