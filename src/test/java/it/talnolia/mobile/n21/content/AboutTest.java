/*
 * Checks the about screen: after the user logs in with the content data set, it shows the version
 * label and a four-row list. Tapping each row, top to bottom, must start one view intent. The
 * label and URL of each row are then compared, in order, with the expected pairs.
 */
package it.talnolia.mobile.n21.content;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.AboutActivity;

/** J38: the app version and the four about links. */
public class AboutTest extends ContentTestCase {

    @Test
    public void showsTheVersionAndOpensTheFourLinks() {
        // Loads data/content.json and stores the user's credentials, so the screen opens as a
        // logged-in user.
        loginAnna();
        AboutActivity about = open(AboutActivity.class);
        assertEquals("V. 2.1.5", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
        RecyclerView rows = about.findViewById(R.id.aboutRecyclerView);
        assertEquals(4, rows.getAdapter().getItemCount());

        List<String> opened = new ArrayList<>();
        // If a tap starts nothing, started() returns null and the getAction call below fails the
        // test.
        for (int i = 0; i < 4; i++) {
            TextView link = (TextView) row(rows, i);
            link.performClick();
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Each entry joins the row's label and the opened URL, so one list comparison checks
            // both the pairing and the order.
            opened.add(link.getText() + " " + view.getDataString());
        }
        assertEquals(Arrays.asList("Termini e condizioni https://app.example/termini.html", "Informativa Privacy https://static.app.example/informativa.html",
                "Chi siamo https://static.app.example/chi-siamo.html", "Vai al sito https://app.example/#!/"), opened);
    }
}
