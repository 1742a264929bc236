/*
 * Robolectric tests of creating, editing, reordering and deleting a playlist, against the fixture
 * server. loggedIn() stores the user, their library and their playlists; each test then drives a
 * screen and confirms through the app's dialog with okOn(). Results are checked twice: in Realm,
 * and on the server through a fresh serverPlaylists() call. laidOut() gives the lists real row
 * positions, and drag() and touch() replay a handle drag as a sequence of touch events.
 */
package it.talnolia.mobile.n21.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.realm.RealmList;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CreaEditPlayListActivity;
import it.talnolia.mobile.n21.activities.MyPlayListsActivity;
import it.talnolia.mobile.n21.activities.SingolaPlaylistActivity;
import it.talnolia.mobile.n21.dao.Playlist;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.realm.RealmManager;

/** J11 create and edit a playlist, J12 reorder it, J13 delete it and reload the list. */
public class PlaylistTest extends AppTestCase {

    /** The user's library and playlists, stored as the login stores them. */
    private static void loggedIn() throws IOException {
        loadData("data/music.json");
        storeUser("anna@example.com", "Segreta1");
        LibraryTest.fetchLibrary(1);
        // Playlist 400 ("Mattina") has to be in Realm, since the screens look it up there by id.
        RealmManager.getInstance().savePlaylists(1, LibraryTest.api().getAllPlayLists(1, 0, 1000).execute().body(), null);
    }

    private static List<Playlist> serverPlaylists() throws IOException {
        // Each call fetches the playlists from the server again, so it sees the changes the app
        // has posted.
        return LibraryTest.api().getAllPlayLists(1, 0, 1000).execute().body();
    }

