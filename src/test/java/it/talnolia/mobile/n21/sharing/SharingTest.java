/*
 * Drives the track-sharing screens on the sharing data with two users. The tests cover several
 * flows. A share is made from two selected tracks through the guest form, disclaimer and
 * confirmation. Selection stops at the credits and credit products are offered. Shares are listed
 * with coloured validity dots, an invitation is resent and a share's detail is opened. Taps on
 * unplaced rows are ignored, the empty label shows, and tracks are added to an existing share. The
 * helpers lay rows out on a 1080×1920 area, start the next screen with its controller, replay the
 * system's result delivery and read the text given to the share sheet.
 */
package it.talnolia.mobile.n21.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.CondividiTracceAdapter;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.AddTracceShareActivity;
import it.talnolia.mobile.n21.activities.FormDatiCondivisioneActivity;
import it.talnolia.mobile.n21.activities.ProdottiActivity;
import it.talnolia.mobile.n21.activities.ShareActivity;
import it.talnolia.mobile.n21.activities.ShareDetailActivity;
import it.talnolia.mobile.n21.adapters.ShareDetailsAdapter;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

/**
 * Sharing tracks with guests (J14-J17) on data/sharing.json: Anna (2 credits) owns four sharable
 * tracks; her share VALIDO01 holds track 201 (valid) and 202 (expired), SCADUTO1 is expired.
 */
public class SharingTest extends AppTestCase {

    @Test
    public void sharesTwoTracksSpendsTheCreditsAndOffersTheCode() {
        // The controller is kept because backTo must drive the share screen through stop, restart
        // and resume once the form finishes.
        ActivityController<ShareActivity> shareScreen = shareScreenOf("anna@example.com");
        ShareActivity share = shareScreen.get();
        RecyclerView tracks = share.findViewById(R.id.tracceRecyclerView);
        row(tracks, 0).performClick();
        row(tracks, 1).performClick();
        share.findViewById(R.id.condividiButton).performClick();
        // peek leaves the intent in place, so next() below still finds the form that was started
        // for result.
        assertEquals(12, shadowOf(share).peekNextStartedActivityForResult().requestCode);

        FormDatiCondivisioneActivity form = next(share, FormDatiCondivisioneActivity.class);
        Button send = form.findViewById(R.id.condividiButton);
        ((EditText) form.findViewById(R.id.nomeEditText)).setText("Elena");
        ((EditText) form.findViewById(R.id.cognomeEditText)).setText("Gialli");
        ((EditText) form.findViewById(R.id.emailEditText)).setText("elena@example");
        // With "elena@example" the send button stays disabled; adding ".com" enables it, so the
        // form checks the address before allowing a send.
        assertFalse(send.isEnabled());
        ((EditText) form.findViewById(R.id.emailEditText)).setText("elena@example.com");
        assertTrue(send.isEnabled());
        send.performClick();
        // Accepting the first dialog is what leads to the success dialog checked next.
        press(alert(), DialogInterface.BUTTON_POSITIVE);          // disclaimer
        Dialog done = alert();
        assertTrue(texts(done).contains(form.getString(R.string.share_ok_msg)));
        press(done, DialogInterface.BUTTON_POSITIVE);

        backTo(shareScreen, form);
        // Two credits and two tracks: the stored user's remaining credits reach 0 once the share
        // screen has handled the result.
        waitUntil(() -> SharedPreferencesManager.getInstance().getUserLogged(app()).getCreditiresidui() == 0);
        assertTrue(((TextView) share.findViewById(R.id.infoCreditiTextView)).getText().toString().startsWith("Crediti residui 0"));
        String text = sharedText();
        RecyclerView shares = share.findViewById(R.id.condivisioniRecyclerView);
        // The list goes from the two shares in the data to three, with the new one in position 0.
        waitUntil(() -> shares.getAdapter().getItemCount() == 3);
        List<String> newest = visibleTexts(row(shares, 0));
        assertTrue(newest.toString(), newest.get(0).endsWith("Elena Gialli"));
        // The code is the last space-separated word of the row's third text, e.g. "Codice di
        // condivisione: VALIDO01" gives "VALIDO01". The shared message must quote that same code.
        String code = newest.get(2).substring(newest.get(2).lastIndexOf(' ') + 1);
        assertTrue(text, text.startsWith("Anna Neri ha condiviso") && text.contains("codice " + code));
    }

