/*
 * Robolectric tests that drive the music player screens against the local test server, with the
 * device media controller shadowed by MediaHost. Most tests first call library(), which stores the
 * user and their library, registers each track's audio length with MediaHost and starts the music
 * service. A screen is opened through album(), playlist() or fromLibrary(), a row is clicked, and
 * next() returns the player that the click started. play() advances the main looper's clock to
 * stand in for playback time, and tap() clicks a control and then idles. Results are read back
 * from the server through serverSeek(), from RealmManager and from SharedPreferencesManager.
 */
package it.talnolia.mobile.n21.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.ListaBraniActivityNav;
import it.talnolia.mobile.n21.activities.MusicPlayerActivity;
import it.talnolia.mobile.n21.activities.MusicPlayerOspiteActivity;
import it.talnolia.mobile.n21.activities.PlayListOspiteActivity;
import it.talnolia.mobile.n21.activities.SingolaPlaylistActivity;
import it.talnolia.mobile.n21.activities.PlayListActivityNav;
import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.mediaplayer.MusicLibrary;
import it.talnolia.mobile.n21.mediaplayer.MusicService;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.request.ShareLoginRequest;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.views.MusicPlayerView;

/** J9 playing tracks, albums and playlists; J10 offline copies; the guest's player (J6). */
@Config(shadows = MediaHost.DeviceMediaController.class)
public class PlayerTest extends AppTestCase {

    /** The user's stored library, its audio known to the host, and the music service ready to bind. */
    private MusicService library() throws IOException {
        // The fixture must be on the server before storeUser and fetchLibrary, which read the user
        // and the library from it.
        loadData("data/music.json");
        storeUser("anna@example.com", "Segreta1");
        LibraryTest.fetchLibrary(1);
        // Each pair is a file name and its length in seconds; for example "30" for t201.wav
        // becomes 30000 ms on the next line.
        String[][] tracks = {{"t201.wav", "30"}, {"t202.wav", "40"}, {"t203.wav", "50"}, {"t211.wav", "60"}};
        // The URL is built the same way the app resolves track audio, so MediaHost can match the
        // player's requests to these lengths.
        for (String[] t : tracks) MediaHost.media(server.baseUrl() + "audio/" + t[0], Integer.parseInt(t[1]) * 1000);
        // The service is started only after every length is registered, so it finds each track's
        // duration when it prepares it.
        return MediaHost.startMusicService();
    }

    private static NetworkInterface api() {
        return LibraryTest.api();
    }

    /** The seek the server keeps for the user's track, as the library download returns it. */
    private static int serverSeek(int trackId) throws IOException {
        // Walks every album's seeks in the offline download and returns the first one for the
        // track; if none matches, the test fails with an AssertionError instead of reading a
        // default of 0.
        for (OfflineContent album : api().getOfflineContent(1, "").execute().body())
            for (Trackseek seek : album.getSeeks())
                if (seek.getTid() == trackId) return seek.getSeek();
        throw new AssertionError("no seek for " + trackId);
    }

    /** The album "Voci" (tracks 201-203) as the library opens it. */
    private static PlayListActivityNav album() {
        // The album with id 250 of user 1 is read from Realm, which fetchLibrary has filled, and
        // passed as the "album" extra.
        Intent intent = new Intent(app(), PlayListActivityNav.class).putExtra("album", RealmManager.getInstance().getAlbumByIdUid(1, 250));
        return open(PlayListActivityNav.class, intent);
    }

    /** The stored playlist "Mattina" (tracks 201, 202, 211) as the playlists screen opens it. */
    private static SingolaPlaylistActivity playlist() throws IOException {
        // The playlists are saved to Realm first because the screen finds playlist 400 by id in
        // the store, not on the server.
        RealmManager.getInstance().savePlaylists(1, api().getAllPlayLists(1, 0, 1000).execute().body(), null);
        return open(SingolaPlaylistActivity.class,
                new Intent(app(), SingolaPlaylistActivity.class).putExtra(SingolaPlaylistActivity.PLAYLIST_ID, 400));
    }

    private static void click(RecyclerView list, int position) {
        // RecyclerView creates no view holders until it is measured and laid out, so without these
        // two calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void play(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task due in that
        // span, including the player's periodic position posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(MusicPlayerActivity player, int button) {
        player.findViewById(button).performClick();
        // Idling after the click runs the work the control posts, so the assertions see its
        // effect.
        idle();
    }

