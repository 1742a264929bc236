/*
 * Checks the Open calendar screen. It holds two fragments with the same list id, one for live
 * events and one for online events, chosen by a tab bar. The tests cover navigation and flyer
 * links, the Google Maps check, search filtering, a level restriction on online links, and how the
 * event counts decide which tab or empty state shows. They also check that an answer arriving
 * after recreation is dropped, and that paging stops after a short page. Data comes from the
 * content file or from JSON members loaded into the server.
 */
package it.talnolia.mobile.n21.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.OpenListActivityNav;
import it.talnolia.mobile.n21.fragments.OpenFragment;
import it.talnolia.mobile.n21.k.Constants;

/** J33: the "Open" calendar, live and online. */
public class OpenCalendarTest extends ContentTestCase {

    /**
     * Both fragments use R.id.opensRecyclerView, so the list must be looked up inside the chosen
     * fragment's view rather than in the activity.
     */
    private static RecyclerView list(OpenListActivityNav screen, int fragment) {
        return screen.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.opensRecyclerView);
    }

    @Test
    public void browsesLiveAndOnlineOpens() {
        loginAnna();
        OpenListActivityNav screen = open(OpenListActivityNav.class);
        // The live list belongs to the fragment with the offline id.
        RecyclerView live = list(screen, R.id.offlineFragment), online = list(screen, R.id.onlineFragment);

        assertTrue(rowsOnce(live, 2).containsAll(Arrays.asList("MI (Open Nord)", "Teatro Nord", "Via Roma 5 - Milano", "TO (Open Ovest)")));
        TabLayout tabs = screen.findViewById(R.id.tabBar);
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // With no Maps launcher registered, the navigation icon shows a "not installed" alert
        // instead of starting an intent.
        row(live, 0).findViewById(R.id.navImg).performClick();
        assertTrue(message(alert()).contains("Google Maps non è installato."));
        alert().dismiss();
        installMaps();
        row(live, 0).findViewById(R.id.navImg).performClick();
        Intent navigation = started();
        // Once Maps is registered, the intent carries a google.navigation query with the venue's
        // coordinates and targets the Maps package.
        assertEquals("google.navigation:q=45.46,9.19", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        ((EditText) screen.findViewById(R.id.searchEditText)).setText("torino");
        // Typing "torino" leaves one of the two live rows; clearing the text brings both back.
        waitUntil(() -> live.getAdapter().getItemCount() == 1);
        assertTrue(visibleTexts(live).contains("TO (Open Ovest)"));
        ((EditText) screen.findViewById(R.id.searchEditText)).setText("");
        rowsOnce(live, 2);

        // Tab index 1 is the online list.
        tabs.getTabAt(1).view.performClick();
        assertTrue(rowsOnce(online, 2).containsAll(Arrays.asList("Webinar", "Masterclass")));
        row(online, 0).findViewById(R.id.navImg).performClick();
        assertEquals("https://meet.example/open311", started().getDataString());
        row(online, 0).findViewById(R.id.flyerImg).performClick();
        Intent flyer = started();
        assertEquals(Intent.ACTION_VIEW, flyer.getAction());
        // The flyer link is Constants.IMG_URL followed by the flyer's file name.
        assertEquals(Constants.IMG_URL + "flyer311.pdf", flyer.getDataString());

        // Taps on rows being changed (no adapter position) do nothing.
        unplacedRow(live, 0).findViewById(R.id.navImg).performClick();
        for (int icon : new int[]{R.id.navImg, R.id.descrImg, R.id.flyerImg})
            unplacedRow(online, 0).findViewById(icon).performClick();
        // None of the taps on position-less rows queued an intent.
        assertNull(started());
    }

    @Test
    public void aPageAnsweringAfterTheScreenIsRecreatedIsDropped() {
        loginAnna();
        // Built through a controller instead of open, so the same screen can be recreated below.
        ActivityController<OpenListActivityNav> screen = Robolectric.buildActivity(OpenListActivityNav.class).setup();
        settle();
        ((OpenFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.offlineFragment)).getOpens(0);
        awaitAnswers();
        screen.recreate();
        // The recreated screen still ends with two live rows, so the late answer did not add to or
        // break the new list.
        assertTrue(rowsOnce(list(screen.get(), R.id.offlineFragment), 2).contains("MI (Open Nord)"));
    }

    @Test
    public void onlineLinkNeedsTheOpensLevel() {
        loginAnna();
        OpenListActivityNav screen = open(OpenListActivityNav.class);
        ((TabLayout) screen.findViewById(R.id.tabBar)).getTabAt(1).view.performClick();
        RecyclerView online = list(screen, R.id.onlineFragment);
        rowsOnce(online, 2);

        // The second online event is reserved to a higher level than the user's; the link is
        // refused with an alert and no intent.
        row(online, 1).findViewById(R.id.navImg).performClick();
        assertTrue(message(alert()).contains("Riservato ai Diamanti"));
        assertNull(started());
        alert().dismiss();
        // The description icon is guarded by the same level check.
        row(online, 1).findViewById(R.id.descrImg).performClick();
        assertTrue(message(alert()).contains("Riservato ai Diamanti"));
    }

    @Test
    public void countersPickTheTabs() {
        // With one online event and no live ones, the online list shows and the tab bar is hidden.
        loginAnnaWith("\"opens\": [{\"id\": 311, \"opentype\": \"online\", \"opendate\": \"+4d\", \"incontro\": \"webinar\"}]");
        OpenListActivityNav onlineOnly = open(OpenListActivityNav.class);
        assertTrue(rowsOnce(list(onlineOnly, R.id.onlineFragment), 1).contains("Webinar"));
        assertTrue(list(onlineOnly, R.id.onlineFragment).isShown());
        assertEquals(View.GONE, onlineOnly.findViewById(R.id.tabBar).getVisibility());

        // Reloading with the user alone makes the next screen find no events: the empty layout
        // shows and neither list is visible.
        server.load("{\"users\": [" + ANNA + "]}");
        OpenListActivityNav none = open(OpenListActivityNav.class);
        View empty = none.findViewById(R.id.emptyLayout);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertFalse(list(none, R.id.offlineFragment).isShown() || list(none, R.id.onlineFragment).isShown());
    }

    @Test
    public void pagesLoadWhileScrollingUntilAShortPage() {
        loginAnnaWith(liveOpens(25));
        OpenListActivityNav screen = open(OpenListActivityNav.class);
        RecyclerView live = list(screen, R.id.offlineFragment);
        // With 25 live events on the server the first page brings 20 rows.
        rowsOnce(live, 20);

        // Scrolling past the end asks for the next page; that answer holds the remaining 5.
        live.scrollBy(0, 100000);
        awaitAnswers();
        // More opens appear before the short second page reaches the screen: the list still ends there.
        server.load("{\"users\": [" + ANNA + "], " + liveOpens(45) + "}");
        waitUntil(() -> live.getAdapter().getItemCount() == 25);
        live.scrollBy(0, 100000);
        // The 5-row page was shorter than the first page's 20, so scrolling again requests nothing
        // and the count stays at 25 even though the server now has 45.
        settle();
        assertEquals(25, live.getAdapter().getItemCount());
    }

    /** Google Maps on the phone, as getLaunchIntentForPackage finds it. */
    private static void installMaps() {
        // Registers a launcher activity for the Maps package, so a launch-intent lookup for it
        // succeeds.
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "com.google.android.maps.MapsActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(maps.activityInfo.packageName), maps);
    }

    /** n upcoming live opens, one an hour. */
    private static String liveOpens(int n) {
        // For example, liveOpens(2) gives ids 1001 and 1002, dated one and two hours ahead, in
        // halls "Sala 1" and "Sala 2" in Rome. The output is a JSON "opens" member ready for
        // loginAnnaWith or server.load.
        StringBuilder opens = new StringBuilder();
        for (int i = 1; i <= n; i++)
            opens.append(i > 1 ? "," : "").append(String.format("{\"id\": %d, \"opentype\": \"live\", \"opendate\": \"+%dh\", \"name\": \"Open %d\","
                    + " \"venue\": {\"name\": \"Sala %d\", \"city\": \"Roma\", \"province\": \"RM\"}}", 1000 + i, i, i, i));
        return "\"opens\": [" + opens + "]";
    }
}
