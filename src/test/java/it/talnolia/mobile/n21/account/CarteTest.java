/*
 * Drives the saved-cards screen as the user anna from the account.json data set: the list and its
 * preferred marker, a tap moving the preference, left swipes deleting cards down to the empty
 * state, and the add-card dialog. The data set is loaded and the user stored before the screen
 * opens, and each assertion waits for the list to reach its expected size, since rows change only
 * after network answers. Deletions are confirmed by asking the server for the saved cards
 * directly.
 */
package it.talnolia.mobile.n21.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CarteActivity;
import it.talnolia.mobile.n21.dao.StripeCard;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;

/** J30: the saved payment cards, the preferred one, deleting by swipe, adding through Stripe. */
public class CarteTest extends AccountTestCase {

    private static RecyclerView cards(CarteActivity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The adapter is checked for null first, because the list may not have one yet when the
        // wait starts.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    private static CarteActivity openCards() {
        // The data must be in the server before storeUser, since storing the user goes through the
        // server's login.
        loadData("data/account.json");
        storeUser("anna@example.com", PASSWORD);
        return open(CarteActivity.class);
    }

    private static int selector(RecyclerView list, int position) {
        // The selector image shows carta_on for the preferred card and carta_off for the others.
        return imageOf(row(list, position).itemView.findViewById(R.id.selettore));
    }

    /** A person's finger dragging the row across the list to the left. */
    private static void swipeLeft(RecyclerView list, int position) {
        View item = row(list, position).itemView;
        // The finger starts at the row's vertical middle, 10 px inside the right edge, and each of
        // the ten moves goes a tenth of the width further left; with a width of 400 it starts at
        // 390 and the last move ends at 390 - 400 = -10, fully across the list.
        float y = item.getTop() + item.getHeight() / 2f, x = list.getWidth() - 10, width = list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * width / 10, y, 0));
        // Lifted 10 ms after the last move, at the same final x.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - width, y, 0));
        // Moves the looper clock one second ahead so the tasks the gesture posted with delays,
        // such as the swipe-away animation, all run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listsCardsMakesATappedOnePreferredAndDeletesASwipedOne() throws IOException {
        CarteActivity screen = openCards();
        RecyclerView list = cards(screen, 2);
        // Each row reads brand, the last four digits and the expiry; the first card starts as the
        // preferred one.
        assertEquals(List.of("Visa", "xx 4242", "07/2031"), visibleTexts(row(list, 0).itemView));
        assertEquals(List.of("MasterCard", "xx 4444", "12/2030"), visibleTexts(row(list, 1).itemView));
        assertEquals(R.drawable.carta_on, selector(list, 0));
        assertEquals(R.drawable.carta_off, selector(list, 1));

        row(list, 1).itemView.performClick();
        // Waits instead of asserting, since the icon may only change once the server has answered.
        waitUntil(() -> selector(list, 1) == R.drawable.carta_on);
        assertEquals(R.drawable.carta_off, selector(list, 0));

        swipeLeft(list, 0);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("MasterCard", "xx 4444", "12/2030"), visibleTexts(row(list, 0).itemView));
        // Asks the server for user 1's cards, so the check covers what was really deleted and that
        // the remaining card became preferred.
        List<StripeCard> saved = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .getUserCardsPaymentMethod(1).execute().body();
        assertEquals(1, saved.size());
        assertEquals("pm_mc", saved.get(0).getId());
        assertTrue(saved.get(0).isPreferred());

        // Deleting the last card hides the list and shows the no-cards message.
        swipeLeft(list, 0);
        waitUntil(() -> screen.findViewById(R.id.noCardsTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aSecondTapOnAddReplacesTheCardDialog() {
        CarteActivity screen = openCards();
        cards(screen, 2);
        screen.findViewById(R.id.addCartaButton).performClick();
        Dialog first = dialog();
        // A quick second tap, before the dialog's window takes the touches.
        screen.findViewById(R.id.addCartaButton).performClick();
        idle();
        assertFalse(first.isShowing());
        assertTrue(dialog().isShowing());
        // A single fragment left proves the second tap replaced the dialog rather than stacking a
        // second one.
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anIncompleteCardKeepsTheDialogAndACompleteOneIsReportedWhenStripeCannotBeReached() {
        CarteActivity screen = openCards();
        cards(screen, 2);
        screen.findViewById(R.id.addCartaButton).performClick();
        Dialog insert = dialog();
        EditText number = insert.findViewById(com.stripe.android.R.id.card_number_edit_text);
        // Only eight digits leave the card incomplete, so the insert button keeps the dialog open.
        number.setText("4242 4242");
        insert.findViewById(R.id.insertCardButton).performClick();
        idle();
        assertTrue(insert.isShowing());

        number.setText("4242 4242 4242 4242");
        ((EditText) insert.findViewById(com.stripe.android.R.id.expiry_date_edit_text)).setText("12/34");
        ((EditText) insert.findViewById(com.stripe.android.R.id.cvc_edit_text)).setText("123");
        insert.findViewById(R.id.insertCardButton).performClick();
        // Stripe's own service is not reachable from the test, so a complete card ends in the
        // connection toast and the dialog closes.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("check your internet connection"));
        assertFalse(insert.isShowing());
        // The failed add leaves the list at its two cards.
        assertEquals(2, cards(screen, 2).getAdapter().getItemCount());
    }
}
