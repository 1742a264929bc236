/*
 * Exercises shop browsing from Home through the section tiles, the taxonomy lists and product
 * lists to the product sheet and the cart. Home is opened first through home() so the taxonomies
 * are stored; screens that are opened directly then build their Intent with the activity's own
 * open or openSchedaProdotto helper. Prices come from the user and the product: the list price, a
 * promo with the list price struck through, or a new user's own price. Adding a product goes
 * through a disclaimer dialog, and only its positive button fills the cart. Some results are
 * checked against the server through api().
 */
package it.talnolia.mobile.n21.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CarrelloActivity;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.ProdottiActivity;
import it.talnolia.mobile.n21.activities.SchedaProdottoActivity;
import it.talnolia.mobile.n21.activities.SottoCategorieActivity;
import it.talnolia.mobile.n21.dao.Prodotto;

public class ShopBrowseTest extends ShopTestCase {

    @Test
    public void aBsmProductGoesIntoTheCartAfterTheDisclaimer() {
        HomeActivity home = home("anna@example.com");
        // Tile 0 is the BSM section.
        row(home.findViewById(R.id.homeRecyclerView), 0).performClick();

        SottoCategorieActivity bsm = next(home, SottoCategorieActivity.class);
        RecyclerView categorie = bsm.findViewById(R.id.recyclerViewCategorie);
        assertEquals("[Libri]", visibleTexts(categorie).toString());
        row(categorie, 0).performClick();

        ProdottiActivity prodotti = next(bsm, ProdottiActivity.class);
        RecyclerView lista = prodotti.findViewById(R.id.recyclerViewProdotti);
        // Each book row shows its title and then its author.
        assertEquals("[Il metodo, Carla Viola, Voci, Carla Viola]", visibleTexts(lista).toString());
        row(lista, 0).performClick();

        SchedaProdottoActivity scheda = next(prodotti, SchedaProdottoActivity.class);
        // "Il metodo" has no active promo, so only its list price is shown.
        assertEquals("20.00 €", text(scheda, R.id.prezzo));
        assertEquals("Un libro sul metodo.", text(scheda, R.id.descrizione).trim());
        scheda.findViewById(R.id.addProdotto).performClick();
        // The disclaimer gives the shipping time; the positive button adds the product and opens
        // the cart.
        assertEquals("Spedizione in 5 giorni lavorativi.", alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        CarrelloActivity carrello = next(scheda, CarrelloActivity.class);
        waitUntil(() -> ((RecyclerView) carrello.findViewById(R.id.carrelloRecyclerView)).getAdapter().getItemCount() == 1);
        // 20.00 for the book plus 7.00 shipping makes the 27.00 on the pay button.
        assertEquals("[Carrello, 1, Il metodo, Carla Viola, 20.00 €, −, 1, +, Spese di spedizione: 7.00 €, ACQUISTA ORA 27.00 €, "
                + BOTTOM_BAR + "]",
                visibleTexts(carrello.getWindow().getDecorView()).toString());
    }

    @Test
    public void eachTileListsOnlyTheTaxonomiesOfItsSection() {
        HomeActivity home = home("anna@example.com");
        // For each of tiles 0 to 2: the header title, then the names of its taxonomies.
        String[][] expected = {{"BSM", "Libri"}, {"CEP", "Pacchetti CEP"}, {"Incontri", "Convention"}};
        for (int tile = 0; tile < 3; tile++) {
            row(home.findViewById(R.id.homeRecyclerView), tile).performClick();
            SottoCategorieActivity sotto = next(home, SottoCategorieActivity.class);
            // Waiting for row 0 makes sure the taxonomy list is bound before it is read.
            row(sotto.findViewById(R.id.recyclerViewCategorie), 0);
            // The names are joined with commas, so each tile compares as two strings.
            assertArrayEquals(expected[tile], new String[]{text(sotto, R.id.headerTitle),
                    String.join(",", visibleTexts(sotto.findViewById(R.id.recyclerViewCategorie)))});
            // Only BSM offers the product search.
            assertEquals(tile == 0, sotto.findViewById(R.id.ricercaLayout).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void novitaListsTheFeaturedProducts() {
        HomeActivity home = home("anna@example.com");
        // Tile 8 opens the featured ("novità") products.
        row(home.findViewById(R.id.homeRecyclerView), 8).performClick();
        ProdottiActivity novita = next(home, ProdottiActivity.class);
        row(novita.findViewById(R.id.recyclerViewProdotti), 1);
        assertEquals("[Voci, Carla Viola, Biglietto Convention]", visibleTexts(novita.findViewById(R.id.recyclerViewProdotti)).toString());
    }

    @Test
    public void theBsmSearchRunsFromTheThirdCharacter() {
        home("anna@example.com");
        // BSM is opened straight from the Intent built for section 0; the earlier home() call has
        // already stored the taxonomies it reads.
        SottoCategorieActivity bsm = open(SottoCategorieActivity.class, SottoCategorieActivity.open(app(), 0));
        EditText ricerca = bsm.findViewById(R.id.ricercaEditText);
        RecyclerView risultati = bsm.findViewById(R.id.recyclerViewRicerca);
        ricerca.setText("Vo");
        // After two characters, idling leaves the results hidden: no search has run.
        idle();
        assertEquals(View.GONE, risultati.getVisibility());
        ricerca.setText("Voc");
        // The third character starts the search; row() waits for its first result.
        row(risultati, 0).performClick();
        assertEquals(View.VISIBLE, risultati.getVisibility());
        SchedaProdottoActivity scheda = next(bsm, SchedaProdottoActivity.class);
        assertEquals("Voci", text(scheda, R.id.titolo));
    }

    @Test
    public void theSheetShowsTheNewUserPriceOrTheCurrentPromo() throws IOException {
        home("anna@example.com");
        // Taxonomy 11 holds the books; item 1 is the one with a promo.
        List<Prodotto> libri = api().getProdottiPerTaxonomy(11).execute().body();
        SchedaProdottoActivity voci = open(SchedaProdottoActivity.class, SchedaProdottoActivity.openSchedaProdotto(app(), libri.get(1)));
        // The list price struck through, then the promo price.
        Spanned prezzo = (Spanned) ((TextView) voci.findViewById(R.id.prezzo)).getText();
        // The list price and the promo price are joined by one space.
        assertEquals("15.00 € 12.00 €", prezzo.toString());
        StrikethroughSpan barrato = prezzo.getSpans(0, prezzo.length(), StrikethroughSpan.class)[0];
        // Only the list price lies under the strikethrough span.
        assertEquals("15.00 €", prezzo.subSequence(prezzo.getSpanStart(barrato), prezzo.getSpanEnd(barrato)).toString());
        // A promo whose window has closed leaves the list price.
        Prodotto cep = api().getProdottiPerTaxonomy(12).execute().body().get(0);
        // This CEP package's promo window has closed, so its list price of 50.00 is shown.
        assertEquals("50.00 €", text(open(SchedaProdottoActivity.class, SchedaProdottoActivity.openSchedaProdotto(app(), cep)), R.id.prezzo));

        // A new user pays the new-user price, whatever the promo.
        storeUser("bruno@example.com", "Segreta1");
        // After bruno is stored, the same book shows his new-user price of 9.00, not the 12.00
        // promo.
        assertEquals("9.00 €", text(open(SchedaProdottoActivity.class, SchedaProdottoActivity.openSchedaProdotto(app(), libri.get(1))), R.id.prezzo));
    }

    @Test
    public void closingTheDisclaimerAddsNothing() throws IOException {
        home("anna@example.com");
        // Item 0 is "Il metodo", the book that shows the disclaimer.
        Prodotto libro = api().getProdottiPerTaxonomy(11).execute().body().get(0);
        SchedaProdottoActivity scheda = open(SchedaProdottoActivity.class, SchedaProdottoActivity.openSchedaProdotto(app(), libro));
        scheda.findViewById(R.id.addProdotto).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(noDialog());
        // Nothing is started after the disclaimer is closed.
        assertNull(shadowOf(scheda).getNextStartedActivity());
        // On the server, order 1 still has no items.
        assertEquals(0, api().getCarrello(1).execute().body().getItemsCounter());
    }

    @Test
    public void productScreensOpenedWithoutTheirInputClose() {
        home("anna@example.com");
        // Each screen is opened with no extras and finishes itself at once.
        assertTrue(open(ProdottiActivity.class).isFinishing());
        assertTrue(open(SchedaProdottoActivity.class).isFinishing());
        assertTrue(open(SottoCategorieActivity.class).isFinishing());
    }
}
