/*
 * Checks the video search screen. A taxonomy spinner and a search box narrow the list; the search
 * runs only after a 400 ms pause and from the third character. The tests also cover which player
 * URL opens in the WebView and the share link of a sharable video. pause advances the main
 * looper's clock, so debounced work runs at an exact time.
 */
package it.talnolia.mobile.n21.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.RiproduttoreVideoActivity;
import it.talnolia.mobile.n21.activities.ricercavideo.RicercaVideoActivity;

/** J36: videos by taxonomy and term; one plays in the WebView, a sharable one offers its link. */
public class VideoTest extends ContentTestCase {

    /**
     * Moves the main looper's clock forward and runs every task due within that time.
     */
    private static void pause(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void filtersSearchesPlaysAndSharesVideos() {
        loginAnna();
        RicercaVideoActivity screen = open(RicercaVideoActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Leadership in pratica", "Serata di gala", "Parlare in pubblico"), rowsOnce(list, 3));

        Spinner taxonomies = screen.findViewById(R.id.taxonomySpinner);
        // Position 0 is the catch-all entry, so selecting 1 applies the first real taxonomy and
        // leaves two videos.
        assertEquals("Tutte", taxonomies.getAdapter().getItem(0));
        select(taxonomies, 1);
        assertEquals(Arrays.asList("Leadership in pratica", "Parlare in pubblico"), rowsOnce(list, 2));
        ((EditText) screen.findViewById(R.id.searchEditText)).setText("pubblico");
        // Waits out the search delay so the filter runs.
        pause(400);
        assertEquals(Arrays.asList("Parlare in pubblico"), rowsOnce(list, 1));

        row(list, 0).performClick();
        RiproduttoreVideoActivity player = next(screen, RiproduttoreVideoActivity.class);
        // The player loads the server base URL plus "player/video-803" for the chosen video.
        assertEquals(server.baseUrl() + "player/video-803", shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());

        ((EditText) screen.findViewById(R.id.searchEditText)).setText("");
        pause(400);
        rowsOnce(list, 2);
        // The share icon is hidden on a video that cannot be shared.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.share).getVisibility());
        row(list, 0).findViewById(R.id.share).performClick();
        // The share tap starts a chooser; the link is in the EXTRA_TEXT of the wrapped
        // EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://live.videohub.example/shared/u-801", share.getStringExtra(Intent.EXTRA_TEXT));
        // Taps on a row being changed (no adapter position) do nothing.
        unplacedRow(list, 0).performClick();
        unplacedRow(list, 0).findViewById(R.id.share).performClick();
    }

    @Test
    public void searchRunsAfterAPauseFromTheThirdCharacter() {
        loginAnna();
        RicercaVideoActivity screen = open(RicercaVideoActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        rowsOnce(list, 3);
        EditText search = screen.findViewById(R.id.searchEditText);

        search.setText("gala");
        // After 399 ms the search has not run yet, so all three rows remain; one more millisecond
        // triggers it.
        pause(399);
        settle();
        assertEquals(3, list.getAdapter().getItemCount());
        pause(1);
        assertEquals(Arrays.asList("Serata di gala"), rowsOnce(list, 1));

        // Two characters are below the minimum, so even after the full pause the previous result
        // stays on screen.
        search.setText("le");
        pause(400);
        settle();
        assertEquals(Arrays.asList("Serata di gala"), visibleTexts(list));
    }
}
