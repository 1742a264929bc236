/*
 * Lists the tracks of an OfflineContent album passed in the intent under ALBUM, and starts
 * playback when a track is tapped. Without that extra, the activity finishes at once. A tap loads
 * a playlist into the MusicLibrary singleton for the logged user, the tapped track and the album,
 * and then opens MusicPlayerActivity for that track with the album image. getTrackSeek checks
 * connectivity, requests a Trackseek and opens the player with the response body.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.PlayListAdapter;
import it.talnolia.mobile.n21.adapters.PlayListAdapterListener;
import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.mediaplayer.MusicLibrary;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayListActivityNav extends NavBaseActivity {
    /**
     * Extras key for the parcelable album; onCreate reads the same key.
     */
    public static final String ALBUM = "album";

    private RecyclerView playListRecyclerView;
    private OfflineContent album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_play_list, container);
        bind();
        setBack();
        // Both the extras bundle and the parcelable must be present; otherwise the else branch
        // finishes the activity.
        if (getIntent().getExtras() != null && getIntent().getExtras().getParcelable(ALBUM) != null) {
            album = getIntent().getExtras().getParcelable(ALBUM);
            headerTitle.setText(getString(R.string.libreria));
            playListRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false));
            PlayListAdapter playListAdapter = new PlayListAdapter(album.getSeeks(), album.getImgurl(), album.getTitle(), new PlayListAdapterListener() {
                @Override
                public void onClick(Trackseek trackSeek, String imgUrl) {
                    // The playlist is loaded into MusicLibrary before the player activity is
                    // started. The tapped track's idMedia and the album id are passed together
                    // with the constant 2.
                    MusicLibrary.getInstance().loadPlaylist(userLogged.getId(), trackSeek.getIdMedia(), 2, album.getId());
                    startActivity(MusicPlayerActivity.createIntentPlayActivity(getBaseContext(), trackSeek, album.getImgurl()));
                }
            });
            playListRecyclerView.setAdapter(playListAdapter);
        } else {
            finish();
        }

    }

    private void bind() {
        playListRecyclerView = findViewById(R.id.playListRecyclcerView);
    }

    private void getTrackSeek(Track track, Integer albumID) {
        // The connectivity status is a pair, and only its second element is used as the connected
        // flag.
        boolean connected = Utils.NetworkUtil.getConnectivityStatus(getBaseContext()).second;
        if (connected) {
            NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
            // The request is keyed by album id, track id and the value from ApplicationController
            // getImei.
            Call<Trackseek> call = networkInterface.getTrackSeek(albumID, track.getId(), ApplicationController.getInstance().getImei());
            showProgressHud();
            call.enqueue(new Callback<Trackseek>() {
                @Override
                public void onResponse(Call<Trackseek> call, Response<Trackseek> response) {
                    if (isDestroyed() || isFinishing()) return;
                    dismissProgressHud();
                    if (response.isSuccessful()) {

                        // The response body and the whole album are passed to the player, not only
                        // the image URL as in the tap path.
                        startActivity(MusicPlayerActivity.createIntentPlayActivity(getBaseContext(), response.body(), album));
                    } else {
                        // A non-success status shows a fixed warning text rather than a decoded
                        // server error.
                        showInfoDialog(getString(R.string.warning), getString(R.string.errore_recupero_traccia), getString(R.string.chiudi), null);
                    }
                }

                @Override
                public void onFailure(Call<Trackseek> call, Throwable t) {
                    if (isDestroyed() || isFinishing()) return;
                    dismissProgressHud();

                }
            });
        } else {
            // Without connectivity, no request is made and only the warning dialog is shown.
            showInfoDialog(getString(R.string.warning), getString(R.string.connessione_assente), getString(R.string.chiudi), null);
        }
    }


}
