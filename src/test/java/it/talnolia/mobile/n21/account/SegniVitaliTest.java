/*
 * Tests the monthly points screen, reached from the home grid or opened directly, for anna, who is
 * not a cliente. loadPoints fills the placeholders of account.json with this month, the month
 * before and a personal SP value and loads the result; loading again mid-test changes what the
 * server answers, which is how a refresh is shown to fetch new values. points reads the eight
 * value fields, and pull makes a real pull-down gesture and then calls the refresh listener by
 * hand. The tests cover the tile opening the screen, refreshing, the nine-month picker, a month
 * with no data, and a pull while offline.
 */
package it.talnolia.mobile.n21.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.MainActivityNav;

/** J27: the monthly points (Segni vitali) of a user who is not a cliente. */
public class SegniVitaliTest extends AccountTestCase {

    /**
     * Personal SP, CEP, BBS and WES values, then the same four for the group, in the order the
     * expected lists use.
     */
    private static final int[] VALUES = {R.id.spValue, R.id.cepValue, R.id.bbsValue, R.id.wesValue,
            R.id.spValueGruppo, R.id.cepValueGruppo, R.id.bbsValueGruppo, R.id.wesValueGruppo};

    /** account.json with its bonus rows in this month (personal SP points sp) and the month before. */
    private static void loadPoints(int sp) {
        // Each quoted placeholder is replaced with a bare number, so the JSON gets numeric values:
        // with sp 120, "$SP" with its quotes becomes 120.
        YearMonth now = YearMonth.now(ZoneId.of("CET")), before = now.minusMonths(1);
        server.load(resource("data/account.json").replace("\"$SP\"", "" + sp)
                .replace("\"$M0\"", "" + now.getMonthValue()).replace("\"$Y0\"", "" + now.getYear())
                .replace("\"$M1\"", "" + before.getMonthValue()).replace("\"$Y1\"", "" + before.getYear()));
    }

    private static List<String> points(MainActivityNav screen) {
        List<String> shown = new ArrayList<>();
        for (int id : VALUES)
            shown.add(((TextView) screen.findViewById(id)).getText().toString());
        return shown;
    }

    /** The picker's label of a month, as "Marzo 2026". */
    private static String label(YearMonth month) {
        String text = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ITALIAN));
        // Italian month names format lower-case, so the first letter is upper-cased to match the
        // picker.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    private static String shownMonth(Spinner months) {
        return ((TextView) months.getSelectedView()).getText().toString();
    }

    /**
     * A person's pull-down gesture on the list. The layout then calls its listener when the
     * indicator's view animation ends, a callback that Robolectric never makes, so it is made here.
     */
    private static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Pressed 10 px from the top, moved 60 px down ten times to 610 and lifted there: a 600 px
        // pull.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 610, 0));
        // The pull is long enough for the layout to start refreshing on its own.
        assertTrue(layout.isRefreshing());
        // mListener is the library's own private field; idle then runs what the listener posted.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        idle();
    }

    @Test
    public void homeTileShowsThisMonthsPointsRefreshesAndShowsAnotherMonth() {
        loadPoints(120);
        storeUser("anna@example.com", PASSWORD);
        HomeActivity home = open(HomeActivity.class);
        // Position 16 of the home grid is checked to be the points tile before it is tapped.
        RecyclerView.ViewHolder tile = row(home.findViewById(R.id.homeRecyclerView), 16);
        assertEquals("Segni vitali", ((TextView) tile.itemView.findViewById(R.id.testo)).getText().toString());
        tile.itemView.performClick();

        MainActivityNav screen = next(home, MainActivityNav.class);
        Spinner months = screen.findViewById(R.id.monthSpinner);
        // Waits for the first answer; the picker starts on the current month.
        waitUntil(() -> "120".equals(points(screen).get(0)));
        assertEquals(label(YearMonth.now(ZoneId.of("CET"))), shownMonth(months));
        assertEquals(List.of("120", "30", "5", "2", "900", "300", "50", "20"), points(screen));

        // New data is loaded before the pull, so the refreshed value 150 can only come from a new
        // request.
        loadPoints(150);
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swiperefresh);
        pull(refresh);
        waitUntil(() -> "150".equals(points(screen).get(0)));
        // The indicator stops once the answer has been shown.
        assertFalse(refresh.isRefreshing());

        // Position 4 is the current month, so position 5 is the month before, whose SP is 80.
        select(months, 5);
        waitUntil(() -> "80".equals(points(screen).get(0)));
        assertEquals(label(YearMonth.now(ZoneId.of("CET")).minusMonths(1)), shownMonth(months));
        assertEquals(List.of("80", "10", "1", "0", "700", "200", "40", "10"), points(screen));
    }

    @Test
    public void pickerRunsFromFourMonthsAheadToFourBackAndAMonthWithoutDataShowsZeros() {
        loadPoints(120);
        storeUser("anna@example.com", PASSWORD);
        MainActivityNav screen = open(MainActivityNav.class);
        Spinner months = screen.findViewById(R.id.monthSpinner);
        YearMonth now = YearMonth.now(ZoneId.of("CET"));
        List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
        // Nine labels, from four months ahead down to four back, with the current month at index
        // 4.
        for (int i = 4; i >= -4; i--)
            expected.add(label(now.plusMonths(i)));
        for (int i = 0; i < months.getCount(); i++)
            shown.add(((TextView) months.getAdapter().getDropDownView(i, null, months)).getText().toString());
        assertEquals(expected, shown);
        assertEquals(4, months.getSelectedItemPosition());

        waitUntil(() -> "120".equals(points(screen).get(0)));
        // Position 0 is four months ahead, a month the data set has no rows for, so every value
        // shows 0.
        select(months, 0);
        waitUntil(() -> "0".equals(points(screen).get(0)));
        assertEquals(List.of("0", "0", "0", "0", "0", "0", "0", "0"), points(screen));
    }

    @Test
    public void pullingOfflineStopsTheIndicatorWithoutAsking() {
        loadPoints(120);
        storeUser("anna@example.com", PASSWORD);
        MainActivityNav screen = open(MainActivityNav.class);
        waitUntil(() -> "120".equals(points(screen).get(0)));
        loadPoints(150);
        // With no active network the device counts as offline.
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        SwipeRefreshLayout refresh = screen.findViewById(R.id.swiperefresh);
        pull(refresh);
        // The pull stops the indicator and the values stay at 120, though the server would now
        // answer 150.
        assertFalse(refresh.isRefreshing());
        assertEquals("120", points(screen).get(0));
    }
}
