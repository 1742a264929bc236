/*
 * Shows the logged-in user's playlists, filtered by a search box, lets the user refresh them from
 * the server with a swipe, and deletes one after a long press and a confirm dialog. Typed text
 * goes through search, which reads matching playlists from Realm, keeps them in the playlists
 * field and gives them to the adapter. A refresh or a return to the screen sets the search text to
 * empty, which runs search again with the full list. A delete calls the server first, and only on
 * success changes the list and Realm.
 */
package it.talnolia.mobile.n21.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.BaseRecyclerViewConLongPressListener;
import it.talnolia.mobile.n21.adapters.MyPlaylistAdapter;
import it.talnolia.mobile.n21.dao.Playlist;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.BaseNetworkInterface;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen's content is inflated into the container of the shared navigation base activity.
 */
public class MyPlayListsActivity extends NavBaseActivity {

    /**
     * Request code passed with the intent that opens the create playlist screen.
     */
    public static final int CREA_PLAY_LIST_REQ = 21;
    private User userLogged;
    private RecyclerView recyclerviewPlaylits;
    private ImageView backButton;
    private TextView nuovaPlaylist;
    private EditText searchEditText;
    private AppCompatTextView emptyLayout;
    private boolean reloadPlaylist = false;
    private SwipeRefreshLayout swiperefresh;
    private MyPlaylistAdapter playlistAdapter;

    /**
     * The list last given to the adapter. Search replaces it with a new list from Realm, and a
     * successful delete removes rows from it.
     */
    private List<Playlist> playlists = new ArrayList<>();