    private static List<Integer> ids(List<Track> tracks) {
        return tracks.stream().map(Track::getId).collect(Collectors.toList());
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Exact specs give the list a full-screen size, so its rows are bound and have real
        // positions for the touch coordinates used by drag().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static void okOn(Dialog dialog) {
        // button1 is the dialog's positive button; idling afterwards lets the request it starts,
        // and the screen's response to it, complete.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    @Test
    public void createsAPlaylistFromANameAndTickedTracks() throws IOException {
        loggedIn();
        MyPlayListsActivity lists = open(MyPlayListsActivity.class);
        lists.findViewById(R.id.nuovaPlaylist).performClick();
        CreaEditPlayListActivity editor = next(lists, CreaEditPlayListActivity.class);
        Button create = editor.findViewById(R.id.creaModificaButton);
        EditText name = editor.findViewById(R.id.nomePlayListEditText);
        RecyclerView tracks = laidOut(editor.findViewById(R.id.recyclerviewTracce));

        name.setText("Sera");
        // A name alone is not enough: the button also needs at least one ticked track.
        assertFalse(create.isEnabled()); // no track yet
        tracks.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The list is laid out again before the next lookup, so the holder for row 0 is taken from
        // the current layout.
        laidOut(tracks).findViewHolderForAdapterPosition(0).itemView.performClick();
        name.setText("   ");
        // A name of only spaces counts as blank and disables the button again.
        assertFalse(create.isEnabled()); // a blank name
        name.setText("Sera");
        assertTrue(create.isEnabled());

        create.performClick();
        okOn(LibraryTest.dialogWith(app().getString(R.string.playlist_creation_msg)));
        assertTrue(editor.isFinishing());
        Playlist sera = serverPlaylists().stream().filter(p -> p.getName().equals("Sera")).findFirst().get();
        // The tracks keep the order in which they were ticked: row 2 (203) first, then row 0
        // (201).
        assertEquals(List.of(203, 201), ids(sera.getTracks()));
        assertEquals("Sera", RealmManager.getInstance().getPlaylistById(sera.getId()).getName());
    }

    @Test
    public void editsAPlaylistFromItsScreen() throws IOException {
        loggedIn();
        // A controller is kept so the screen can later be stopped and restarted the way returning
        // from the editor does.
        ActivityController<SingolaPlaylistActivity> screen = Robolectric.buildActivity(SingolaPlaylistActivity.class,
                new Intent(app(), SingolaPlaylistActivity.class).putExtra(SingolaPlaylistActivity.PLAYLIST_ID, 400)).setup();
        SingolaPlaylistActivity playlist = screen.get();
        playlist.findViewById(R.id.modificaOrdinaButton).performClick();
        // The for-result intent is peeked before next() consumes it, because receiveResult later
        // needs this same intent.
        Intent edit = shadowOf(playlist).peekNextStartedActivityForResult().intent;
        CreaEditPlayListActivity editor = next(playlist, CreaEditPlayListActivity.class);
        screen.pause().stop();
        EditText name = editor.findViewById(R.id.nomePlayListEditText);
        assertEquals("Mattina", name.getText().toString());
        // The track count label reflects the three tracks of "Mattina".
        assertTrue(((TextView) editor.findViewById(R.id.tracceTextView)).getText().toString().contains("3"));

        name.setText("Mattino");
        RecyclerView tracks = laidOut(editor.findViewById(R.id.recyclerviewTracce));
        // Unticking row 1 removes 202, which leaves 201 and 211 in their original order.
        tracks.findViewHolderForAdapterPosition(1).itemView.performClick(); // "Secondo passo" out
        editor.findViewById(R.id.creaModificaButton).performClick();
        okOn(LibraryTest.dialogWith(app().getString(R.string.modifica_playlist_msg)));

        Playlist stored = RealmManager.getInstance().getPlaylistById(400);
        assertEquals("Mattino", stored.getName());
        assertEquals(List.of(201, 211), ids(stored.getTracks()));
        // The server has only this one playlist, so index 0 is playlist 400.
        assertEquals(List.of(201, 211), ids(serverPlaylists().get(0).getTracks()));

        shadowOf(playlist).receiveResult(edit, Activity.RESULT_OK, null); // back on the playlist's screen
        // Restarting the screen after the result makes it reload the renamed playlist and its two
        // remaining tracks.
        screen.restart().start().resume();
        idle();
        assertEquals("Mattino", ((TextView) playlist.findViewById(R.id.nomePlaylist)).getText().toString());
        assertEquals(2, ((RecyclerView) playlist.findViewById(R.id.recyclerviewTracce)).getAdapter().getItemCount());
    }

    @Test
    public void reordersAPlaylistByDraggingAndConfirming() throws IOException {
        loggedIn();
        SingolaPlaylistActivity playlist = open(SingolaPlaylistActivity.class,
                new Intent(app(), SingolaPlaylistActivity.class).putExtra(SingolaPlaylistActivity.PLAYLIST_ID, 400));
        RecyclerView tracks = playlist.findViewById(R.id.recyclerviewTracce);
        Button button = playlist.findViewById(R.id.modificaOrdinaButton);

        // Moving row 0 down one place gives 202, 201, 211; moving the last row up one place then
        // gives 202, 211, 201.
        drag(tracks, 0, 1); // "Primo passo" one down by its handle
        drag(tracks, 2, -1); // "Il seme" one up
        assertEquals(List.of("Secondo passo", "Il seme", "Primo passo"),
                visibleTexts(tracks).stream().filter(t -> !t.contains("Viola") && !t.contains("Rosa")).collect(Collectors.toList()));
        // Once the order has changed, the edit button's label turns into a confirmation of the new
        // order.
        assertEquals(app().getString(R.string.conferma_ordine_tracce), button.getText().toString());

        button.performClick();
        okOn(LibraryTest.dialogWith(app().getString(R.string.ordinamento_tracce_msg)));
        assertTrue(playlist.isFinishing());
        // Confirming saves the new order both locally and on the server.
        assertEquals(List.of(202, 211, 201), ids(RealmManager.getInstance().getPlaylistById(400).getTracks()));
        assertEquals(List.of(202, 211, 201), ids(serverPlaylists().get(0).getTracks()));
    }

    /** A drag by the row's handle, a little over the given number of rows (down if positive). */
    private static void drag(RecyclerView list, int position, int rows) {
        View row = list.findViewHolderForAdapterPosition(position).itemView, handle = row.findViewById(R.id.handlerView);
        // The touch point is the handle's centre in the list's coordinates: the row's offset plus
        // the handle's offset within the row plus half the handle's size.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Five moves of a quarter row each end 1.25 rows away; for example, with rows = 1 and a
        // row 100 px tall, the moves land at y + 25, 50, 75, 100 and 125.
        for (int step = 1; step <= 5; step++) touch(list, MotionEvent.ACTION_MOVE, x, y + rows * step * row.getHeight() / 4f);
        touch(list, MotionEvent.ACTION_UP, x, y + rows * 5 * row.getHeight() / 4f);
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and the meta state is 0; the event
        // is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // Idling after each event runs whatever the drag handling posts before the next event
        // arrives.
        idle();
    }

    @Test
    public void aTapOrLongPressOnARowNotYetPlacedDoesNothing() throws IOException {
        loggedIn();
        MyPlayListsActivity lists = open(MyPlayListsActivity.class);
        // The row is taken from unplacedRow() and clicked at once.
        View row = unplacedRow(lists.findViewById(R.id.recyclerviewPlaylits), 0);
        row.performClick();
        row.performLongClick();
        // Neither a click nor a long click on that row may start any activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void deletesAPlaylistWithALongPressAndReloadsTheList() throws IOException {
        loggedIn();
        MyPlayListsActivity lists = open(MyPlayListsActivity.class);
        RecyclerView list = lists.findViewById(R.id.recyclerviewPlaylits);
        assertTrue(visibleTexts(list).contains("Mattina"));

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The confirmation message is formatted with the playlist's name.
        okOn(LibraryTest.dialogWith(app().getString(R.string.delete_playlist_msg, "Mattina")));
        // The deletion completes asynchronously, so the test waits for the list to become empty.
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertNull(RealmManager.getInstance().getPlaylistById(400));
        assertTrue(serverPlaylists().isEmpty());

        // Another device of the user makes a playlist; pulling to refresh brings it in.
        Playlist other = new Playlist(1);
        other.setName("Viaggio");
        other.setTracks(new RealmList<>());
        // The new playlist is built with track 211, read from the Realm store, and posted straight
        // through the API for user 1.
        other.getTracks().add(RealmManager.getInstance().getTrackSeekByTrackId(211).getTrack());
        LibraryTest.api().postPlaylist(other).execute();
        LibraryTest.pull(lists.findViewById(R.id.swiperefresh));
        // Pulling to refresh fetches the playlists from the server again; the idle that follows
        // binds the new row before its text is read.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        idle();
        assertTrue(visibleTexts(list).contains("Viaggio"));
    }
}
