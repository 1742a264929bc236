/*
 * Walks through the signed-in user's tickets: from the my-tickets cards to each event's list of
 * tickets, then to a single ticket with its barcode, the sharing of a guest's ticket, and joining
 * a digital event once its link is open. Helpers open the tickets screen of a card by its position
 * and read the text handed to the share chooser. Another helper decodes the barcode image with
 * ZXing, so the assertions check what a scanner reads rather than the digits printed on screen.
 * Each helper call starts from a freshly opened events screen.
 */
package it.talnolia.mobile.n21.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.EventiActivityNav;
import it.talnolia.mobile.n21.activities.SingleTicketActivityNav;
import it.talnolia.mobile.n21.activities.TicketsActivityNav;
import it.talnolia.mobile.n21.network.NetworkManager;

/** J24 my tickets and the barcode, J25 sharing a guest's ticket, J26 joining a digital event. */
public class TicketsTest extends EventsTestBase {

    /**
     * Positions of the three cards in the my-tickets list as the event data orders them: an event
     * at a venue, a digital event whose link is already open, and a digital event whose link comes
     * later.
     */
    private static final int LIVE = 0, DIGITAL_OPEN = 1, DIGITAL_LATER = 2;

    @Before
    public void signIn() {
        // The card positions above rely on this data and on this user.
        loadData("data/events.json");
        storeUser("anna@example.com", "Segreta1");
    }

    @Test
    public void myTicketsShowEachPnrWithItsEan13Barcode() throws Exception {
        EventiActivityNav eventi = open(EventiActivityNav.class);
        RecyclerView cards = eventi.findViewById(R.id.eventiRecyclerView);
        assertTrue(visibleTexts(row(cards, DIGITAL_OPEN)).contains("Evento Live Streaming"));
        assertTrue(visibleTexts(row(cards, LIVE)).contains("MiCo"));
        // Three cards in all, matching the three positions above.
        assertEquals(3, cards.getAdapter().getItemCount());
        row(cards, LIVE).findViewById(R.id.card).performClick();

        TicketsActivityNav tickets = next(eventi, TicketsActivityNav.class);
        RecyclerView pnrs = tickets.findViewById(R.id.ticketsRecyclerView);
        assertTrue(visibleTexts(row(pnrs, 0)).contains("Convention di Primavera"));
        // Row 0 is the event header; each following row is one ticket, with the holder marked
        // titolare and a guest marked ospite.
        assertEquals("[Anna Neri, titolare]", visibleTexts(row(pnrs, 1)).toString());
        assertEquals("[Luca Verdi, ospite]", visibleTexts(row(pnrs, 2)).toString());

        row(pnrs, 1).findViewById(R.id.row).performClick();
        SingleTicketActivityNav single = next(tickets, SingleTicketActivityNav.class);
        // The screen prints the 12 digits; the barcode adds the check digit to them.
        assertTrue(visibleTexts(single.findViewById(android.R.id.content)).containsAll(List.of("Anna Neri", "400638133393", "MiCo")));
        // EAN-13 check digit for 400638133393: odd positions weigh 1 and even positions weigh 3,
        // giving 4+0+0+18+3+24+1+9+3+9+9+9 = 89. Reaching 90 needs 1 more, hence the final 1.
        assertEquals("4006381333931", barcode(single));
    }

    @Test
    public void theCheckDigitCompletesTheWeightedSumToATen() throws Exception {
        // 2·1 + 1·3 + 1·1 + 8·3 = 30: nothing to add, so the check digit is 0.
        TicketsActivityNav tickets = tickets(LIVE);
        // Row 2 is Luca Verdi's guest ticket.
        row(tickets.findViewById(R.id.ticketsRecyclerView), 2).findViewById(R.id.row).performClick();
        assertEquals("2100000000180", barcode(next(tickets, SingleTicketActivityNav.class)));
    }

    @Test
    public void onlyAGuestTicketIsSharedWithItsTicketPageOrItsDigitalLink() {
        TicketsActivityNav live = tickets(LIVE);
        RecyclerView pnrs = live.findViewById(R.id.ticketsRecyclerView);
        View holderShare = row(pnrs, 1).findViewById(R.id.shareButton);
        // The holder's own ticket cannot be shared: its button is hidden and disabled.
        assertEquals(View.INVISIBLE, holderShare.getVisibility());
        assertFalse(holderShare.isEnabled());
        row(pnrs, 2).findViewById(R.id.shareButton).performClick();
        // For an event at a venue, the shared text links to the ticket page, built from the
        // ticket's 12-digit number.
        assertTrue(sharedText(live).contains(NetworkManager.BASE_URL + "generate/ticket/210000000018"));

        TicketsActivityNav digital = tickets(DIGITAL_OPEN);
        row(digital.findViewById(R.id.ticketsRecyclerView), 1).findViewById(R.id.shareButton).performClick();
        // For a digital event, the text names the sharer, the event and the guest, and then gives
        // the live link of the guest's ticket.
        assertEquals("Anna Neri ha condiviso con te il biglietto per l'evento digitale Webinar Leadership intestato a Sara Gialli.\n"
                + NetworkManager.BASE_URL + "live/310000000017", sharedText(digital));
    }

    @Test
    public void aDigitalEventOpensItsLinkOnlyOnceAvailable() {
        TicketsActivityNav later = tickets(DIGITAL_LATER);
        // Before the link is available, the button takes up no space at all.
        assertEquals(View.GONE, row(later.findViewById(R.id.ticketsRecyclerView), 1).findViewById(R.id.accediButton).getVisibility());

        TicketsActivityNav open = tickets(DIGITAL_OPEN);
        View accedi = row(open.findViewById(R.id.ticketsRecyclerView), 1).findViewById(R.id.accediButton);
        assertEquals(View.VISIBLE, accedi.getVisibility());
        accedi.performClick();
        // The click opens a browser view of the same live link that sharing sends.
        Intent browser = started(open);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(NetworkManager.BASE_URL + "live/310000000017", browser.getDataString());
    }

    /** Ticket screen of the card at position in my tickets. */
    private static TicketsActivityNav tickets(int card) {
        // A fresh events screen on each call, so that one test can open several cards in turn.
        EventiActivityNav eventi = open(EventiActivityNav.class);
        row(eventi.findViewById(R.id.eventiRecyclerView), card).findViewById(R.id.card).performClick();
        return next(eventi, TicketsActivityNav.class);
    }

    private static String sharedText(TicketsActivityNav from) {
        Intent chooser = started(from);
        // Sharing goes through a system chooser, so the text sits in the wrapped intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The code a scanner reads from the ticket's barcode. */
    private static String barcode(SingleTicketActivityNav single) throws NotFoundException {
        // The barcode must be a BitmapDrawable; its ARGB pixels are copied row by row into one
        // array, with the image width as stride, for ZXing's luminance source.
        Bitmap image = ((BitmapDrawable) ((ImageView) single.findViewById(R.id.barCode)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white, and MultiFormatReader detects
        // the format itself; if no code is found, NotFoundException fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
