/*
 * Drives the gift screen through a whole send: a logged-in user searches for a recipient, confirms
 * them, then searches for a product, adds a message and confirms, and a gift line lands in the
 * cart. Recipient and product are chosen in turn on the same list and through the same select
 * button, so that button both accepts the recipient and moves the list on to products. Each search
 * goes through type(), which advances the main looper so the query has run before the list is
 * read. One test binds ProdottiOmaggioAdapter outside any screen to check how it reuses a row.
 */
package it.talnolia.mobile.n21.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CarrelloActivity;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.omaggio.OmaggioActivity;
import it.talnolia.mobile.n21.activities.omaggio.ProdottoSelection;
import it.talnolia.mobile.n21.adapters.ProdottiOmaggioAdapter;

public class GiftTest extends ShopTestCase {

    @Test
    public void aGiftForADownlineMemberLandsInTheCartWithItsMessage() {
        HomeActivity home = home("anna@example.com");
        // Tile 12 of the Home grid is the one that leads to OmaggioActivity.
        row(home.findViewById(R.id.homeRecyclerView), 12).performClick();
        OmaggioActivity omaggio = next(home, OmaggioActivity.class);
        RecyclerView lista = omaggio.findViewById(R.id.recyclerView);

        // "Giu" has three characters, enough to start the search; with fewer the list is emptied,
        // as the client test shows.
        type(omaggio, "Giu");
        row(lista, 0).performClick();
        // After the tap the list holds just the chosen recipient, shown as name, code and sponsor.
        assertEquals("[Giulia Verdi, IT0400, Sponsor: Neri]", visibleTexts(lista).toString());
        // The first press accepts the recipient; the search that follows runs over products.
        omaggio.findViewById(R.id.selectButton).performClick();
        type(omaggio, "Voc");
        row(lista, 0).performClick();
        // A product row shows its title and its author.
        assertEquals("[Voci, Carla Viola]", visibleTexts(lista).toString());
        ((TextInputLayout) omaggio.findViewById(R.id.meassgeText)).getEditText().setText("Buon ascolto!");
        omaggio.findViewById(R.id.selectButton).performClick();
        // A second press on select asks for confirmation, and only the positive button goes on to
        // the cart.
        assertEquals("Vuoi inviare il regalo selezionato?", alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        CarrelloActivity carrello = next(omaggio, CarrelloActivity.class);
        // The cart loads its lines after it opens, so the test waits for the one gift line.
        waitUntil(() -> ((RecyclerView) carrello.findViewById(R.id.carrelloRecyclerView)).getAdapter().getItemCount() == 1);
        // The price shows the list price and then the promo price, and the total is the promo
        // price: 12.00 with no shipping line.
        assertEquals("[Carrello, 1, Regalo per Giulia Verdi, Il tuo messaggio:\nBuon ascolto!, Voci, Carla Viola, 15.00 € 12.00 €, "
                + "ACQUISTA ORA 12.00 €, " + BOTTOM_BAR + "]", screen(carrello));
        carrello.findViewById(R.id.messaggioOmaggioTextView).performClick();
        // A tap on the message in the cart shows it again in a dialog.
        assertEquals("Buon ascolto!", alertMessage());
    }

    @Test
    public void aClienteFindsTheRecipientOnlyByCode() {
        loadData("data/shop.json");
        storeUser("carla@example.com", "Segreta1");
        OmaggioActivity omaggio = open(OmaggioActivity.class);
        RecyclerView lista = omaggio.findViewById(R.id.recyclerView);
        // An unknown code finds no one.
        type(omaggio, "7999999");
        omaggio.findViewById(R.id.cercaButton).performClick();
        // When the search finds no one, the empty layout is shown.
        waitUntil(() -> omaggio.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);

        // 7400400 is the code shown on Giulia Verdi's row to this user.
        type(omaggio, "7400400");
        omaggio.findViewById(R.id.cercaButton).performClick();
        row(lista, 0).performClick();
        assertEquals("[Giulia Verdi, 7400400, Sponsor: Neri]", visibleTexts(lista).toString());
        assertTrue(omaggio.findViewById(R.id.selectButton).isEnabled());
        // A match hides the empty layout again; it becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, omaggio.findViewById(R.id.emptyLayout).getVisibility());

        // Fewer than three characters clear the list and the choice.
        type(omaggio, "74");
        // With only two characters, the list empties and both buttons turn off.
        waitUntil(() -> lista.getAdapter().getItemCount() == 0);
        assertFalse(omaggio.findViewById(R.id.selectButton).isEnabled());
        assertFalse(omaggio.findViewById(R.id.cercaButton).isEnabled());
    }

    @Test
    public void aTapOnARowWhoseListIsUpdatingDoesNothing() {
        loadData("data/shop.json");
        storeUser("anna@example.com", "Segreta1");
        OmaggioActivity omaggio = open(OmaggioActivity.class);
        RecyclerView lista = omaggio.findViewById(R.id.recyclerView);
        type(omaggio, "Giu");
        row(lista, 0);
        // The tap comes while the row's list is updating, so it must select nothing and the select
        // button stays off.
        unplacedRow(lista, 0).performClick();
        assertFalse(omaggio.findViewById(R.id.selectButton).isEnabled());
        // A normal tap on the same row still selects it.
        row(lista, 0).performClick();
        omaggio.findViewById(R.id.selectButton).performClick();
        type(omaggio, "Voc");
        row(lista, 0);
        // The same rule holds at the product stage.
        unplacedRow(lista, 0).performClick();
        assertFalse(omaggio.findViewById(R.id.selectButton).isEnabled());
    }

    @Test
    public void aRecycledGiftRowDropsTheAuthorOfTheProductShownBefore() throws IOException {
        loadData("data/shop.json");
        storeUser("anna@example.com", "Segreta1");
        // The adapter is built with a null argument and is never attached to a RecyclerView.
        ProdottiOmaggioAdapter adapter = new ProdottiOmaggioAdapter(null);
        // Taxonomy 11, item 1 is the book with an author; taxonomy 12, item 0 is a package with no
        // author.
        adapter.submitList(List.of(new ProdottoSelection(api().getProdottiPerTaxonomy(11).execute().body().get(1), false),
                new ProdottoSelection(api().getProdottiPerTaxonomy(12).execute().body().get(0), false)));
        // A FrameLayout on the application context stands in as the parent for inflation.
        ProdottiOmaggioAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app()), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("[Voci, Carla Viola]", visibleTexts(holder.itemView).toString());
        adapter.onBindViewHolder(holder, 1);
        // The holder is bound again to the package, so it must hide the author it showed before;
        // otherwise "Carla Viola" would stay on screen.
        assertEquals("[Pacchetto Crescita]", visibleTexts(holder.itemView).toString());
    }

    /** Types into the search field and lets the screen's 400 ms pause after typing run out. */
    static void type(OmaggioActivity omaggio, String text) {
        ((EditText) omaggio.findViewById(R.id.searchEditText)).setText(text);
        // 500 ms is 100 ms longer than the 400 ms pause, so the delayed search has run when this
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
