/*
 * Covers what happens after "ACQUISTA ORA" in the cart: a confirmation, then a check of the
 * shipping address, and then the hand-off to Stripe. A cart that needs shipping may stop at adding
 * or choosing an address. Before each test Robolectric is set to fail on starting an undeclared
 * activity. An activity the cart starts for a result is taken with startedForResult; the test
 * builds or opens it itself and passes its result back with receiveResult, as Robolectric does not
 * return results by itself. Order state on the server is read back through api() to check that a
 * failed payment leaves the cart unchanged.
 */
package it.talnolia.mobile.n21.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;

import com.stripe.android.view.PaymentRelayActivity;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.AddIndirizzoActivity;
import it.talnolia.mobile.n21.activities.CarrelloActivity;
import it.talnolia.mobile.n21.activities.ListaIndirizziSpedizioneActivity;
import it.talnolia.mobile.n21.dao.Ntsorder;

public class PayTest extends ShopTestCase {

    @Before
    public void likeADevice() {
        // Starting an activity the manifest does not declare fails, as on a phone.
        shadowOf(app()).checkActivities(true);
    }

    @Test
    public void payingConfirmsThePreferredAddressThenStripeReportsTheFailure() throws IOException {
        loadData("data/shop.json");
        storeUser("giulia@example.com", "Segreta1");
        // giulia's cart has three lines, and cart(3) waits for all of them.
        CarrelloActivity carrello = cart(3);
        carrello.findViewById(R.id.acquistaButton).performClick();
        assertEquals("Vuoi completare l'acquisto?", alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // The address check is asynchronous; its dialog replaces the purchase confirmation.
        waitUntil(() -> alertMessage().startsWith("L'ordine"));
        // The preferred address is shown as recipient, street, postcode, city and province.
        assertEquals("L'ordine sarà spedito a: Giulia Verdi, Via Roma 5, 00100 Roma (RM)", alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // Stripe confirms the intent from the device; its servers cannot be reached here.
        IntentForResult stripe = startedForResult(carrello);
        // The cart hands payment to the Stripe SDK's PaymentRelayActivity.
        assertEquals(PaymentRelayActivity.class.getName(), stripe.intent.getComponent().getClassName());
        // Built from the cart's own intent, the relay finishes at once, leaving a result code and
        // intent.
        PaymentRelayActivity relay = Robolectric.buildActivity(PaymentRelayActivity.class, stripe.intent).setup().get();
        assertTrue(relay.isFinishing());
        // The relay's result goes back to the cart, which then reports Stripe's outcome.
        shadowOf(carrello).receiveResult(stripe.intent, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());

        // Stripe's network error is shown to the user as it is reported.
        waitUntil(() -> alertMessage().startsWith("IOException during API request to Stripe"));
        assertTrue(alertMessage().contains("Please check your internet connection"));
        assertFalse(carrello.isFinishing());
        Ntsorder cart = api().getCarrello(4).execute().body();
        assertEquals("cart", cart.getStatus());
        // Order 4 is still a cart; its counter is 4 with three lines on screen, so it does not
        // count lines.
        assertEquals(4, cart.getItemsCounter());
    }

    @Test
    public void withoutAPreferredAddressThePurchaseStopsAtTheAddresses() {
        loadData("data/shop.json");
        storeUser("elena@example.com", "Segreta1");
        CarrelloActivity carrello = cart(1);
        carrello.findViewById(R.id.acquistaButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> alertMessage().equals("Inserisci un indirizzo di spedizione."));
        // Confirming the missing-address dialog sends the user to add an address.
        press(DialogInterface.BUTTON_POSITIVE);

        IntentForResult add = startedForResult(carrello);
        // 123 is the request code the cart uses for the new-address form.
        assertEquals(123, add.requestCode);
        AddIndirizzoActivity form = open(AddIndirizzoActivity.class, add.intent);
        // The comune spinner fills asynchronously, so the test waits for it before filling in the
        // form.
        waitUntil(() -> ((Spinner) form.findViewById(R.id.comuneTextView)).getSelectedItem() != null);
        ((EditText) form.findViewById(R.id.destinatarioEditText)).setText("Elena Rossi");
        ((EditText) form.findViewById(R.id.indirizzoEditText)).setText("Via Appia");
        ((EditText) form.findViewById(R.id.numeroCivicoEditText)).setText("12");
        ((EditText) form.findViewById(R.id.capEditText)).setText("00178");
        ((EditText) form.findViewById(R.id.localitaEditText)).setText("Capannelle");
        form.findViewById(R.id.salvaButton).performClick();
        // Saving reaches the server and the form finishes only once that is done.
        waitUntil(form::isFinishing);
        shadowOf(carrello).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
        assertTrue(noDialog());
        // The new address does not restart the purchase: no dialog is shown and nothing more is
        // started.
        assertNull(shadowOf(carrello).getNextStartedActivityForResult());

        // The purchase must be started again: the new address is not the preferred one yet.
        carrello.findViewById(R.id.acquistaButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The second attempt finds an address, but none is marked preferred.
        waitUntil(() -> alertMessage().equals("Non hai un indirizzo preferito."));
        press(DialogInterface.BUTTON_POSITIVE);
        IntentForResult list = startedForResult(carrello);
        assertEquals(ListaIndirizziSpedizioneActivity.class.getName(), list.intent.getComponent().getClassName());
        // 124 is the request code for the address list.
        assertEquals(124, list.requestCode);
    }

    @Test
    public void aDigitalOnlyCartGoesStraightToStripe() {
        loadData("data/shop.json");
        storeUser("carla@example.com", "Segreta1");
        CarrelloActivity carrello = cart(1);
        // A digital-only cart shows no shipping line.
        assertEquals(View.GONE, carrello.findViewById(R.id.speseSpedizioneTextView).getVisibility());
        carrello.findViewById(R.id.acquistaButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        IntentForResult stripe = startedForResult(carrello);
        assertEquals(PaymentRelayActivity.class.getName(), stripe.intent.getComponent().getClassName());
        // It skips the address check; 50000 is the request code for the Stripe relay.
        assertEquals(50000, stripe.requestCode);
    }

    @Test
    public void onlyAUserWithPayokAndItemsGetsThePayButton() {
        loadData("data/shop.json");
        storeUser("bruno@example.com", "Segreta1");
        CarrelloActivity bruno = cart(1);
        // bruno's cart has a line but shows no pay button.
        assertEquals(View.GONE, bruno.findViewById(R.id.acquistaButton).getVisibility());

        storeUser("anna@example.com", "Segreta1");
        // cart() is not used here because anna's cart has no lines to wait for.
        CarrelloActivity anna = open(CarrelloActivity.class);
        waitUntil(() -> anna.findViewById(R.id.noItems).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, anna.findViewById(R.id.acquistaButton).getVisibility());
    }

    static IntentForResult startedForResult(CarrelloActivity carrello) {
        // A one-element array lets the lambda keep what it polled, since
        // getNextStartedActivityForResult removes each entry it returns and a second call would
        // miss it.
        IntentForResult[] started = new IntentForResult[1];
        waitUntil(() -> (started[0] = shadowOf(carrello).getNextStartedActivityForResult()) != null);
        return started[0];
    }
}
