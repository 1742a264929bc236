/*
 * Checks how the app handles push messages. A message with an event id and a question asks the
 * user to confirm attendance, either through a notification whose tap goes through the splash
 * screen or, with the app open, as a dialog on the current screen. Confirming opens the one-click
 * purchase, and its outcome depends on whether the test server's billing accepts the payment.
 * Every test starts from the same signed-in user and event data, and inBackground must run before
 * a push for the app to treat that push as arriving while it is not in the foreground.
 */
package it.talnolia.mobile.n21.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CompraBigliettoActivity;
import it.talnolia.mobile.n21.activities.EventiActivityNav;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.SplashActivityNav;
import it.talnolia.mobile.n21.activities.TicketsActivityNav;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.gcm.MessagingService;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

/** J23: pushes, the attendance confirmation and the one-click ticket purchase. */
public class PushAttendanceTest extends EventsTestBase {

    /**
     * Runs before each test, so every push finds the event data loaded and a user signed in.
     */
    @Before
    public void signIn() {
        loadData("data/events.json");
        storeUser("anna@example.com", "Segreta1");
    }

    @Test
    public void backgroundPushLeadsThroughTheLauncherToAOneClickPurchaseThatBillingRefuses() {
        // Without this the process counts as foreground, and an event push becomes an on-screen
        // dialog with no notification, as the foreground test shows.
        inBackground();
        // Arguments are key-value pairs of the message data: eid is the event, msg is the question
        // asked later, and n21data is the notification text.
        push("eid", "33", "msg", "Confermi la presenza al Seminario Estivo?", "n21data", "Nuovo evento in arrivo");
        Notification shown = shadowOf(notifications()).getNotification(MessagingService.NOTIFICATION_ID);
        assertEquals("Nuovo evento in arrivo", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap target is read back from the notification's pending intent; it opens the splash
        // screen, not the home screen, so a tap passes through the launcher.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivityNav.class.getName(), tap.getComponent().getClassName());
        // Starting the splash screen with the tapped intent leads on to HomeActivity, where the
        // pushed event waits for confirmation.
        HomeActivity home = next(open(SplashActivityNav.class, tap), HomeActivity.class);
        alert("Conferma presenza");
        // Once the question is on screen, the notification is gone.
        assertNull(shadowOf(notifications()).getNotification(MessagingService.NOTIFICATION_ID));
        alert("Confermi la presenza al Seminario Estivo?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CompraBigliettoActivity buy = next(home, CompraBigliettoActivity.class);
        Button acquista = buy.findViewById(R.id.acquistaBiglietti);
        // Reached from the confirmation, the button reads "Acquista biglietti", not the "Aggiungi
        // al carrello" shown from the events list.
        assertEquals("Acquista biglietti", acquista.getText().toString());
        row(buy.findViewById(R.id.tiketsRecyclerView), 1); // the holder row: the ticket has loaded
        acquista.performClick();
        // Accepting the notice that the ticket is nominative and non-refundable goes on to the
        // payment.
        alert("Il biglietto è nominativo e non rimborsabile.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Billing was not set to paid in this test, so the payment is refused and the card is not
        // charged.
        alert("Pagamento non riuscito: la carta non è stata addebitata");
    }

    @Test
    public void aPaidOneClickPurchaseIssuesTheTicketsAndShowsThem() throws Exception {
        // Unlike the first test, billing now accepts the payment.
        server.setBillingPaid(true);
        // Fetches the upcoming events synchronously through the same Retrofit interface the app
        // uses; index 3 is the event bought from the list in ProssimiEventiTest.
        InfoEvent seminario = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getProssimiEventi().execute().body().get(3);
        // Opens the purchase screen from an intent built by the activity's own factory, skipping
        // the push and the confirmation dialog.
        CompraBigliettoActivity buy = open(CompraBigliettoActivity.class, CompraBigliettoActivity.open(app(), seminario, true));
        ((EditText) row(buy.findViewById(R.id.tiketsRecyclerView), 2).findViewById(R.id.nomeEditText)).setText("Marta Blu");
        // The name typed above into row 2 belongs to a guest ticket, and it appears later as
        // "Marta Blu, ospite".
        buy.findViewById(R.id.acquistaBiglietti).performClick();
        alert("Il biglietto è nominativo e non rimborsabile.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert("Acquisto avvenuto con successo.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the success dialog the app opens my tickets. The account had three cards before
        // (see TicketsTest), so the newly bought event is the card at position 3.
        EventiActivityNav eventi = next(buy, EventiActivityNav.class);
        row(eventi.findViewById(R.id.eventiRecyclerView), 3).findViewById(R.id.card).performClick();
        TicketsActivityNav tickets = next(eventi, TicketsActivityNav.class);
        RecyclerView pnrs = tickets.findViewById(R.id.ticketsRecyclerView);
        // Row 0 is the event's header, so the holder and the guest follow at positions 1 and 2.
        assertEquals("[Anna Neri, titolare]", visibleTexts(row(pnrs, 1)).toString());
        assertEquals("[Marta Blu, ospite]", visibleTexts(row(pnrs, 2)).toString());
    }

    @Test
    public void foregroundPushAsksTheOpenScreenOnlyForAnUpcomingEvent() {
        HomeActivity home = open(HomeActivity.class);
        // Event 99 is not among the upcoming events, so no dialog may follow.
        push("eid", "99", "msg", "Confermi la presenza all'evento 99?");
        // Lets pending work run first, so that the missing dialog checked next is not merely late.
        settle();
        assertFalse(shown("Conferma presenza"));

        push("eid", "33", "msg", "Confermi la presenza al Seminario Estivo?");
        alert("Conferma presenza");
        // Declining with the negative button only dismisses the question.
        alert("Confermi la presenza al Seminario Estivo?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A push handled in the foreground posts no notification, and declining starts no
        // activity.
        assertNull(shadowOf(notifications()).getNotification(MessagingService.NOTIFICATION_ID));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void otherPushesPostANotification() {
        inBackground();
        // A message with notification text only and no event id.
        push("n21data", "Nuove tracce nella tua libreria");
        Notification data = shadowOf(notifications()).getNotification(MessagingService.NOTIFICATION_ID);
        // With no title in the message, the notification is titled n21mobile, and its tap also
        // goes through the splash screen.
        assertEquals("n21mobile", data.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nuove tracce nella tua libreria", data.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SplashActivityNav.class.getName(), shadowOf(data.contentIntent).getSavedIntent().getComponent().getClassName());

        // A non-numeric event id is ignored: the notification still shows, no event waits for confirmation.
        push("eid", "trenta", "msg", "Conferma", "n21data", "Evento");
        // The same notification id is reused, so this push replaces the earlier notification's
        // text.
        assertEquals("Evento", shadowOf(notifications()).getNotification(MessagingService.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(SharedPreferencesManager.getInstance().getEventId(app()));

        // Keys in the gcm.n. form carry a notification payload, whose title and body are shown as
        // given.
        push("gcm.n.e", "1", "gcm.n.title", "Novità", "gcm.n.body", "Il catalogo è aggiornato");
        Notification plain = shadowOf(notifications()).getNotification(MessagingService.NOTIFICATION_ID);
        assertEquals("Novità", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Il catalogo è aggiornato", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** No process of the app is in the foreground. */
    private static void inBackground() {
        // A single process record under the app's package, marked as cached so that the app finds
        // none of its processes in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, new String[]{app().getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the process list that the ActivityManager reports.
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }
}
