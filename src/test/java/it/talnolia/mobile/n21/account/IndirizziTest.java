/*
 * Tests the shipping-address screens with anna from account.json: the list with its preferred
 * marker and bin button, and the new-address form whose province and comune spinners fill from
 * server answers. Each step waits on the list's row count or on a spinner's shown entry, since
 * both change only after the server answers. One test keeps the list's controller so it can pause
 * and stop the list while the form runs and resume it afterwards, as the system would; another
 * holds the server's lock to catch the form while the comuni are still loading. Saved state is
 * confirmed by asking the server directly.
 */
package it.talnolia.mobile.n21.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.AddIndirizzoActivity;
import it.talnolia.mobile.n21.activities.ListaIndirizziSpedizioneActivity;
import it.talnolia.mobile.n21.dao.Address;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;

/** J31: the shipping addresses, the preferred one, deleting, and the new-address form. */
public class IndirizziTest extends AccountTestCase {

    private static RecyclerView addresses(Activity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.indirizziRecyclerview);
        waitUntil(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    private static int preferredIcon(RecyclerView list, int position) {
        return imageOf(row(list, position).itemView.findViewById(R.id.preferredAddress));
    }

    private static String shown(Spinner spinner) {
        View selected = spinner.getSelectedView();
        // A spinner with no selected view yet, such as before its entries arrive, gives null, so
        // the waits compare against null instead of throwing.
        return selected == null ? null : ((TextView) selected).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void listsAddressesMakesATappedOnePreferredAndDeletesWithTheBin() throws IOException {
        loadData("data/account.json");
        storeUser("anna@example.com", PASSWORD);
        ListaIndirizziSpedizioneActivity screen = open(ListaIndirizziSpedizioneActivity.class);
        RecyclerView list = addresses(screen, 2);
        // Rows show recipient, street and number, an optional second line that appears only when
        // set (Scala B), then postcode, comune and province.
        assertEquals(List.of("Anna Neri", "Via Roma, 10", "20121 Milano (Milano)"), visibleTexts(row(list, 0).itemView));
        assertEquals(List.of("Marco Neri", "Via Po, 3", "Scala B", "10123 Torino (Torino)"), visibleTexts(row(list, 1).itemView));
        assertEquals(R.drawable.carta_on, preferredIcon(list, 0));
        assertEquals(R.drawable.carta_off, preferredIcon(list, 1));

        row(list, 1).itemView.performClick();
        // Waits because the preference moves only after the server answers.
        waitUntil(() -> preferredIcon(list, 1) == R.drawable.carta_on);
        assertEquals(R.drawable.carta_off, preferredIcon(list, 0));

        // Deletes the first address, the one that was preferred before the tap moved the
        // preference.
        row(list, 0).itemView.findViewById(R.id.deleteButton).performClick();
        addresses(screen, 1);
        assertEquals("Marco Neri", visibleTexts(row(list, 0).itemView).get(0));
        // Reads user 1's addresses from the server to check the one left is the preferred one.
        List<Address> saved = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getAllAddress(1).execute().body();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).isPreferred());
    }

