/*
 * Shows the logged-in user's music library, read from the local Realm store, in a list that the
 * user can filter and can pull to refresh from the server. onCreate wires the views, listeners and
 * adapter, then getAlbum fills the list with the user's albums. Typing in the search box switches
 * to postSearch, which queries tracks, and clearing the box returns to getAlbum. A pull to refresh
 * with the network reachable runs downloadOfflineContent, and its success path resets the search
 * and reloads albums. Tapping a row opens an album page or loads and plays a single track, while
 * getTrackSeek fetches a Trackseek from the server and opens the player with it.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.talnolia.mobile.n21.MediaInterface;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.AlbumAdapter;
import it.talnolia.mobile.n21.adapters.BaseRicyclerViewListener;
import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.mediaplayer.MusicLibrary;
import it.talnolia.mobile.n21.network.BaseNetworkInterface;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ListaBraniActivityNav extends NavBaseActivity {

    private RecyclerView braniRecyclerView;
    private EditText searchEditText;
    private AppCompatTextView emptyLayout;
    private SwipeRefreshLayout swiperefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout is inflated into the container supplied by NavBaseActivity, so the views only
        // exist after this call and bind must come after it.
        getLayoutInflater().inflate(R.layout.activity_lista_brani, container);
        // bind must run before setListeners and the adapter setup, because both dereference the
        // fields it assigns.
        bind();
        setBack();
        setListeners();
        headerTitle.setText(getString(R.string.libreria));

        //SET ALBUMS RECYCLER VIEW ROWS LAYOUT
        braniRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getBaseContext(), LinearLayoutManager.VERTICAL);
        braniRecyclerView.addItemDecoration(dividerItemDecoration);
        // One listener serves every row, and what it does depends on the kind of item that was
        // tapped.
        BaseRicyclerViewListener<MediaInterface> listRowListener =
                new BaseRicyclerViewListener<MediaInterface>() {
            @Override
            public void onRowClick(MediaInterface item, int position) {
                // isAlbum picks the branch, and each branch casts without checking: album rows
                // must be OfflineContent and all other rows Trackseek, or the cast throws.
                if (item.isAlbum()) {
                    //ALBUM
                    Intent intent = new Intent(ListaBraniActivityNav.this, PlayListActivityNav.class);
                    intent.putExtra(PlayListActivityNav.ALBUM, (OfflineContent) item);
                    startActivity(intent);
                } else {
                    //PLAY TRACK
                    MusicLibrary.getInstance().loadPlaylist(userLogged.getId(),
                            item.getIdMedia(), 0, null);
                    // The MusicLibrary playlist load above is requested for this media id before
                    // the player activity is started with the same item.
                    Intent intent = MusicPlayerActivity.createIntentPlayActivity(ListaBraniActivityNav.this.getBaseContext(), (Trackseek) item, "");
                    startActivity(intent);
                }
            }
        };
        // The adapter starts empty, and getAlbum and postSearch later replace its list; both cast
        // getAdapter() to AlbumAdapter, so this has to stay the adapter's type.
        braniRecyclerView.setAdapter(new AlbumAdapter(listRowListener, true));
        //LOAD MUSICAL CONTENT
        getAlbum();
    }


    private void setListeners() {
        //Search
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, one Realm query each time: typing "a" then "ab" runs two
                // track searches, and deleting both characters leaves the text empty, which
                // restores the album list.
                if (!s.toString().isEmpty())
                    postSearch(s.toString());
                else
                    getAlbum();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Hide keyboard
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is closed only when focus leaves the search field.
                if (!hasFocus) {
                    ActivityBase.hideKeyboardFrom(getBaseContext(), searchEditText);
                }
            }
        });

        //Pull to refresh
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The keyboard is hidden first so that it doesn't cover the list while the
                        // refresh runs.
                        ActivityBase.hideKeyboardFrom(getBaseContext(), searchEditText);
                        // The second value of the connectivity pair is read as network
                        // reachability; when offline, no download starts, so the spinner has to be
                        // stopped here or it would keep turning.
                        if (Utils.NetworkUtil.getConnectivityStatus
                                (ListaBraniActivityNav.this.getBaseContext()).second)
                            downloadOfflineContent();
                        else swiperefresh.setRefreshing(false);
                    }
                }
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pull to refresh is enabled again each time the activity becomes visible.
        swiperefresh.setEnabled(true);
    }

    /**
     * Downloads the user's offline content for this device's IMEI through the base class, with a
     * progress hud shown until one of the three callbacks ends it.
     */
    private void downloadOfflineContent() {
        showProgressHud();
        getOfflineContent(userLogged.getId(),
                ApplicationController.getInstance().getImei(),
                new BaseNetworkInterface() {
                    @Override
                    public void onSuccess(Object object) {
                        // The view updates are posted to the UI thread before they run.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the text fires the search watcher, which on empty text
                                // already calls getAlbum; the explicit call that follows reloads
                                // the albums once more and ends the refresh spinner.
                                searchEditText.setText("");
                                ListaBraniActivityNav.this.getAlbum();
                                ListaBraniActivityNav.this.dismissProgressHud();
                            }
                        });
                    }

                    @Override
                    public void onFail(ErrorObject errorObject) {
                        // Both failure paths stop the spinner and hud before reporting, so the
                        // screen is usable again.
                        swiperefresh.setRefreshing(false);
                        ListaBraniActivityNav.this.dismissProgressHud();
                        ListaBraniActivityNav.this.showResponseError(errorObject, null);
                    }

                    @Override
                    public void onNetWorkFail(ErrorObject errorObject) {
                        swiperefresh.setRefreshing(false);
                        ListaBraniActivityNav.this.dismissProgressHud();
                        ListaBraniActivityNav.this.showResponseFailure(null);
                    }
                });
    }

    /**
     * Shows the tracks matching term, with the no_album message when nothing matches.
     */
    private void postSearch(String term) {
        // The query result is a wildcard list, so it is copied into a new ArrayList of
        // MediaInterface, the element type the adapter takes.
        List<? extends MediaInterface> lista = RealmManager.getInstance()
                .searchTracks(term, userLogged.getId());
        emptyLayout.setVisibility(lista.isEmpty() ? View.VISIBLE : View.GONE);
        emptyLayout.setText(getString(R.string.no_album));
        ((AlbumAdapter) braniRecyclerView.getAdapter())
                .setLista(new ArrayList<MediaInterface>(lista));
    }

    private void getAlbum() {
        // Each call replaces the whole adapter list with the user's albums and sets the empty
        // message to no_digital_data_bought.
        List<? extends MediaInterface> lista = RealmManager.getInstance().getAlbumsByUid(userLogged.getId());
        emptyLayout.setVisibility(lista.isEmpty() ? View.VISIBLE : View.GONE);
        emptyLayout.setText(getString(R.string.no_digital_data_bought));
        ((AlbumAdapter) braniRecyclerView.getAdapter())
                .setLista(new ArrayList<MediaInterface>(lista));
        // Stopping the spinner here is how a successful pull to refresh ends, through the
        // onSuccess path.
        swiperefresh.setRefreshing(false);
    }

    private void bind() {
        braniRecyclerView = findViewById(R.id.braniRecyclerView);
        searchEditText = findViewById(R.id.searchEditText);
        emptyLayout = findViewById(R.id.emptyLayout);
        swiperefresh = findViewById(R.id.swiperefresh);
    }

    /**
     * Fetches the Trackseek for one track and user, sending the device IMEI, then opens the player
     * with the response body.
     */
    private void getTrackSeek(Integer idUser, Integer idTrack) {

        final boolean networkReachable = Utils.NetworkUtil.getConnectivityStatus
                (getBaseContext()).second;
        // With no network, only a warning dialog is shown and no request is sent.
        if (networkReachable) {
            Retrofit retrofit = NetworkManager.getInstance().getRetrofit();
            NetworkInterface callTrackSeek = retrofit.create(NetworkInterface.class);
            Call<Trackseek> call = callTrackSeek.getTrackSeek(idTrack, idUser,
                    ApplicationController.getInstance().getImei());
            showProgressHud();
            call.enqueue(new Callback<Trackseek>() {
                @Override
                public void onResponse(Call<Trackseek> call, Response<Trackseek> response) {
                    // The response can arrive after the activity has closed, so no UI work is done
                    // in that case.
                    if (!ListaBraniActivityNav.this.isDestroyed() && !ListaBraniActivityNav.this.isFinishing()) {
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            Intent intent = MusicPlayerActivity.createIntentPlayActivity(ListaBraniActivityNav.this.getBaseContext(), response.body(), "");
                            startActivity(intent);
                        } else {
                            // A non-2xx response shows a warning dialog instead of opening the
                            // player.
                            showInfoDialog(getString(R.string.warning),
                                    getString(R.string.errore_recupero_traccia), getString(R.string.chiudi), null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<Trackseek> call, Throwable t) {
                    // A transport failure only removes the hud; no message is shown.
                    if (!ListaBraniActivityNav.this.isDestroyed() && !ListaBraniActivityNav.this.isFinishing()) {
                        dismissProgressHud();
                    }

                }
            });
        } else {
            showInfoDialog(getString(R.string.warning),
                    getString(R.string.connessione_assente), getString(R.string.chiudi), null);
        }
    }
}
