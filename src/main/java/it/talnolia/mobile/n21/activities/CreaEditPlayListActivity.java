/*
 * Lets the logged-in user create a new playlist or edit an existing one by picking from their own
 * tracks stored in Realm and giving it a name, then posts it to the server. onCreate gets the user
 * and decides between a new and a stored playlist from the intent extra, where -1 means new. It
 * then wires listeners and the adapter. Typing in the search box re-filters the list through
 * search(), while track taps and name edits refresh the count label and the button's enabled
 * state. postPlaylist copies the selection and name into the playlist, posts it, saves the
 * server's reply in Realm and finishes with RESULT_OK once the user confirms the dialog.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.TracceSeelzionabiliModel;
import it.talnolia.mobile.n21.adapters.TracceSelezionabiliAdapter;
import it.talnolia.mobile.n21.dao.Playlist;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreaEditPlayListActivity extends ActivityBase {


    /**
     * Builds the launch intent; a null id is stored as -1, which onCreate reads as a request to
     * create a new playlist.
     */
    static Intent open(Context context, Integer playlistId){
        Intent intent = new Intent(context, CreaEditPlayListActivity.class);
        intent.putExtra(PLAYLIST,playlistId != null ? playlistId : -1);
        return intent;
    }

    public static final String PLAYLIST = "PLAYLIST";
    /**
     * Chooses both the button label and the title and message of the success dialog.
     */
    private boolean newPlaylist = true;
    /**
     * A fresh instance owned by the logged user when creating, or the one loaded from Realm by id
     * when editing; its tracks are handed to the adapter.
     */
    private Playlist playlist;
    private RecyclerView recyclerviewTracce;
    private TracceSelezionabiliAdapter tracceAdapter;
    private ImageView backButton;
    private EditText searchEditText;
    private Button creaModificaButton;
    private AppCompatTextView emptyLayout;
    private User userLogged;
    private EditText nomePlayListEditText;
    private ImageView cancelPlaylistName;
    private Typeface typeface;
    private TextView tracceTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crea_edit_play_list);

        typeface = ResourcesCompat.getFont(getBaseContext(), R.font.gotham_bold);
        userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
        // Without a logged user there is no id to own the playlist or to query tracks, so the
        // screen closes before any view is bound.
        if(userLogged == null) {
            finish();
            return;
        }

        bindViews();
        // getExtras() assumes the intent carries extras, which open() always provides.
        int playlistId = getIntent().getExtras().getInt(PLAYLIST, -1);
        if(playlistId == -1) {
            playlist = new Playlist(userLogged.getId());
            newPlaylist = true;
            
        }else {
            newPlaylist = false;
            playlist = RealmManager.getInstance().getPlaylistById(playlistId);
        }
        creaModificaButton.setText(getString(newPlaylist ? R.string.crea_playlist: R.string.conferma_modifica_playlist));
        setListeners();
        setRecyclerView();
        // An empty term makes search() return all of the user's tracks as the initial list.
        tracceAdapter.setFilteredList(search(""));
        setNumeroTracce(tracceAdapter.getTracceSelezionate().size());

        // This must come after setRecyclerView: setText fires the name watcher, whose
        // checkEnableButton reads tracceAdapter, and that call is also what first sets the
        // button's enabled state.
        nomePlayListEditText.setText(playlist.getName());
    }

    /**
     * Formats the selected-track count and bolds the word from R.string.tracce with the Gotham
     * Bold typeface loaded in onCreate.
     */
    private void setNumeroTracce(int size){
        tracceTextView.setText(Utils.boldaParola(getString(R.string.numero_tracce_crea, size), getString(R.string.tracce), typeface));
    }

    private void setRecyclerView() {
        tracceAdapter = new TracceSelezionabiliAdapter(playlist.getTracks(), new TracceSelezionabiliAdapter.TracceSelezionabiliListener() {
            @Override
            public void onTracciaSelezionata(int size, TracceSeelzionabiliModel model, int index) {
                // Each tap toggles the model: a selected track is removed and an unselected one
                // added. The count label and button state are then recomputed, and the keyboard is
                // hidden.
                tracceAdapter.addRemove(!model.isSelected(), model, index);
                setNumeroTracce(tracceAdapter.getTracceSelezionate().size());
                checkEnableButton();
                hideKeyboardFrom(getBaseContext(), searchEditText);
            }
        });

        recyclerviewTracce.setAdapter(tracceAdapter);

        recyclerviewTracce.addItemDecoration(new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL));
    }

    private void checkEnableButton() {
        // Enabled only with at least one selected track and a name that is not blank after
        // trimming; for example, a name of three spaces keeps it disabled.
        creaModificaButton.setEnabled(tracceAdapter.hasTracceSelezionate() && !nomePlayListEditText.getText().toString().trim().isEmpty());
    }

    private void bindViews() {
        recyclerviewTracce = findViewById(R.id.recyclerviewTracce);
        backButton = findViewById(R.id.leftIcon);
        searchEditText = findViewById(R.id.searchEditText);
        emptyLayout = findViewById(R.id.emptyLayout);
        creaModificaButton = findViewById(R.id.creaModificaButton);
        nomePlayListEditText = findViewById(R.id.nomePlayListEditText);
        cancelPlaylistName = findViewById(R.id.cancelPlaylistName);
        tracceTextView = findViewById(R.id.tracceTextView);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        nomePlayListEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)  {
                checkEnableButton();
            }});

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-queries Realm; clearing the box or leaving only spaces falls back
                // to all of the user's tracks.
                tracceAdapter.setFilteredList(search(editable.toString()));
            }
        });

        creaModificaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postPlaylist();
            }
        });

        cancelPlaylistName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the name fires the name watcher, which disables the button.
                nomePlayListEditText.setText("");
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) hideKeyboardFrom(getBaseContext(), view);
            }
        });
    }

    /**
     * Shows the progress HUD, then writes the current selection, the untrimmed name and the
     * selected count into the playlist before posting it.
     */
    private void postPlaylist() {
        showProgressHud();
        playlist.setTracks(tracceAdapter.getTrackSelezionate());
        playlist.setName(nomePlayListEditText.getText().toString());
        playlist.setNumtrack(tracceAdapter.getTracceSelezionate().size());
        NetworkManager.getInstance().getRetrofit().
                create(NetworkInterface.class).
                postPlaylist(playlist).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                // The reply can arrive after the activity has gone away; the check keeps the HUD
                // and dialogs from being touched on a finishing or destroyed screen.
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        // What gets stored locally is the playlist returned by the server, not the
                        // local object that was sent.
                        RealmManager.getInstance().saveSinglePlaylist(response.body(), null);
                        showInfoDialog(
                                getString(newPlaylist ? R.string.playlists : R.string.modifica_playlist),
                                getString(newPlaylist ? R.string.playlist_creation_msg : R.string.modifica_playlist_msg),
                                getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The result is set only when OK is pressed on the success
                                        // dialog, so the caller sees RESULT_OK only after a
                                        // successful post.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                        );
                    } else {
                        // An unsuccessful HTTP response is decoded into an ErrorObject and shown;
                        // the screen stays open, so the user can try again.
                        ErrorObject errorObject = NetworkErrorHandler.getInstance().decodeError(response);
                        showResponseError(errorObject, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    // On a network failure only a generic message is shown; the playlist keeps the
                    // fields written in postPlaylist.
                    showResponseFailure(null);
                }
            }
        });
    }

    private List<Track> search(String term){
        // The trim only decides whether the term is blank; the untrimmed term is what goes to the
        // term query.
        if(term.trim().isEmpty()) {
            return RealmManager.getInstance().searchAllUserTracks(userLogged.getId());
        }else{
            return RealmManager.getInstance().searchAllUserTracksWithTerm(term, userLogged.getId());
        }
    }
}
