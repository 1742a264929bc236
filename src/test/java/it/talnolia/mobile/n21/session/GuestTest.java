/*
 * Robolectric tests of the guest's share-code login and of the shared albums and tracks, using the
 * data/session.json fixture. The login needs a code, which can come from a share link, and both
 * checkboxes; only then is READ_PHONE_STATE requested, and the test answers that request itself.
 * After settled(), the lists are read with rows(). Expiry is simulated by rewriting the fixture's
 * relative expiry markers and reloading the server, and the list screens reload on resume.
 */
package it.talnolia.mobile.n21.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.List;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.ListaAlbumOspiteActivity;
import it.talnolia.mobile.n21.activities.LoginOspiteActivity;
import it.talnolia.mobile.n21.activities.MusicPlayerOspiteActivity;
import it.talnolia.mobile.n21.activities.PlayListOspiteActivity;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

/**
 * J5 guest login with a share code, J6 the guest's shared albums and tracks (only tracks within their
 * validity are offered; an album that expired says so). Share OSPITE21: "Voci" (one valid, one expired
 * track) and "Passi" (one track valid for a day).
 */
public class GuestTest extends SessionTestCase {

    /**
     * READ_PHONE_STATE is the only permission the guest login requests before logging in.
     */
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    @Test
    public void logsInWithTheCodeOfALinkAfterThePermission() {
        loadData("data/session.json");
        LoginOspiteActivity login = open(LoginOspiteActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://talnolia.example/share/OSPITE21")).setClass(app(), LoginOspiteActivity.class));
        TextInputLayout code = login.findViewById(R.id.input_layout_code);
        assertEquals("OSPITE21", code.getEditText().getText().toString());

        Button accedi = login.findViewById(R.id.accediButton);
        ((CheckBox) login.findViewById(R.id.privacyCheckBox)).performClick();
        // Ticking only the privacy box leaves the button disabled, since both boxes are required.
        assertFalse(accedi.isEnabled());
        ((CheckBox) login.findViewById(R.id.tecCheckBox)).performClick();
        accedi.performClick();

        // The system's permission screen is asked for first; here the test answers it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertArrayEquals(new String[]{PHONE}, asked.requestedPermissions);
        // Robolectric does not deliver the permission result by itself, so the test grants the
        // permission and then calls the callback directly.
        shadowOf(app()).grantPermissions(PHONE);
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ListaAlbumOspiteActivity albums = next(login, ListaAlbumOspiteActivity.class);
        // The login stores the share under its code before the album list is shown.
        assertEquals("OSPITE21", SharedPreferencesManager.getInstance().getOspiteLogged(app()).getSharecode());
        settled();
        List<String> shown = rows(albums.findViewById(R.id.albumRecyclerView));
        assertTrue(shown.toString(), shown.contains("Voci") && shown.contains("Passi"));
        // At least one album row carries a validity date.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Valido fino al ")));
    }

    @Test
    public void refusesAnEmptyCodeAndWaitsForThePermission() {
        loadData("data/session.json");
        LoginOspiteActivity login = open(LoginOspiteActivity.class);
        ((CheckBox) login.findViewById(R.id.privacyCheckBox)).performClick();
        ((CheckBox) login.findViewById(R.id.tecCheckBox)).performClick();
        login.findViewById(R.id.accediButton).performClick();
        assertEquals("Campo obbligatorio", ((TextInputLayout) login.findViewById(R.id.input_layout_code)).getError().toString());
        // An empty code stops the login before any permission request is made.
        assertNull(shadowOf(login).getLastRequestedPermission());

        ((TextInputLayout) login.findViewById(R.id.input_layout_code)).getEditText().setText("OSPITE21");
        login.findViewById(R.id.accediButton).performClick();
        PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = alert();
        assertTrue(texts(denied).contains("Per continuare serve il permesso richiesto."));
        // If the permission is refused, no guest session is stored.
        assertNull("no login without the permission", SharedPreferencesManager.getInstance().getOspiteLogged(app()));
        press(denied, DialogInterface.BUTTON_NEGATIVE);
        // The negative button of the refusal dialog closes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void offersOnlyTheValidTracksOfAnAlbum() {
        loadData("data/session.json");
        // storeGuest provides a stored guest session, so the album list can be opened directly
        // without the login steps.
        storeGuest("OSPITE21");
        ListaAlbumOspiteActivity albums = open(ListaAlbumOspiteActivity.class);
        settled();
        RecyclerView albumList = albums.findViewById(R.id.albumRecyclerView);
        assertTrue(rows(albumList).contains("Voci"));
        row(albumList, 0).performClick();

        PlayListOspiteActivity playlist = next(albums, PlayListOspiteActivity.class);
        settled();
        RecyclerView tracks = playlist.findViewById(R.id.traccieAlbumRecyclerView);
        assertTrue(rows(tracks).contains("Primo passo"));
        // The expired track is left out of the list instead of being shown as unavailable.
        assertFalse("expired yesterday", rows(tracks).contains("Secondo passo"));

        row(tracks, 1).performClick();
        assertEquals(MusicPlayerOspiteActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The clicked track is saved to SharedPreferences before the player starts.
        assertEquals("Primo passo", SharedPreferencesManager.getInstance().readTrackSeek(app()).getTitoloMedia());
    }

    @Test
    public void anExpiredAlbumOrShareSaysSo() {
        loadData("data/session.json");
        storeGuest("OSPITE21");
        ActivityController<ListaAlbumOspiteActivity> albums = Robolectric.buildActivity(ListaAlbumOspiteActivity.class).setup();
        settled();
        RecyclerView albumList = albums.get().findViewById(R.id.albumRecyclerView);
        assertTrue(rows(albumList).contains("Passi"));

        // The one track of "Passi" expires while the guest looks at the list.
        String data = resource("data/session.json").replace("\"+1d\"", "\"-1d\"");
        server.load(data);
        row(albumList, 1).performClick();
        PlayListOspiteActivity playlist = next(albums.get(), PlayListOspiteActivity.class);
        AlertDialog expired = alert();
        assertTrue(texts(expired).contains("La condivisione di questo album è scaduta."));
        // Acknowledging the expiry closes the playlist screen.
        press(expired, DialogInterface.BUTTON_POSITIVE);
        assertTrue(playlist.isFinishing());
        // Pausing and resuming makes the list reload from the server, and the expired album then
        // drops out.
        albums.pause().resume();
        settled();
        assertFalse(rows(albumList).contains("Passi"));

        // Once the whole share has expired, the list says so.
        server.load(data.replace("\"+7d\"", "\"-1d\""));
        albums.pause().resume();
        assertTrue(texts(alert()).contains("La condivisione è scaduta"));
    }
}
