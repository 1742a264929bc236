package it.talnolia.mobile.n21.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.MusicPlayerActivity;
import it.talnolia.mobile.n21.activities.PlayListActivityNav;
import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

/** J9 playing tracks, albums and playlists; J10 offline copies; the guest's player (J6). */
@Config(shadows = MediaHost.DeviceMediaController.class)
public class PlayerTest extends AppTestCase {

    private void library() {
        loadData("data/music.json");
        storeUser("anna@example.com", "Segreta1");
        try {
            RealmManager.getInstance().saveOfflineContent(1, api().getOfflineContent(1, "").execute().body(), null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String[][] tracks = {{"t201.wav", "30"}, {"t202.wav", "40"}, {"t203.wav", "50"}, {"t211.wav", "60"}};
        for (String[] t : tracks) MediaHost.media(server.baseUrl() + "audio/" + t[0], Integer.parseInt(t[1]) * 1000);
        MediaHost.startMusicService();
    }

    private static NetworkInterface api() {
        return NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
    }

    /** The seek the server keeps for the user's track, as the library download returns it. */
    private static int serverSeek(int trackId) throws IOException {
        for (OfflineContent album : api().getOfflineContent(1, "").execute().body())
            for (Trackseek seek : album.getSeeks())
                if (seek.getTid() == trackId) return seek.getSeek();
        throw new AssertionError("no seek for " + trackId);
    }

    private static void click(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(MusicPlayerActivity player, int button) {
        player.findViewById(button).performClick();
        idle();
    }

    private static String title(MusicPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.titoloCanzone)).getText().toString();
    }

    @Test
    public void playsAnAlbumFromTheStoredPositionWithItsControls() throws IOException {
        library();
        Intent intent = new Intent(app(), PlayListActivityNav.class).putExtra("album", RealmManager.getInstance().getAlbumByIdUid(1, 250));
        PlayListActivityNav album = open(PlayListActivityNav.class, intent);
        click(album.findViewById(R.id.playListRecyclcerView), 2); // row 0 is the album header
        MusicPlayerActivity player = next(album, MusicPlayerActivity.class);
        assertEquals("Secondo passo", title(player));

        play(5500); // resumed at 12 s; the position is posted every 5 s of play
        assertEquals(17, serverSeek(202), 1);
        assertEquals(serverSeek(202), (int) RealmManager.getInstance().getTrackSeekByTrackId(202).getSeek());
        tap(player, R.id.avantiButton);
        tap(player, R.id.play_pause);
        assertEquals(32, serverSeek(202)); // 15 s on, paused there
        assertEquals(32, (int) RealmManager.getInstance().getTrackSeekByTrackId(202).getSeek());
        tap(player, R.id.indietroButton);
        tap(player, R.id.play_pause);
        tap(player, R.id.play_pause);
        assertEquals(17, serverSeek(202)); // 15 s back

        tap(player, R.id.skipToNextButton);
        assertEquals("Terzo passo", title(player));
        assertEquals(203, (int) SharedPreferencesManager.getInstance().readTrackSeek(app()).getTid());
        tap(player, R.id.skipToPrevButton);
        assertEquals("Secondo passo", title(player));
        assertEquals(202, (int) SharedPreferencesManager.getInstance().readTrackSeek(app()).getTid());
    }
}
