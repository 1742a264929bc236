/*
 * Checks the side bar for a logged-in user on Home. Each row of its recycler view must carry the
 * expected label, and clicking it must start the matching activity. The drawer is opened and the
 * looper idled before any row is read. Rows are counted from 1 because position 0 is the header.
 */
package it.talnolia.mobile.n21.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CarteActivity;
import it.talnolia.mobile.n21.activities.CategorieAcquistiActivity;
import it.talnolia.mobile.n21.activities.EventiActivityNav;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.LeadersActivity;
import it.talnolia.mobile.n21.activities.ListaBraniActivityNav;
import it.talnolia.mobile.n21.activities.MainActivityNav;
import it.talnolia.mobile.n21.activities.NewsActivityNav;
import it.talnolia.mobile.n21.activities.OpenListActivityNav;
import it.talnolia.mobile.n21.activities.ProfiloActivityNav;
import it.talnolia.mobile.n21.activities.ProssimiEventiActivity;

/** The side bar of every NavBase screen: each row opens its screen, by position (rows of a non-cliente). */
public class SideBarTest extends SessionTestCase {

    @Test
    public void eachRowOpensItsScreen() {
        loadData("data/session.json");
        storeUser("anna@example.com", "Segreta1");
        HomeActivity home = open(HomeActivity.class);
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        idle();
        RecyclerView bar = home.findViewById(R.id.sideBarRecycleView);

        // The two lists are parallel: entry i of screens is what row i + 1 must start, and entry i
        // of labels is that row's text. For example, i = 3 pairs ListaBraniActivityNav with
        // "Libreria" on row 4.
        List<Class<? extends Activity>> screens = List.of(ProfiloActivityNav.class, CarteActivity.class, ProssimiEventiActivity.class,
                ListaBraniActivityNav.class, EventiActivityNav.class, OpenListActivityNav.class, NewsActivityNav.class,
                CategorieAcquistiActivity.class, MainActivityNav.class, LeadersActivity.class);
        List<String> labels = List.of("Profilo", "Carte", "Prossimi eventi", "Libreria", "Ticket", "Open", "News", "Acquista", "Segni vitali", "Leaders");
        for (int i = 0; i < screens.size(); i++) {
            // Row 0 of the list is the header.
            assertEquals(labels.get(i), ((TextView) row(bar, i + 1).findViewById(R.id.label)).getText().toString());
            // row lays the list out on a 1080×5000 area on each call, tall enough for the lower
            // rows to be bound as well.
            row(bar, i + 1).performClick();
            // getNextStartedActivity removes the intent it returns, so each turn sees only what
            // its own click started. The label is the failure message.
            assertEquals(labels.get(i), screens.get(i).getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
