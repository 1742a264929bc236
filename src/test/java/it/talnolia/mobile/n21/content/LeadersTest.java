/*
 * Checks the side bar's Leaders entry. The test opens the drawer on the home screen and taps the
 * row whose label reads Leaders. It then waits for the leaders list to hold two entries, each
 * shown as name and "level | country". A tap on a row without an adapter position must open
 * nothing. A tap on the first row opens the details screen, whose visible texts, trimmed, must be
 * the title, name, level line and description.
 */
package it.talnolia.mobile.n21.content;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;
import java.util.stream.Collectors;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.DettagliLeaderActivity;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.LeadersActivity;

/** J39: the side bar's last row, "Leaders", lists the leaders; one opens its details. */
public class LeadersTest extends ContentTestCase {

    @Test
    public void sideBarLeadersRowListsLeadersAndOpensOne() {
        loginAnna();
        HomeActivity home = open(HomeActivity.class);
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        RecyclerView sideBar = home.findViewById(R.id.sideBarRecycleView);
        // The row at item count minus 2 is the one tapped; the next assertion proves its label is
        // Leaders before the tap.
        View last = row(sideBar, sideBar.getAdapter().getItemCount() - 2);
        assertEquals("Leaders", ((TextView) last.findViewById(R.id.label)).getText().toString());
        last.performClick();

        // next takes the screen started from home as a LeadersActivity, so the test continues on
        // the screen the tap opened.
        LeadersActivity leaders = next(home, LeadersActivity.class);
        RecyclerView list = leaders.findViewById(R.id.leadersRecyclerView);
        // Two rows give four texts, name then "level | country" for each, in list order.
        assertEquals(Arrays.asList("Marco Gialli", "diamante | Italia", "Laura Rossi", "smeraldo | Svizzera"), rowsOnce(list, 2));
        unplacedRow(list, 0).performClick(); // a row being changed (no adapter position): nothing opens
        row(list, 0).performClick();

        DettagliLeaderActivity details = next(leaders, DettagliLeaderActivity.class);
        // Texts are trimmed, so spacing around a label does not change the comparison.
        assertEquals(Arrays.asList("Dettagli leader", "Marco Gialli", "diamante | Italia", "Da vent'anni nel team."),
                visibleTexts(details.getWindow().getDecorView()).stream().map(String::trim).collect(Collectors.toList()));
    }
}