    @Test
    public void newAddressIsSavedOnceEveryFieldIsSetAndShowsInTheList() {
        loadData("data/account.json");
        storeUser("anna@example.com", PASSWORD);
        // The controller is kept so the list's lifecycle can be driven by hand around the form.
        ActivityController<ListaIndirizziSpedizioneActivity> listScreen = Robolectric.buildActivity(ListaIndirizziSpedizioneActivity.class).setup();
        ListaIndirizziSpedizioneActivity screen = listScreen.get();
        addresses(screen, 2);
        screen.findViewById(R.id.addIndirizzoButton).performClick();
        // Pausing and stopping now, then restarting and resuming after the form finishes, is what
        // brings the new address into the list.
        listScreen.pause().stop();

        AddIndirizzoActivity form = next(screen, AddIndirizzoActivity.class);
        Spinner province = form.findViewById(R.id.provinciaTextView), comune = form.findViewById(R.id.comuneTextView);
        // Both spinners start on Milano, the first province and its first comune.
        waitUntil(() -> "Milano".equals(shown(province)) && "Milano".equals(shown(comune)));
        // Picking the second province makes the comune spinner refill with Torino first; picking
        // its second comune then gives Moncalieri.
        select(province, 1);
        waitUntil(() -> "Torino".equals(shown(comune)));
        select(comune, 1);
        waitUntil(() -> "Moncalieri".equals(shown(comune)));

        Button salva = form.findViewById(R.id.salvaButton);
        type(form, R.id.destinatarioEditText, "Luisa Neri");
        type(form, R.id.localitaEditText, "Centro");
        type(form, R.id.indirizzoEditText, "Corso Italia");
        type(form, R.id.numeroCivicoEditText, "5");
        // With the postcode still empty, save stays disabled; it enables only once every field is
        // set.
        assertFalse(salva.isEnabled());
        type(form, R.id.capEditText, "10024");
        assertTrue(salva.isEnabled());
        salva.performClick();

        // The form finishes after the server accepts the address.
        waitUntil(form::isFinishing);
        listScreen.restart().resume();
        RecyclerView list = addresses(screen, 3);
        // The new address is the last row, with Centro as its second line and the comune and
        // province picked above.
        assertEquals(List.of("Luisa Neri", "Corso Italia, 5", "Centro", "10024 Moncalieri (Torino)"), visibleTexts(row(list, 2).itemView));
    }

    @Test
    public void anotherProvinceDropsTheComuneChosenBeforeUntilItsOwnComuniArrive() {
        loadData("data/account.json");
        storeUser("anna@example.com", PASSWORD);
        AddIndirizzoActivity form = open(AddIndirizzoActivity.class);
        Spinner province = form.findViewById(R.id.provinciaTextView), comune = form.findViewById(R.id.comuneTextView);
        waitUntil(() -> "Milano".equals(shown(comune)));
        // A comune other than the first is picked, so a later province change has something to
        // drop.
        select(comune, 1);
        // Every text field gets a non-empty value, which is all save needs to enable.
        for (int id : new int[]{R.id.destinatarioEditText, R.id.localitaEditText, R.id.indirizzoEditText, R.id.numeroCivicoEditText, R.id.capEditText})
            type(form, id, "1");
        Button salva = form.findViewById(R.id.salvaButton);
        assertTrue(salva.isEnabled());
        // The server answers nothing while the test holds it: Torino's comuni are still loading.
        synchronized (server) {
            select(province, 1);
            // While the lock is held, Torino's comuni cannot arrive, so save turning disabled
            // shows the old comune was dropped at once.
            assertFalse(salva.isEnabled());
        }
        // After the lock is released, the answer fills the comune spinner and save enables again.
        waitUntil(() -> "Torino".equals(shown(comune)) && salva.isEnabled());
    }

    @Test
    public void aRecipientOfSpacesPassesTheFormButTheServerRefusesItAndTheFormStaysOpen() {
        loadData("data/account.json");
        storeUser("anna@example.com", PASSWORD);
        AddIndirizzoActivity form = open(AddIndirizzoActivity.class);
        waitUntil(() -> "Milano".equals(shown(form.findViewById(R.id.comuneTextView))));
        // Two spaces count as filled, so save is enabled and pressed; the refusal comes back from
        // the server.
        type(form, R.id.destinatarioEditText, "  ");
        type(form, R.id.localitaEditText, "Centro");
        type(form, R.id.indirizzoEditText, "Corso Italia");
        type(form, R.id.numeroCivicoEditText, "5");
        type(form, R.id.capEditText, "10024");
        form.findViewById(R.id.salvaButton).performClick();

        // The refusal is shown as a dialog whose message view holds the server's text, and the
        // form stays open.
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals("Compila tutti i campi dell'indirizzo", message.getText().toString());
        assertFalse(form.isFinishing());
    }
}
