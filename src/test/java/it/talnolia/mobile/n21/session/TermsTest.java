/*
 * Logs in a user whose data asks for terms acceptance, builds Home and walks the terms dialog. The
 * clicks toggle privacy on, tec on, privacy off and privacy on again, showing accedi is enabled
 * only while both boxes are checked. After accepting, the test waits for the stored user to stop
 * needing acceptance. It then pauses and resumes Home to show no alert returns, and logs in again
 * to show the server kept the flag.
 */
package it.talnolia.mobile.n21.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

/** J4: a user who has not accepted the terms accepts them on Home, once. */
public class TermsTest extends SessionTestCase {

    @Test
    public void acceptsTheTermsWithBothBoxesAndIsNotAskedAgain() {
        loadData("data/session.json");
        storeUser("carla@example.com", "Segreta1");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();

        AlertDialog terms = alert();
        assertTrue(texts(terms).contains("Termini e privacy"));
        Button accedi = terms.findViewById(R.id.accediButton);
        CheckBox privacy = terms.findViewById(R.id.privacyCheckBox), tec = terms.findViewById(R.id.tecCheckBox);
        privacy.performClick();
        // With only privacy checked the button stays off, so enabling depends on both boxes, not
        // on the last click.
        assertFalse(accedi.isEnabled());
        tec.performClick();
        assertTrue(accedi.isEnabled());
        privacy.performClick();
        assertFalse(accedi.isEnabled());
        privacy.performClick();
        accedi.performClick();

        waitUntil(() -> !SharedPreferencesManager.getInstance().getUserLogged(app()).needToAcceptTerms());
        assertFalse(terms.isShowing());
        // Pausing and resuming gives Home another chance to show the dialog; none may be showing
        // afterwards.
        home.pause().resume();
        idle();
        assertFalse("the dialog does not come back", ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse("the server keeps it", storeUser("carla@example.com", "Segreta1").needToAcceptTerms());
    }
}