    @Test
    public void selectionStopsAtTheCreditsAndOffersCreditProducts() {
        ShareActivity share = shareScreenOf("anna@example.com").get();
        RecyclerView tracks = share.findViewById(R.id.tracceRecyclerView);
        row(tracks, 0).performClick();
        row(tracks, 1).performClick();
        // The third click goes past the 2 credits: a warning appears, the selection stays at two,
        // and sharing those two is still allowed.
        row(tracks, 2).performClick();

        Dialog warning = alert();
        assertTrue(texts(warning).contains(share.getString(R.string.crediti_insufficienti)));
        assertEquals(2, ((CondividiTracceAdapter) tracks.getAdapter()).getTracksSelected().size());
        assertTrue(share.findViewById(R.id.condividiButton).isEnabled());

        press(warning, DialogInterface.BUTTON_POSITIVE);           // acquista_licenza_sharing
        // The products screen that opens lists the credit product but not the book.
        ProdottiActivity prodotti = next(share, ProdottiActivity.class);
        List<String> shown = visibleTexts(prodotti.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Dieci crediti di condivisione"));
        assertFalse(shown.contains("Libro di prova"));
    }

    @Test
    public void listsMySharesWithValidityAndResendsTheInvitation() {
        ShareActivity share = shareScreenOf("anna@example.com").get();
        ((TabLayout) share.findViewById(R.id.tabBar)).getTabAt(1).select();
        RecyclerView shares = share.findViewById(R.id.condivisioniRecyclerView);
        // Tab 1 shows the shares; the data holds two for Anna.
        waitUntil(() -> shares.getAdapter().getItemCount() == 2);

        assertTrue(visibleTexts(row(shares, 0)).contains("Codice di condivisione: VALIDO01"));
        // The expected filter is rebuilt by dot(), and PorterDuffColorFilter compares by colour
        // and mode. So equality means the first share's dot is green and the second, expired one's
        // is red.
        assertEquals(dot(share, R.color.green_valid), ((ImageView) row(shares, 0).findViewById(R.id.pallinoValidita)).getColorFilter());
        assertEquals(dot(share, R.color.red_app), ((ImageView) row(shares, 1).findViewById(R.id.pallinoValidita)).getColorFilter());

        row(shares, 0).findViewById(R.id.condividiButton).performClick();
        // Resending goes through the same chooser, and its text carries the row's code.
        assertTrue(sharedText().contains("codice VALIDO01"));

        row(shares, 0).performClick();
        ShareDetailActivity detail = next(share, ShareDetailActivity.class);
        RecyclerView list = detail.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        List<String> first = visibleTexts(row(list, 0));
        // The detail's first row shows the track name and its 40% value from the data.
        assertTrue(first.toString(), first.contains("Primo passo") && first.contains("40%"));
    }

    @Test
    public void aTapOnAShareNotYetPlacedDoesNothing() {
        RecyclerView shares = shareScreenOf("anna@example.com").get().findViewById(R.id.condivisioniRecyclerView);
        waitUntil(() -> shares.getAdapter().getItemCount() == 2);
        View row = unplacedRow(shares, 0);
        row.performClick();
        row.findViewById(R.id.condividiButton).performClick();
        // Neither the row nor its share button may start any activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withoutSharesTheEmptyLabelShows() {
        ShareActivity share = shareScreenOf("bruno@example.com").get();
        ((TabLayout) share.findViewById(R.id.tabBar)).getTabAt(1).select();
        // Bruno has no shares, so the label must turn visible once the list load ends.
        waitUntil(() -> share.findViewById(R.id.noTracceCondivise).getVisibility() == View.VISIBLE);
    }

    @Test
    public void addsExpiredAndUnsharedTracksToAShareWithinTheCredits() {
        ShareActivity share = shareScreenOf("anna@example.com").get();
        ((TabLayout) share.findViewById(R.id.tabBar)).getTabAt(1).select();
        RecyclerView shares = share.findViewById(R.id.condivisioniRecyclerView);
        waitUntil(() -> shares.getAdapter().getItemCount() == 2);
        row(shares, 0).performClick();
        ActivityController<ShareDetailActivity> detailScreen = nextScreen(ShareDetailActivity.class);
        ShareDetailActivity detail = detailScreen.get();
        RecyclerView shared = detail.findViewById(R.id.recyclerView);
        waitUntil(() -> shared.getAdapter().getItemCount() == 2);

        detail.findViewById(R.id.aggiungiTracceButton).performClick();
        AddTracceShareActivity add = next(detail, AddTracceShareActivity.class);
        RecyclerView offered = add.findViewById(R.id.recyclerView);
        // 201 is still valid in the share; 202 expired there, 203 and 204 were never shared.
        assertEquals(3, offered.getAdapter().getItemCount());
        assertEquals("Secondo passo", visibleTexts(row(offered, 0)).get(0));
        assertEquals("Terzo passo", visibleTexts(row(offered, 1)).get(0));
        row(offered, 0).performClick();
        row(offered, 1).performClick();
        row(offered, 2).performClick();
        // On this screen going past the credits shows a toast, not a dialog, and the selection
        // stays at two.
        assertEquals(add.getString(R.string.crediti_insufficienti), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((CondividiTracceAdapter) offered.getAdapter()).getTracksSelected().size());
        add.findViewById(R.id.aggiungiTracceButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // the progress HUD until the answer
        press(alert(), DialogInterface.BUTTON_POSITIVE);          // tracce_aggiunte_msg

        backTo(detailScreen, add);
        // Both credits are spent on the two added tracks.
        assertEquals(0, (int) SharedPreferencesManager.getInstance().getUserLogged(app()).getCreditiresidui());
        // With no credits left, the add button is disabled on return.
        assertFalse(detail.findViewById(R.id.aggiungiTracceButton).isEnabled());
        // 201 was already valid; the two added tracks make three valid ones.
        waitUntil(() -> ((ShareDetailsAdapter) shared.getAdapter()).getTracks().stream().filter(Track::valida).count() == 3);
    }

    // ---- helpers ----

    /** Logs the user in and opens the share screen (Home's SHARE tile), its lists loaded. */
    private static ActivityController<ShareActivity> shareScreenOf(String email) {
        loadData("data/sharing.json");
        storeUser(email, "Segreta1");
        ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class).setup();
        RecyclerView tracks = c.get().findViewById(R.id.tracceRecyclerView);
        // Waits until either rows exist or the noTracce label shows, so users with and without
        // tracks both get a loaded screen.
        waitUntil(() -> tracks.getAdapter().getItemCount() > 0 || c.get().findViewById(R.id.noTracce).getVisibility() == View.VISIBLE);
        return c;
    }

    /** A row of a list, laid out as on a phone screen. */
    private static View row(RecyclerView list, int position) {
        // Idling first lets pending adapter updates land before the layout pass.
        idle();
        // The height of 1920 is lower than the shared 5000 layout, so only rows that fit are
        // bound. For rows beyond that, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen started next, kept with its controller so it can be returned to. */
    private static <T extends Activity> ActivityController<T> nextScreen(Class<T> expected) {
        Intent[] started = new Intent[1];
        // A one-slot array carries the intent out of the lambda, since a lambda may capture only
        // effectively final locals.
        waitUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // The activity is built from the intent that was actually started, so it gets the same
        // extras. Its controller is returned for later use with backTo.
        ActivityController<T> c = Robolectric.buildActivity(expected, started[0]).setup();
        idle();
        return c;
    }

    /** The system's return from a finished screen to the one that started it for result. */
    private static void backTo(ActivityController<? extends Activity> caller, Activity finished) {
        waitUntil(finished::isFinishing);
        // The steps pause, stop, restart, result, resume follow the order in which Android returns
        // to an activity that started another for result.
        caller.pause().stop().restart();
        // Hands the caller the finished screen's result code and data, as onActivityResult would
        // receive them.
        shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        caller.resume();
        idle();
    }

    /** The text handed to the Android share sheet. */
    private static String sharedText() {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        // The message is wrapped in a chooser; EXTRA_INTENT holds the inner ACTION_SEND intent
        // whose EXTRA_TEXT is returned.
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private static List<String> texts(Dialog dialog) {
        return visibleTexts(dialog.getWindow().getDecorView());
    }

    private static PorterDuffColorFilter dot(Activity a, int color) {
        // SRC_ATOP has to match the mode used on the row's dot, or equals fails even when the
        // colour is right.
        return new PorterDuffColorFilter(ContextCompat.getColor(a, color), PorterDuff.Mode.SRC_ATOP);
    }
}
