/*
 * Follows a signed-in user from the home screen's side bar to the upcoming-events list, and then
 * into the purchase screen of one event, checking each screen's rows along the way. Each step taps
 * a view and then takes the activity that tap started, so the steps must run in this order.
 */
package it.talnolia.mobile.n21.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CompraBigliettoActivity;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.ProssimiEventiActivity;

/** J40: upcoming events from the side bar, and buying tickets for one. */
public class ProssimiEventiTest extends EventsTestBase {

    @Test
    public void sideBarListsUpcomingEventsAndBuysTicketsForOne() {
        // Each later position and count in this test depends on this event data and on the
        // signed-in user stored next.
        loadData("data/events.json");
        storeUser("anna@example.com", "Segreta1");
        HomeActivity home = open(HomeActivity.class);
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        RecyclerView side = home.findViewById(R.id.sideBarRecycleView);
        // The side bar's fourth row, at position 3, is the entry for upcoming events.
        assertEquals("[Prossimi eventi]", visibleTexts(row(side, 3)).toString());
        row(side, 3).findViewById(R.id.row).performClick();

        ProssimiEventiActivity prossimi = next(home, ProssimiEventiActivity.class);
        RecyclerView events = prossimi.findViewById(R.id.eventiRecyclerView);
        assertTrue(visibleTexts(row(events, 0)).contains("Online"));
        // The data holds four upcoming events, so position 3 is the last one.
        assertEquals(4, events.getAdapter().getItemCount());
        assertTrue(visibleTexts(row(events, 3)).contains("Rimini"));
        row(events, 3).findViewById(R.id.acquistaButton).performClick();

        CompraBigliettoActivity buy = next(prossimi, CompraBigliettoActivity.class);
        // Reached from the list, the purchase button reads "Aggiungi al carrello"; the one-click
        // path in PushAttendanceTest shows "Acquista biglietti" instead.
        assertEquals("Aggiungi al carrello", ((Button) buy.findViewById(R.id.acquistaBiglietti)).getText().toString());
        assertTrue(visibleTexts(row(buy.findViewById(R.id.tiketsRecyclerView), 0)).contains("Biglietto Seminario Estivo"));
    }
}
