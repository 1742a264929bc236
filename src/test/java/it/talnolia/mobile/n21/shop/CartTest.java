/*
 * Tests the cart screen on the shop data. The plus button, trash icon and a left swipe each change
 * the lines, and the screen then shows the server's totals and badge count. A second test checks
 * that only the book and credit lines show a quantity selector. It also checks that removing at
 * quantity one leaves one, confirmed by asking the server's cart. swipeLeft feeds a synthetic drag
 * and advances the main looper between moves, so the gesture arrives paced like a real one.
 */
package it.talnolia.mobile.n21.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CarrelloActivity;

public class CartTest extends ShopTestCase {

    @Test
    public void quantitiesAndRemovalsShowTheServerTotalsAndTheBadge() {
        loadData("data/shop.json");
        storeUser("giulia@example.com", "Segreta1");
        CarrelloActivity carrello = cart(3);
        RecyclerView righe = carrello.findViewById(R.id.carrelloRecyclerView);
        // The total is 2×20 + 12 + 5 + 7 shipping = 64, and the badge of 4 counts 2 + 1 + 1 items.
        assertEquals("[Carrello, 4, Il metodo, Carla Viola, 20.00 €, −, 2, +, Voci, Carla Viola, 15.00 € 12.00 €, "
                + "Crediti condivisione, 5.00 €, −, 1, +, Spese di spedizione: 7.00 €, ACQUISTA ORA 64.00 €, "
                + BOTTOM_BAR + "]", screen(carrello));

        row(righe, 0).findViewById(R.id.addButton).performClick();
        // One more book gives 3×20 + 12 + 5 + 7 = 84, and the badge becomes 5.
        waitUntil(() -> text(carrello, R.id.acquistaButton).equals("ACQUISTA ORA 84.00 €"));
        assertEquals("5", text(carrello, R.id.badgeCarrello));

        row(righe, 1).findViewById(R.id.cestino).performClick();
        waitUntil(() -> righe.getAdapter().getItemCount() == 2);
        // Dropping the 12.00 line leaves 60 + 5 + 7 = 72.
        assertEquals("ACQUISTA ORA 72.00 €", text(carrello, R.id.acquistaButton));

        swipeLeft(righe, row(righe, 1));
        waitUntil(() -> righe.getAdapter().getItemCount() == 1);
        // The swipe removes the credit line, leaving 60 + 7 = 67 with a badge of 3.
        assertEquals("[Carrello, 3, Il metodo, Carla Viola, 20.00 €, −, 3, +, Spese di spedizione: 7.00 €, ACQUISTA ORA 67.00 €, "
                + BOTTOM_BAR + "]",
                screen(carrello));
    }

    @Test
    public void onlyPhysicalAndCreditLinesChangeQuantityAndNeverBelowOne() throws IOException {
        loadData("data/shop.json");
        storeUser("giulia@example.com", "Segreta1");
        CarrelloActivity carrello = cart(3);
        RecyclerView righe = carrello.findViewById(R.id.carrelloRecyclerView);
        int[] selettori = new int[3];
        for (int i = 0; i < 3; i++) selettori[i] = row(righe, i).findViewById(R.id.selettoreQuantita).getVisibility();
        // The visibility constants are joined into strings so one assert compares all three rows
        // at once.
        assertEquals("book, album, credit", View.VISIBLE + "," + View.GONE + "," + View.VISIBLE,
                selettori[0] + "," + selettori[1] + "," + selettori[2]);

        View credito = row(righe, 2);
        credito.findViewById(R.id.removeButton).performClick();
        // Waits until the progress spinner of the update has closed before reading the row.
        waitUntil(ShopTestCase::noDialog); // the progress spinner of the cart update
        assertEquals("1", ((TextView) row(righe, 2).findViewById(R.id.qntyValue)).getText().toString());
        // The server's item counter is still 4, as before the tap, so the minimum of one is also
        // kept server-side.
        assertEquals(4, api().getCarrello(4).execute().body().getItemsCounter());
        assertEquals("ACQUISTA ORA 64.00 €", text(carrello, R.id.acquistaButton));
    }

    /** A finger sliding a row from the right edge to the left edge of the list. */
    static void swipeLeft(RecyclerView list, View row) {
        // y is the row's middle. The drag starts 10 px from the right edge and ten steps of (width
        // − 20)/10 end 10 px from the left. For a width of 1080 that is 1070 down to 10 in steps
        // of 106.
        float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() - 10, step = (list.getWidth() - 20) / 10f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // 16 ms per move, about one frame, gives the touch handling a paced drag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from - i * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        // A further second lets the swipe animation and the resulting removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
