/*
 * Tests the music library screen and the store behind it: browsing, searching tracks by title or
 * author, refreshing, and the per-user content kept by RealmManager, which must survive the app
 * starting again. Package-private static helpers serve other tests too. pull fires the refresh
 * listener directly, dialogWith waits for a dialog that shows a given text, and fetchLibrary
 * downloads and saves a user's albums the way login does. Each test first calls loadData and
 * storeUser, then fetches or refreshes, since the library screen starts out empty.
 */
package it.talnolia.mobile.n21.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.ListaBraniActivityNav;
import it.talnolia.mobile.n21.activities.MusicPlayerActivity;
import it.talnolia.mobile.n21.activities.PlayListActivityNav;
import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

/** J8 the library screen; the stored library's rules (RealmManager) and its survival of a restart. */
public class LibraryTest extends AppTestCase {

    /** The pull-to-refresh gesture ends in the layout's listener. */
    static void pull(SwipeRefreshLayout layout) {
        try {
            // SwipeRefreshLayout keeps its listener in a private field with no getter, so
            // reflection reads it to run the refresh without a drag; the spinner's state is left
            // as it was.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test at once as an unchecked error.
            throw new IllegalStateException(e);
        }
    }

    /** The dialog on screen once it shows the text (a progress dialog may show before it). */
    static Dialog dialogWith(String text) {
        // Polls until the latest dialog is showing and contains the text, so an earlier dialog,
        // such as a progress dialog, does not end the wait.
        waitUntil(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && shown.isShowing() && visibleTexts(shown.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    static NetworkInterface api() {
        // Built on the app's own Retrofit instance, so the calls reach the same server the app
        // uses.
        return NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
    }

    /** Downloads and stores the user's library, as the login does. */
    static List<OfflineContent> fetchLibrary(int uid) throws IOException {
        List<OfflineContent> albums = api().getOfflineContent(uid, "").execute().body();
        // Saving replaces only this user's albums, as the last assertions of
        // keepsEachUsersContentWithCoversAndSearchesOnlyTheirs show.
        RealmManager.getInstance().saveOfflineContent(uid, albums, null);
        // The downloaded list is returned so that a test can save part of it back.
        return albums;
    }

    private static List<String> titles(List<OfflineContent> albums) {
        // Keeps the store's order, which the assertions compare.
        return albums.stream().map(OfflineContent::getTitle).collect(Collectors.toList());
    }

    @Test
    public void browsesSearchesAndRefreshesTheLibrary() {
        loadData("data/music.json");
        storeUser("anna@example.com", "Segreta1");
        ListaBraniActivityNav library = open(ListaBraniActivityNav.class);
        View screen = library.getWindow().getDecorView();
        // Before any refresh the library is empty and shows the no-data message between the title
        // and the bottom bar.
        assertEquals("[Libreria, " + app().getString(R.string.no_digital_data_bought) + ", " + BOTTOM_BAR + "]",
                visibleTexts(screen).toString());

        pull(library.findViewById(R.id.swiperefresh));
        RecyclerView list = library.findViewById(R.id.braniRecyclerView);
        // The refresh completes later, so reaching two albums means the download and the save have
        // finished.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // Track counts use the singular for one: "1 traccia", but "3 tracce".
        assertEquals("[Libreria, Radici, 1 traccia, Voci, 3 tracce, " + BOTTOM_BAR + "]", visibleTexts(screen).toString());

        EditText search = library.findViewById(R.id.searchEditText);
        search.setText("PASSO");
        idle();
        // Search ignores case and lists tracks rather than albums, each shown as title, author and
        // a text naming the album.
        assertEquals(List.of("Primo passo", "Carla Viola", "Voci 1", "Secondo passo", "Carla Viola", "Voci 2",
                "Terzo passo", "Carla Viola", "Voci 3"), visibleTexts(list));
        search.setText("rosa"); // authors too
        idle();
        assertEquals(List.of("Il seme", "Dario Rosa", "Radici 1"), visibleTexts(list));
        search.setText("xyz");
        idle();
        // A search with no match shows the no-album message.
        assertTrue(visibleTexts(screen).contains(app().getString(R.string.no_album)));

        search.setText("secondo");
        idle();
        // Tapping a found track starts the player and saves its id, 202, in the track seek read
        // back below.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent player = shadowOf(library).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(202, (int) SharedPreferencesManager.getInstance().readTrackSeek(app()).getTid());

        pull(library.findViewById(R.id.swiperefresh)); // back to the albums
        // Refreshing also clears the search text, so both conditions are awaited before going on.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && search.getText().length() == 0);
        idle();
        // Position 1 is Voci, the second album shown.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        PlayListActivityNav album = next(library, PlayListActivityNav.class);
        assertTrue(visibleTexts(album.getWindow().getDecorView()).containsAll(List.of("Voci", "Primo passo")));
        assertEquals(1 + 3, ((RecyclerView) album.findViewById(R.id.playListRecyclcerView)).getAdapter().getItemCount()); // header and tracks
    }

    @Test
    public void aRefusedRefreshStopsTheSpinner() {
        loadData("data/music.json");
        storeUser("anna@example.com", "Segreta1");
        ListaBraniActivityNav library = open(ListaBraniActivityNav.class);
        SwipeRefreshLayout swipe = library.findViewById(R.id.swiperefresh);
        server.load("{}"); // the server no longer knows the session
        swipe.setRefreshing(true); // as the pull gesture does
        pull(swipe);
        // The refused refresh ends in an alert, and by then the spinner must have stopped.
        alert();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aTapOnARowNotYetPlacedOpensNothing() throws IOException {
        loadData("data/music.json");
        storeUser("anna@example.com", "Segreta1");
        // The store is filled before the screen opens, so the screen has rows to tap.
        fetchLibrary(1);
        ListaBraniActivityNav library = open(ListaBraniActivityNav.class);
        unplacedRow(library.findViewById(R.id.braniRecyclerView), 0).performClick();
        // The album screen takes a stored album in its "album" extra; here it is album 250 of user
        // 1.
        PlayListActivityNav album = open(PlayListActivityNav.class,
                new Intent(app(), PlayListActivityNav.class).putExtra("album", RealmManager.getInstance().getAlbumByIdUid(1, 250)));
        // Row 1 of the album screen is the first track after the header.
        unplacedRow(album.findViewById(R.id.playListRecyclcerView), 1).performClick();
        // Started activities are read from the application, so a single null check covers the taps
        // on both screens.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void keepsEachUsersContentWithCoversAndSearchesOnlyTheirs() throws IOException {
        loadData("data/music.json");
        storeUser("anna@example.com", "Segreta1");
        // Anna's download is kept so that part of it can be saved again later.
        List<OfflineContent> annas = fetchLibrary(1);
        storeUser("bruno@example.com", "Segreta1");
        // Bruno's library goes into the same store under uid 2.
        fetchLibrary(2);

        RealmManager realm = RealmManager.getInstance();
        // Albums come back newest first, not in download order.
        assertEquals(List.of("Radici", "Voci"), titles(realm.getAlbumsByUid(1))); // newest first
        assertEquals(List.of("Radici"), titles(realm.getAlbumsByUid(2)));
        Track first = realm.getTrackSeekByTrackId(201).getTrack();
        // Track 201 belongs to album 250 of user 1, and its image URL equals that album's cover.
        assertEquals(realm.getAlbumByIdUid(1, 250).getImgurl(), first.getImgUrl()); // the album's cover

        // Search ignores case and is limited to the given user: three matches for uid 1, none for
        // uid 2.
        assertEquals(3, realm.searchTracks("PASSO", 1).size());
        assertTrue(realm.searchTracks("passo", 2).isEmpty());
        // The match found for uid 2 carries uid 2.
        assertEquals(2, (int) realm.searchTracks("seme", 2).get(0).getUid());

        // A new list from the server replaces only that user's content.
        realm.saveOfflineContent(1, annas.subList(0, 1), null);
        // subList(0, 1) keeps the first downloaded album, which is Voci; saving it drops Radici
        // for uid 1 alone, while uid 2 keeps its own Radici.
        assertEquals(List.of("Voci"), titles(realm.getAlbumsByUid(1)));
        assertEquals(List.of("Radici"), titles(realm.getAlbumsByUid(2)));
    }

    @Test
    public void theLibraryPlaylistsAndPositionsSurviveARestart() throws IOException {
        loadData("data/music.json");
        storeUser("anna@example.com", "Segreta1");
        fetchLibrary(1);
        // Stores user 1's playlists as downloaded; playlist 400 is checked after the restart.
        RealmManager.getInstance().savePlaylists(1, api().getAllPlayLists(1, 0, 1000).execute().body(), null);
        // Records a seek of 9 for track 201; the empty listener ignores the outcome.
        RealmManager.getInstance().updateSeekTrack(201, 9, new RealmManager.RealmListener<Object>() {
            public void onSuccess(Object data) {
            }

            public void onFail() {
            }
        });
        open(ListaBraniActivityNav.class).finish();

        app().onCreate(); // the app starts again: the store is read back from the files folder
        RealmManager realm = RealmManager.getInstance();
        // Read back after the restart, the albums keep their newest-first order.
        assertEquals(List.of("Radici", "Voci"), titles(realm.getAlbumsByUid(1)));
        assertEquals(9, (int) realm.getTrackSeekByTrackId(201).getSeek());
        // The playlist keeps its tracks in their order: 201, 202, 211.
        assertEquals(List.of(201, 202, 211), realm.getPlaylistById(400).getTracks().stream().map(Track::getId).collect(Collectors.toList()));
        ListaBraniActivityNav library = open(ListaBraniActivityNav.class);
        // The library screen shows the stored albums at once, without a refresh.
        assertTrue(visibleTexts(library.getWindow().getDecorView()).containsAll(List.of("Radici", "Voci")));
    }
}
