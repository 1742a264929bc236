/*
 * Checks the profile screen reached from the home screen's bottom bar, using account.json. home
 * loads the data, stores the given user and opens the home screen; profile presses the bar's
 * PROFILO, opens the started screen and waits until the parent's card has a name, which happens
 * only after its answer. The tests cover anna's full profile with her sponsor, editing her
 * partner's name through a screen started for a result, and carla, a cliente, whose home grid
 * lacks the points tile and whose profile names her incaricato.
 */
package it.talnolia.mobile.n21.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.EditCollaboratoreActivity;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.activities.ProfiloActivityNav;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;

/** J28 the profile with the sponsor's card, J29 the partner's name, and what a cliente sees instead. */
public class ProfiloTest extends AccountTestCase {

    private static HomeActivity home(String email) {
        loadData("data/account.json");
        // The data set is loaded before storeUser because storing the user logs in through the
        // server.
        storeUser(email, PASSWORD);
        return open(HomeActivity.class);
    }

    /** The bottom bar's PROFILO, once the parent's card is filled. */
    private static ProfiloActivityNav profile(HomeActivity home) {
        home.findViewById(R.id.profilo).performClick();
        // next waits for the start intent, checks it names the profile screen and opens it.
        ProfiloActivityNav profile = next(home, ProfiloActivityNav.class);
        TextView parentName = profile.findViewById(R.id.nome);
        waitUntil(() -> parentName.getText().length() > 0);
        return profile;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUserAndTheSponsorsCard() {
        ProfiloActivityNav profile = profile(home("anna@example.com"));
        // Every visible text of the main layout in layout order: the user's own data, the
        // partner's first and last names, the sponsor's card and finally the logout button.
        assertEquals(List.of("Anna Neri", "Codice incaricato", "IT0100", "anna@example.com", "3471112222", "Via Roma, 10",
                "Milano", "MI", "NRENNA80A41F205X", "Marco", "Neri", "IL TUO SPONSOR NTS", "Nome: Bruno", "Cognome: Blu",
                "Email: bruno@example.com", "Codice: IT0001", "Cellulare: 3331234567", "Esci"),
                visibleTexts(profile.findViewById(R.id.mainContentLayout)));
    }

    @Test
    public void editedPartnerNameIsSavedAndShownOnTheProfile() throws IOException {
        ProfiloActivityNav profile = profile(home("anna@example.com"));
        assertEquals("Marco", text(profile, R.id.nomecollaboratore));
        profile.findViewById(R.id.editNomeCollaboratore).performClick();
        // The edit screen is started for a result, so the test opens it with that same intent and
        // later hands its result back, as the system would.
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        EditCollaboratoreActivity edit = open(EditCollaboratoreActivity.class, started.intent);
        EditText nome = edit.findViewById(R.id.nomeEdit), cognome = edit.findViewById(R.id.cognomeEdit);
        assertEquals("Marco", nome.getText().toString());
        nome.setText("Luca");
        cognome.setText("Bianchi");
        edit.findViewById(R.id.modificaButton).performClick();

        waitUntil(edit::isFinishing);
        // Delivering the edit screen's result code and intent to the profile is what updates the
        // partner's names shown there.
        shadowOf(profile).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Luca", text(profile, R.id.nomecollaboratore));
        assertEquals("Bianchi", text(profile, R.id.cognomecollaboratore));
        // Reads user 1 from the server to check the new names were saved, not only shown.
        User saved = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getUserById(1).execute().body();
        assertEquals("Luca Bianchi", saved.getPartnerfname() + " " + saved.getPartnerlname());
    }

    @Test
    public void aClienteHasNoPointsTileAndSeesTheirIncaricato() {
        HomeActivity home = home("carla@example.com");
        RecyclerView grid = home.findViewById(R.id.homeRecyclerView);
        // Scrolling to the last tile lays out the end of the grid, so the texts read next include
        // its final tiles.
        row(grid, grid.getAdapter().getItemCount() - 1);
        List<String> tiles = visibleTexts(grid);
        // About is the last tile, and Segni vitali is missing for a cliente.
        assertEquals("About", tiles.get(tiles.size() - 1));
        assertFalse(tiles.contains("Segni vitali"));

        ProfiloActivityNav profile = profile(home);
        // A cliente's profile uses different labels, and the parent card shows the incaricato
        // instead of a sponsor.
        assertEquals("IL TUO INCARICATO NTS DI RIFERIMENTO", text(profile, R.id.InaricatoNysLabel));
        assertEquals("Codice cliente", text(profile, R.id.clientCodeLabel));
        assertEquals("Nome: Anna", text(profile, R.id.nome));
    }
}