    private static String title(MusicPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.titoloCanzone)).getText().toString();
    }

    @Test
    public void playsAnAlbumFromTheStoredPositionWithItsControls() throws IOException {
        library();
        PlayListActivityNav album = album();
        // Row 2 is the second track, 202, which resumes from its stored position.
        click(album.findViewById(R.id.playListRecyclcerView), 2); // row 0 is the album header
        MusicPlayerActivity player = next(album, MusicPlayerActivity.class);
        assertEquals("Secondo passo", title(player));

        // 12 s stored plus 5.5 s of play crosses one 5 s post, so the server holds about 17.
        play(5500); // resumed at 12 s; the position is posted every 5 s of play
        assertEquals(17, serverSeek(202), 1);
        // The local Realm copy must match the value that was posted to the server.
        assertEquals(serverSeek(202), (int) RealmManager.getInstance().getTrackSeekByTrackId(202).getSeek());
        tap(player, R.id.avantiButton);
        // Pausing posts the current position immediately: about 17.5 s plus the 15 s jump reaches
        // second 32.
        tap(player, R.id.play_pause);
        assertEquals(32, serverSeek(202)); // 15 s on, paused there
        assertEquals(32, (int) RealmManager.getInstance().getTrackSeekByTrackId(202).getSeek());
        tap(player, R.id.indietroButton);
        // The first tap resumes playback and the second pauses it again, and that pause is what
        // posts the rewound position.
        tap(player, R.id.play_pause);
        tap(player, R.id.play_pause);
        assertEquals(17, serverSeek(202)); // 15 s back

        tap(player, R.id.skipToNextButton);
        assertEquals("Terzo passo", title(player));
        // Each skip rewrites the track stored in SharedPreferences, so a later resume starts from
        // the track now playing.
        assertEquals(203, (int) SharedPreferencesManager.getInstance().readTrackSeek(app()).getTid());
        tap(player, R.id.skipToPrevButton);
        assertEquals("Secondo passo", title(player));
        assertEquals(202, (int) SharedPreferencesManager.getInstance().readTrackSeek(app()).getTid());
    }

    @Test
    public void playsAPlaylistInItsOrderAndMovesOnWhenATrackEnds() throws IOException {
        library();
        SingolaPlaylistActivity playlist = playlist();
        // Row 2 of "Mattina" is its last track, 211, which is 60 s long.
        click(playlist.findViewById(R.id.recyclerviewTracce), 2);
        MusicPlayerActivity player = next(playlist, MusicPlayerActivity.class);
        assertEquals("Il seme", title(player));

        // 61 s passes the 60 s end of track 211, so its seek is reset to 0 and the queue wraps to
        // the playlist's first track.
        play(61000); // to the end of the track
        assertEquals(0, serverSeek(211));
        assertEquals("Primo passo", title(player)); // the playlist starts again
        tap(player, R.id.skipToNextButton);
        assertEquals("Secondo passo", title(player));
    }

    @Test
    public void aSecondListPlaysInItsOwnOrder() throws IOException {
        library();
        PlayListActivityNav album = album();
        click(album.findViewById(R.id.playListRecyclcerView), 1);
        // The next started activity is built by hand, rather than through next(), so its
        // controller can later be torn down with destroy().
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        ActivityController<MusicPlayerActivity> first = Robolectric.buildActivity(MusicPlayerActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        idle();
        assertEquals("Primo passo", title(first.get()));
        first.pause().stop().destroy(); // back to Home; the music service stays

        SingolaPlaylistActivity playlist = playlist();
        // The playlist's row 0 is track 201, which is the same first track the album started with.
        click(playlist.findViewById(R.id.recyclerviewTracce), 0);
        MusicPlayerActivity player = next(playlist, MusicPlayerActivity.class);
        assertEquals("Primo passo", title(player));
        tap(player, R.id.skipToNextButton);
        tap(player, R.id.skipToNextButton);
        // Two skips from 201 reach 211, the playlist's third track, and one skip back gives 202;
        // following the album's order would have led to 203 instead.
        assertEquals("Il seme", title(player));
        tap(player, R.id.skipToPrevButton);
        assertEquals("Secondo passo", title(player));
    }

    @Test
    public void aTrackTakenOffTheQueueIsSkipped() throws IOException {
        MusicService service = library();
        PlayListActivityNav album = album();
        click(album.findViewById(R.id.playListRecyclcerView), 1);
        MusicPlayerActivity player = next(album, MusicPlayerActivity.class);
        // The controller talks to the service through its session token and removes the media item
        // at index 1, so the next skip must pass over it.
        new MediaControllerCompat(app(), service.getSessionToken()).removeQueueItem(MusicLibrary.getInstance().getMediaItems().get(1).getDescription());
        idle();
        tap(player, R.id.skipToNextButton);
        assertEquals("Terzo passo", title(player));
    }

    @Test
    public void thePlayButtonShowsTheActionThatATapTakes() {
        // The view is built on its own, with no service or activity behind it, to check only how
        // it maps a playback state to an icon.
        MusicPlayerView view = new MusicPlayerView(app());
        ImageView button = view.findViewById(R.id.play_pause);
        view.updateByPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        // getCreatedFromResId tells which drawable resource the button is showing: while playing
        // it offers pause, and while paused it offers play.
        assertEquals(R.drawable.pause_icon, shadowOf(button.getDrawable()).getCreatedFromResId());
        view.updateByPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        assertEquals(R.drawable.play_icon, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadsATrackForOfflineListeningAndRemovesIt() throws IOException {
        library();
        // The search "primo" narrows the library's list to track 201, whose copy is t201.wav.
        MusicPlayerActivity player = fromLibrary("primo");
        TextView label = player.findViewById(R.id.scaricaTextView);
        File copy = new File(app().getFilesDir(), "t201.wav");
        assertEquals(app().getString(R.string.scarica), label.getText().toString());

        player.findViewById(R.id.scaricaButton).performClick();
        waitUntil(() -> label.getText().toString().equals(app().getString(R.string.disponibile_offline)));
        // 30 s × 8000 bytes per second plus the 44-byte WAV header gives 240044 bytes.
        assertEquals(44 + 30 * 8000, copy.length()); // the server's 30 s of audio

        // A second tap on a track that is already downloaded asks to remove it; button1 is the
        // dialog's positive button.
        player.findViewById(R.id.scaricaButton).performClick();
        LibraryTest.dialogWith(app().getString(R.string.rimuovi_traccia_mesg)).findViewById(android.R.id.button1).performClick();
        waitUntil(() -> app().getString(R.string.traccia_rimossa).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(copy.exists());
        assertEquals(app().getString(R.string.scarica), label.getText().toString());
    }

    @Test
    public void aFailedDownloadShowsTheAppsMessage() throws IOException {
        library();
        MusicPlayerActivity player = fromLibrary("seme");
        // The album is no longer in the user's library on the server.
        String data = new String(PlayerTest.class.getResourceAsStream("/data/music.json").readAllBytes(), StandardCharsets.UTF_8);
        // The server is reloaded with that entry removed, so the download request it receives next
        // is refused.
        server.load(data.replace("{\"id\": 251, \"uid\": 1, \"aid\": 11}, ", ""));
        player.findViewById(R.id.scaricaButton).performClick();
        LibraryTest.dialogWith(app().getString(R.string.impossibile_scaricare_la_traccia));
        // The failed download must leave no file behind in the app's files directory.
        assertFalse(new File(app().getFilesDir(), "t211.wav").exists());
    }

    @Test
    public void theGuestListensToASharedTrack() throws IOException {
        loadData("data/music.json");
        MediaHost.media(server.baseUrl() + "audio/t201.wav", 30000);
        // The share is fetched through the API and then saved, just as the guest login saves it,
        // before the service starts.
        Share share = api().postLoginOspite(new ShareLoginRequest("VOCI2345")).execute().body();
        SharedPreferencesManager.getInstance().saveOspite(app(), share);
        MediaHost.startMusicService();
        PlayListOspiteActivity album = open(PlayListOspiteActivity.class, PlayListOspiteActivity.openPlayListOspite(app(), share.getAlbums().get(0)));
        // The adapter is set once the album's tracks have loaded, so clicking before then would
        // find no rows.
        waitUntil(() -> ((RecyclerView) album.findViewById(R.id.traccieAlbumRecyclerView)).getAdapter() != null);
        click(album.findViewById(R.id.traccieAlbumRecyclerView), 1);
        MusicPlayerOspiteActivity player = next(album, MusicPlayerOspiteActivity.class);
        assertEquals("Primo passo", ((TextView) player.findViewById(R.id.titoloCanzone)).getText().toString());

        play(5500); // the guest's position is posted every 5 s of play too
        // The guest's first position post is sent asynchronously, so the test waits until the
        // server reports it.
        waitUntil(() -> guestSeekOnServer() > 0);
        play(2000);
        player.findViewById(R.id.play_pause).performClick();
        idle();
        // 5.5 s plus 2 s is 7.5 s played, and the pause posts it as 7.
        waitUntil(() -> guestSeekOnServer() == 7); // where the guest paused
        // The same position is also kept in the guest's locally stored share.
        assertEquals(7, (int) SharedPreferencesManager.getInstance().getOspiteLogged(app()).getTrackSeekByTrackId(201).getSeek());
    }

    /** The seek the server returns at the guest's next login. */
    private static int guestSeekOnServer() {
        // Each call logs in again with the share code, so it reads the server's current seek for
        // track 201; an IOException is rethrown unchecked.
        try {
            return api().postLoginOspite(new ShareLoginRequest("VOCI2345")).execute().body().getTrackSeekByTrackId(201).getSeek();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Searches the library for a track and plays it, as the library screen does. */
    private static MusicPlayerActivity fromLibrary(String search) {
        // The text typed into the search box filters the list, so row 0 is the first match.
        ListaBraniActivityNav library = open(ListaBraniActivityNav.class);
        ((EditText) library.findViewById(R.id.searchEditText)).setText(search);
        click(library.findViewById(R.id.braniRecyclerView), 0);
        return next(library, MusicPlayerActivity.class);
    }
}
