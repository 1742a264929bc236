/*
 * Walks the "Acquista" entry of Home's side bar to the purchase hub and checks each button there.
 * The three section buttons open a taxonomy list for their section, the featured button opens the
 * featured products, and the search field opens the screen that fits what is found.
 */
package it.talnolia.mobile.n21.shop;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CategorieAcquistiActivity;
import it.talnolia.mobile.n21.activities.CompraBigliettoActivity;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.ProdottiActivity;
import it.talnolia.mobile.n21.activities.SottoCategorieActivity;

public class PurchaseHubTest extends ShopTestCase {

    @Test
    public void theSideBarHubOpensCategoriesFeaturedAndSearch() {
        HomeActivity home = home("anna@example.com");
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        // The drawer is opened first so that its rows get laid out.
        RecyclerView sideBar = home.findViewById(R.id.sideBarRecycleView);
        // Row 8 of the side bar is "Acquista".
        assertEquals("[Acquista]", visibleTexts(row(sideBar, 8)).toString());
        // The click goes on the row's inner R.id.row view, not on the item view itself.
        row(sideBar, 8).findViewById(R.id.row).performClick();
        CategorieAcquistiActivity hub = next(home, CategorieAcquistiActivity.class);

        hub.findViewById(R.id.bsmButton).performClick();
        SottoCategorieActivity bsm = next(hub, SottoCategorieActivity.class);
        assertEquals("[Libri]", visibleTexts(row(bsm.findViewById(R.id.recyclerViewCategorie), 0)).toString());
        hub.findViewById(R.id.cepButton).performClick();
        SottoCategorieActivity cep = next(hub, SottoCategorieActivity.class);
        assertEquals("[Pacchetti CEP]", visibleTexts(row(cep.findViewById(R.id.recyclerViewCategorie), 0)).toString());
        // The ticket button leads to the "Incontri" section, whose first taxonomy is Convention.
        hub.findViewById(R.id.ticketButton).performClick();
        SottoCategorieActivity incontri = next(hub, SottoCategorieActivity.class);
        assertEquals("[Convention]", visibleTexts(row(incontri.findViewById(R.id.recyclerViewCategorie), 0)).toString());

        hub.findViewById(R.id.vetrinaButton).performClick();
        ProdottiActivity vetrina = next(hub, ProdottiActivity.class);
        // The test waits for row 1 so that both featured products are bound before the list is
        // read.
        row(vetrina.findViewById(R.id.recyclerViewProdotti), 1);
        assertEquals("[Voci, Carla Viola, Biglietto Convention]", visibleTexts(vetrina.findViewById(R.id.recyclerViewProdotti)).toString());

        // The hub searches from the second character; a ticket found opens its event.
        ((EditText) hub.findViewById(R.id.ricercaEditText)).setText("Bi");
        RecyclerView risultati = hub.findViewById(R.id.recyclerViewRicerca);
        // Waiting for the first result also gives time for the two-character search to run.
        row(risultati, 0).performClick();
        assertEquals("[Biglietto Convention]", visibleTexts(risultati).toString());
        // A ticket result opens CompraBigliettoActivity, not a product sheet.
        CompraBigliettoActivity compra = next(hub, CompraBigliettoActivity.class);
        // The event name is read once the first ticket row has been bound.
        row(compra.findViewById(R.id.tiketsRecyclerView), 0);
        assertEquals("Biglietto Convention", text(compra, R.id.nomeEvento));
    }
}
