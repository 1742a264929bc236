/*
 * Covers buying event tickets: a list of rows for the holder, the partner and guests, with a named
 * guest added through the "+" button, then one cart line that counts all tickets. Rows for tickets
 * already bought are left out of the list. The event name leads to a screen with the event's
 * rules, venue and speakers, and an unknown event shows an error before closing. Each test loads
 * data/shop.json and logs a user in, then reaches CompraBigliettoActivity either from Home or from
 * an Intent built around the event that api() returns.
 */
package it.talnolia.mobile.n21.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CarrelloActivity;
import it.talnolia.mobile.n21.activities.CompraBigliettoActivity;
import it.talnolia.mobile.n21.activities.DescrizioneEventoActivity;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.ProdottiActivity;
import it.talnolia.mobile.n21.activities.SottoCategorieActivity;

public class TicketTest extends ShopTestCase {

    @Test
    public void ticketsForMeMyPartnerAndAGuestGoIntoTheCart() {
        HomeActivity home = home("anna@example.com");
        // Tile 2 opens the Incontri section, whose first taxonomy lists the ticket.
        row(home.findViewById(R.id.homeRecyclerView), 2).performClick();
        SottoCategorieActivity incontri = next(home, SottoCategorieActivity.class);
        row(incontri.findViewById(R.id.recyclerViewCategorie), 0).performClick();
        ProdottiActivity prodotti = next(incontri, ProdottiActivity.class);
        row(prodotti.findViewById(R.id.recyclerViewProdotti), 0).performClick();

        CompraBigliettoActivity compra = next(prodotti, CompraBigliettoActivity.class);
        RecyclerView righe = compra.findViewById(R.id.tiketsRecyclerView);
        // Row 0 is the event and its price; for anna, rows 1 and 2 are the holder and the partner,
        // and row 3 is the empty guest row.
        View nuovo = row(righe, 3);
        assertTrue(screen(compra).endsWith("30.00 €, TITOLARE, Anna Neri, COLLABORATORE, Luca Neri, OSPITE, Aggiungi al carrello, "
                + BOTTOM_BAR + "]"));
        // "+" on an empty name adds no one.
        nuovo.findViewById(R.id.addRemoveButton).performClick();
        idle();
        // With no name, "+" adds nothing and the list keeps its four rows.
        assertEquals(4, righe.getAdapter().getItemCount());
        ((EditText) nuovo.findViewById(R.id.nomeEditText)).setText("Marco Rossi");
        nuovo.findViewById(R.id.addRemoveButton).performClick();
        // After a guest is named and added, a new empty guest row appears at position 4.
        row(righe, 4);
        assertTrue(screen(compra).endsWith("OSPITE, Marco Rossi, OSPITE, Aggiungi al carrello, " + BOTTOM_BAR + "]"));
        compra.findViewById(R.id.acquistaBiglietti).performClick();

        CarrelloActivity carrello = next(compra, CarrelloActivity.class);
        waitUntil(() -> ((RecyclerView) carrello.findViewById(R.id.carrelloRecyclerView)).getAdapter().getItemCount() == 1);
        // Three people at 30.00 € make one line of 3 tickets, 90.00 € in all, with one name per
        // line of text.
        assertEquals("[Carrello, 3, Biglietto Convention, 3 x 30.00 €, Anna Neri\nLuca Neri\nMarco Rossi, ACQUISTA ORA 90.00 €, "
                + BOTTOM_BAR + "]", screen(carrello));
    }

    /** On a shorter screen the new add row falls below the list's edge and is not drawn yet. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void anAddedGuestIsOneRowAndOneTicket() throws IOException {
        loadData("data/shop.json");
        storeUser("anna@example.com", "Segreta1");
        CompraBigliettoActivity compra = open(CompraBigliettoActivity.class,
                CompraBigliettoActivity.open(app(), api().getInfoEventoByEid(50).execute().body()));
        RecyclerView righe = compra.findViewById(R.id.tiketsRecyclerView);
        // Row 3 is the empty guest row, as in the test above.
        View nuovo = row(righe, 3);
        // The list must be told of the one row added, and the new empty add row holds no name.
        int[] inserted = {0};
        // The observer adds up every insertion the adapter reports from here on.
        righe.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] += count;
            }
        });
        ((EditText) nuovo.findViewById(R.id.nomeEditText)).setText("Marco Rossi");
        nuovo.findViewById(R.id.addRemoveButton).performClick();
        idle();
        // Exactly one inserted row is reported, for the new empty guest row.
        assertEquals(1, inserted[0]);
        compra.findViewById(R.id.acquistaBiglietti).performClick();

        CarrelloActivity carrello = next(compra, CarrelloActivity.class);
        waitUntil(() -> ((RecyclerView) carrello.findViewById(R.id.carrelloRecyclerView)).getAdapter().getItemCount() == 1);
        // The guest counts as one ticket in the cart: 3 in all.
        assertTrue(screen(carrello).contains("3 x 30.00 €, Anna Neri\nLuca Neri\nMarco Rossi, "));
    }

    @Test
    public void rowsForTicketsAlreadyBoughtAreLeftOut() throws IOException {
        loadData("data/shop.json");
        storeUser("elena@example.com", "Segreta1");
        CompraBigliettoActivity compra = open(CompraBigliettoActivity.class,
                CompraBigliettoActivity.open(app(), api().getInfoEventoByEid(50).execute().body()));
        // elena's list ends at row 2: the event, her partner and the empty guest row, with no
        // holder row because her ticket is already bought.
        row(compra.findViewById(R.id.tiketsRecyclerView), 2);
        assertTrue(screen(compra).endsWith("30.00 €, COLLABORATORE, Paolo Rossi, OSPITE, Aggiungi al carrello, "
                + BOTTOM_BAR + "]"));
    }

    @Test
    public void theEventNameOpensItsRulesVenueAndSpeakers() throws IOException {
        loadData("data/shop.json");
        storeUser("anna@example.com", "Segreta1");
        CompraBigliettoActivity compra = open(CompraBigliettoActivity.class,
                CompraBigliettoActivity.open(app(), api().getInfoEventoByEid(50).execute().body()));
        // The event name is in row 0, and a tap on it opens the event's description.
        row(compra.findViewById(R.id.tiketsRecyclerView), 0).findViewById(R.id.nomeEvento).performClick();

        DescrizioneEventoActivity descrizione = next(compra, DescrizioneEventoActivity.class);
        // The venue loads after the screen opens, so the test waits for it.
        waitUntil(() -> !text(descrizione, R.id.luogo).isEmpty());
        assertEquals("[Descrizione evento, Palazzo dei Congressi, Piazza Kennedy 1, Roma (RM), Regole: ingresso dalle 9., "
                + "diamante | Italia, MARCO BIANCHI, Relatore ospite.]", screen(descrizione));
    }

    @Test
    public void anUnknownEventClosesAfterTheError() {
        loadData("data/shop.json");
        storeUser("anna@example.com", "Segreta1");
        // Event 99 is not in the shop data, so the screen shows an error.
        DescrizioneEventoActivity descrizione = open(DescrizioneEventoActivity.class, DescrizioneEventoActivity.open(app(), 99));
        assertEquals("Evento non trovato", alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the error closes the screen.
        assertTrue(descrizione.isFinishing());
    }
}
