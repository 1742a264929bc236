/*
 * Checks the news screen in two cases. With the standard data set it must show two items, each as
 * title, date and text, and keep the empty layout gone. With a data set holding only the user, it
 * must show the empty layout and an adapter with no items.
 */
package it.talnolia.mobile.n21.content;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.NewsActivityNav;

/** J32: the news list and its empty label. */
public class NewsTest extends ContentTestCase {

    @Test
    public void listsTheNews() {
        loginAnna();
        NewsActivityNav news = open(NewsActivityNav.class);

        assertEquals(Arrays.asList("Nuovo catalogo", "01/06/2024", "Il catalogo estivo è online.", "Convention", "01/05/2024", "Iscrizioni aperte."),
                rowsOnce(news.findViewById(R.id.newsRecyclerView), 2));
        // The empty layout stays gone once rows exist, so it is not shown alongside the list.
        assertEquals(View.GONE, news.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void noNewsShowsTheEmptyLabel() {
        // Passing an empty string loads the user alone; no news collection exists at all.
        loginAnnaWith("");
        NewsActivityNav news = open(NewsActivityNav.class);

        View empty = news.findViewById(R.id.emptyLayout);
        // The test waits for visibility, because the empty state appears only after the answer
        // arrives.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) news.findViewById(R.id.newsRecyclerView)).getAdapter().getItemCount());
    }
}