    // di base imposto il layout che ho
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into the inherited container instead of being set with setContentView,
        // so the base activity's frame stays around it.
        getLayoutInflater().inflate(R.layout.activity_my_play_lists, container);
        headerLayout.setVisibility(View.GONE);
        // Views must be bound before setListeners attaches listeners to them.
        bindViews();
        setListeners();
        userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
        if (userLogged == null) {
            finish();
        }
        // The adapter must exist before onStart clears the search text, because that runs search,
        // which calls submitList.
        setRecyclerView();
    }

    // imposto la recycleview adapter ec..
    private void setRecyclerView() {
        // The adapter gets a DiffUtil callback from Playlist, so each new list is diffed against
        // the one shown.
        playlistAdapter = new MyPlaylistAdapter(Playlist.DIFF_UTIL_PLAYLIST, listaListener);
        recyclerviewPlaylits.setAdapter(playlistAdapter);
        recyclerviewPlaylits.addItemDecoration(new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The user is read again on each start, so search and refresh use the current stored user.
        userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
        // setText calls afterTextChanged even when the text was already empty, so this reloads the
        // whole list from Realm each time the screen starts.
        searchEditText.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        nuovaPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null argument opens the screen in create mode rather than editing an existing
                // playlist.
                startActivityForResult(CreaEditPlayListActivity.open(getBaseContext(), null), CREA_PLAY_LIST_REQ);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit runs a new Realm search, so the list follows each keystroke.
                search(editable.toString());
            }
        });

        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once, and the progress overlay from getUserPlaylists
                // shows the wait instead.
                swiperefresh.setRefreshing(false);
                // The second value of the pair returned by the connectivity check tells whether a
                // connection exists. With none, the swipe does nothing.
                boolean connected = Utils.NetworkUtil.getConnectivityStatus(getBaseContext()).second;
                if (connected) {
                    getUserPlaylists(userLogged.getId());
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus hides the keyboard. Gaining focus leaves it alone.
                if (!hasFocus) {
                    //nascondo la tastiera
                    ActivityBase.hideKeyboardFrom(getBaseContext(), searchEditText);
                }
            }
        });

    }

    private void bindViews() {
        recyclerviewPlaylits = findViewById(R.id.recyclerviewPlaylits);
        backButton = findViewById(R.id.backButton);
        nuovaPlaylist = findViewById(R.id.nuovaPlaylist);
        searchEditText = findViewById(R.id.searchEditText);
        emptyLayout = findViewById(R.id.emptyLayout);
        swiperefresh = findViewById(R.id.swiperefresh);
    }

    private void search(String txt) {
        //se non ho scritto nulla mostro tutte le playlist dell'utente altrimenti quelle trovate
        List<Playlist> lista;
        // Text of only spaces counts as empty. For example, "  " trims to "", so every playlist of
        // the user is shown instead of a search for spaces.
        if (txt.trim().isEmpty())
            lista = RealmManager.getInstance().searchAllUserPlaylist(userLogged.getId());
        else
            lista = RealmManager.getInstance().searchUserPlaylists(txt, userLogged.getId());
        // The field is replaced rather than filled, so the adapter and this field share the same
        // list object.
        this.playlists = lista;
        // The empty message shows when there is no playlist at all or no match for the text.
        emptyLayout.setVisibility(lista.isEmpty() ? View.VISIBLE : View.GONE);
        playlistAdapter.submitList(lista);
    }

    private void getUserPlaylists(Integer idUser) {
        // The overlay is dismissed in every one of the three callbacks.
        showProgressHud();
        getPlayListsContent(idUser, new BaseNetworkInterface<List<Playlist>>() {
            @Override
            public void onSuccess(List<Playlist> resultT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressHud();
                        // The downloaded list is not used here. Clearing the search text makes
                        // search reload every playlist of the user from Realm.
                        searchEditText.setText("");
                    }
                });
            }

            @Override
            public void onFail(ErrorObject errorObject) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressHud();
                        // Server errors are shown through the base activity's error display.
                        showResponseError(errorObject, null);
                    }
                });

            }

            @Override
            public void onNetWorkFail(ErrorObject errorObject) {
                // The network failure callback does not switch to the UI thread, unlike the two
                // callbacks above.
                dismissProgressHud();
                showResponseFailure(null);
            }
        });
    }

    private void removePlaylist(int position, Playlist playlist) {
        showProgressHud();
        // A Retrofit service is built from the shared NetworkManager instance for each delete
        // call.
        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        networkInterface.deletePlaylist(playlist.getId())
                .enqueue(new Callback<Playlist>() {
                    @Override
                    public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                        // A response can arrive after the screen has closed. In that case the
                        // views and the overlay are not touched.
                        if (isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            // The row is removed from the list by the playlist's id, as a search
                            // or refresh may have replaced the list since the long press, and the
                            // adapter gets the list again. The Realm copy is deleted only after the
                            // server confirms, so a failed call leaves both the list and Realm
                            // unchanged.
                            for (int i = playlists.size() - 1; i >= 0; i--)
                                if (playlists.get(i).getId().equals(playlist.getId()))
                                    playlists.remove(i);
                            playlistAdapter.submitList(playlists);
                            RealmManager.getInstance().removePlaylist(playlist.getId());
                        } else {
                            // A non-2xx response is turned into an ErrorObject and shown, and the
                            // list and Realm are left as they were.
                            ErrorObject errorObject = NetworkErrorHandler.getInstance().decodeError(response);
                            showResponseError(errorObject, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Playlist> call, Throwable t) {
                        // Same check as in onResponse, so a transport failure after the screen
                        // closes is ignored.
                        if (isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        showResponseFailure(null);
                    }
                });
    }

    /**
     * Handles both taps and long presses on the adapter's rows.
     */
    private BaseRecyclerViewConLongPressListener<Playlist> listaListener = new BaseRecyclerViewConLongPressListener<Playlist>() {
        @Override
        public void onClickRow(Object item, int position) {
            // The tapped item arrives as Object and is cast, because onClickRow does not receive
            // the Playlist type.
            Playlist p = (Playlist) item;
            // Only the playlist's id is passed to the detail screen.
            startActivity(SingolaPlaylistActivity.open(getBaseContext(), (p.getId())));
        }

        @Override
        public void onLongPress(Playlist p, int position) {
            // Tapping "no" passes a null listener, so the dialog closes with nothing removed.
            showConfirmDialog(getString(R.string.elimina_playlist), getString(R.string.delete_playlist_msg, p.getName()), getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list can be replaced by a search or refresh while the dialog is open.
                    // The size check keeps a stale position from going past the end. The position
                    // might then point at a different playlist, so the row is removed by id.
                    if (playlists.size() > position) {
                        // The row's position is passed as well, but removePlaylist finds the rows
                        // to remove by the playlist's id.
                        removePlaylist(position, p);
                    }
                }
            }, null);
        }
    };

}
