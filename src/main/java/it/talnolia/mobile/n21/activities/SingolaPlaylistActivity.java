/*
 * Shows the tracks of one playlist read through RealmManager, using the id carried by the
 * launching Intent, and lets the user reorder them by dragging a row's handle or open the playlist
 * editor. A drag goes through the ItemTouchHelper into the adapter's list and turns on ordering
 * mode, which changes the single action button from editing to confirming the order. Pressing the
 * button in that mode sends the reordered playlist to the server in postSort, saves the reply and
 * closes the screen once the dialog is dismissed. Otherwise the button opens the editor for result
 * MODIFICA_REQ; an OK result sets reloadPlaylist, which the following onResume consumes by
 * re-reading the playlist. Pull-to-refresh also re-reads it and leaves ordering mode, and tapping
 * a row loads the playlist into MusicLibrary and opens the player.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.RealmList;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.BaseRicyclerViewListener;
import it.talnolia.mobile.n21.dao.Playlist;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.mediaplayer.MusicLibrary;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.DimenUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SingolaPlaylistActivity extends ActivityBase {

    /**
     * Request code for the editor launched from the action button; onActivityResult only reacts to
     * this code combined with RESULT_OK.
     */
    public static final int MODIFICA_REQ = 11;

    /**
     * Extras key written by open() and read back as an int in onCreate.
     */
    public static final String PLAYLIST_ID = "PLAYLIST_ID";
    private TextView nomePlaylist;
    private RecyclerView recyclerviewTracce;
    private Button modificaOrdinaButton;
    private ImageView backButton;
    private SwipeRefreshLayout swiperefresh;

    private Playlist playlist;

    private PlaylistAdapter playlistAdapter;
    private ItemTouchHelper touchHelper;
    /**
     * Becomes true on the first drag and decides what the action button does: send the new order,
     * or open the editor. Only a pull-to-refresh sets it back to false.
     */
    private boolean isOrdinamento = false;
    /**
     * Set by onActivityResult and consumed by onResume, which Android calls after delivering the
     * result, so the reload happens once per successful edit.
     */
    private boolean  reloadPlaylist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_singola_playlist);

        Integer id = getIntent().getExtras().getInt(PLAYLIST_ID);

        playlist = RealmManager.getInstance().getPlaylistById(id);

        //Se non c'è Playlist usciamo subito
        if(playlist == null) {
            finish();
            return;
        }

        // Views must be bound before setListeners and setRecyclerView, because both use them. The
        // drag callback is already built at this point, since field initializers run when the
        // object is constructed.
        bindViews();
        setListeners();
        nomePlaylist.setText(playlist.getName());
        setRecyclerView();

    }

    /**
     * Controlliamo se reloadPlaylist è true se sì è andato tutto bene nella modifica della playlist.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(reloadPlaylist) {

            // Re-read by id because the editor may have renamed the playlist, changed its tracks
            // or removed it.
            playlist = RealmManager.getInstance().getPlaylistById(playlist.getId());

            //Se non c'è Playlist usciamo subito
            if(playlist == null) {
                finish();
                return;
            }

            playlistAdapter.setTracce(playlist.getTracks());
            nomePlaylist.setText(playlist.getName());

        }

        // Cleared on every resume so that returning from other screens, such as the player, does
        // not reload again.
        reloadPlaylist = false;

    }

    /**
     * Drag-only callback: UP|DOWN are the allowed drag directions and 0 swipe directions disables
     * swiping, which is why onSwiped is empty.
     */
    private ItemTouchHelper.SimpleCallback touchHelperCallback =
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    0) {

                @Override
                public boolean onMove(RecyclerView recyclerView,
                                      RecyclerView.ViewHolder source,
                                      RecyclerView.ViewHolder target) {

                    // Called once for each step of a drag between neighbouring rows. For example,
                    // with [A,B,C] and a move from 0 to 1, moveTraccia removes A, giving [B,C],
                    // then inserts it at 1, giving [B,A,C].
                    int fromPosition = source.getAdapterPosition();
                    int toPosition = target.getAdapterPosition();
                    playlistAdapter.moveTraccia(fromPosition, toPosition);
                    // The list is moved before the notify call so that the adapter's positions
                    // already match what the animation shows.
                    playlistAdapter.notifyItemMoved(fromPosition, toPosition);

                    setButtonTitle(getString(R.string.conferma_ordine_tracce));
                    isOrdinamento = true;
                    return false;
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    // Lifts the dragged row by 10dp while it is held; setElevation only exists
                    // from API 21.
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        if ((viewHolder != null) && Build.VERSION.SDK_INT >= 21) {
                            viewHolder.itemView.setElevation(DimenUtils.fromDpToPx(10,getResources()));
                        }
                    }
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                }

                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // clearView runs when the drag or its settle animation ends, so the elevation
                    // is reset to 0 here.
                    super.clearView(recyclerView, viewHolder);
                    if ((viewHolder != null) && Build.VERSION.SDK_INT >= 21) {
                        viewHolder.itemView.setElevation(0);
                    }
                }

            };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == MODIFICA_REQ && resultCode == RESULT_OK) {
            reloadPlaylist = true;
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setRecyclerView() {
        // Row clicks need a track id and a Trackseek stored for that track; if either is missing,
        // the tap does nothing.
        playlistAdapter = new PlaylistAdapter(playlist.getTracks(), new BaseRicyclerViewListener<Track>() {
            @Override
            public void onRowClick(Track object, int position) {

                if (object != null && object.getId() != null) {

                    Trackseek trackseek = RealmManager.getInstance().getTrackSeekByTrackId(object.getId());
                    if(trackseek != null) {
                        MusicLibrary.getInstance().loadPlaylist(playlist.getUid(), trackseek.getIdMedia(), 1, playlist.getId());
                        startActivity(MusicPlayerActivity.createIntentPlayActivity(getBaseContext(), trackseek,
                                trackseek.getImgurl()));
                    }


                }
            }
        });
        recyclerviewTracce.addItemDecoration(new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL));

        // Kept in a field because each row's handle calls touchHelper.startDrag itself.
        touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(recyclerviewTracce);
        // The divider and the touch helper are attached before the adapter, so the list shows both
        // from its first layout.
        recyclerviewTracce.setAdapter(playlistAdapter);
    }

    /**
     * Package-private factory; it stores the id under PLAYLIST_ID, the key onCreate reads.
     */
    static Intent open(Context context, Integer id) {
        return new Intent(context, SingolaPlaylistActivity.class)
                .putExtra(PLAYLIST_ID, id);
    }

    private void bindViews() {
        swiperefresh = findViewById(R.id.swiperefresh);
        nomePlaylist = findViewById(R.id.nomePlaylist);
        recyclerviewTracce = findViewById(R.id.recyclerviewTracce);
        modificaOrdinaButton = findViewById(R.id.modificaOrdinaButton);
        backButton = findViewById(R.id.leftIcon);
    }

    public void setButtonTitle(String buttonTitle) {
        modificaOrdinaButton.setText(buttonTitle);
    }

    private void setListeners() {
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Apply refresh of data
                        playlist = RealmManager.getInstance().getPlaylistById(playlist.getId());
                        playlistAdapter.setTracce(playlist.getTracks());
                        nomePlaylist.setText(playlist.getName());
                        isOrdinamento = false;
                        setButtonTitle(getString(R.string.modifica_playlist));
                        // Stops the spinner that the swipe started; the refresh itself is
                        // synchronous.
                        swiperefresh.setRefreshing(false);
                    }
                }
        );

        modificaOrdinaButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        if (isOrdinamento) {

                                                            postSort();

                                                        }
                                                        else{
                                                            // An OK result from the editor comes back through
                                                            // onActivityResult as MODIFICA_REQ.
                                                            startActivityForResult(CreaEditPlayListActivity.open(getBaseContext(), playlist.getId()), MODIFICA_REQ);
                                                        }

                                                    }
                                                }
        );

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void postSort() {

        showProgressHud();

        // Copies the order currently shown by the adapter into the playlist, which is then sent as
        // the request body.
        playlist.setTracks(playlistAdapter.getTracce());

        Callback<Playlist> callback = new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {

                // The reply can arrive after the screen is closing, so no dialog or HUD is touched
                // then.
                if (isDestroyed() || isFinishing()) { return;}

                dismissProgressHud();
                if (response.isSuccessful()) {

                    // Stores the server's reply body rather than the local object, so the saved
                    // order is the one the server returned.
                    RealmManager.getInstance().saveSinglePlaylist(response.body(),null);

                    showInfoDialog(getString(R.string.ordinamento_tracce),
                                   getString(R.string.ordinamento_tracce_msg),
                                   getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The screen closes only after the user confirms the
                                            // success dialog.
                                            finish();
                                        }
                                    });

                } else {
                    // A non-2xx reply is decoded into an ErrorObject and shown; the reordered list
                    // stays on screen.
                    ErrorObject errorObject = NetworkErrorHandler.getInstance().decodeError(response);
                    showResponseError(errorObject, null);
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                if (isDestroyed() || isFinishing()) { return;}
                dismissProgressHud();
                showResponseFailure(null);
            }
        };

        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        // Sends the playlist id together with the whole playlist, including its new track order.
        networkInterface.postSortedPlaylist(playlist.getId(), playlist).enqueue(callback);

    }

    /**
     * Adapter over the playlist's RealmList; it reorders that list in place, and postSort later
     * reads it back through getTracce.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

        private RealmList<Track> tracce;
        private BaseRicyclerViewListener<Track> listener;

        public PlaylistAdapter(RealmList<Track> tracce, BaseRicyclerViewListener<Track> listener){
            // A null track list is replaced by an empty one so that getItemCount and binding work
            // with no tracks.
            this.tracce = tracce == null ? new RealmList<Track>() : tracce;
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.playlist_riordinabile_row, viewGroup, false),listener);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            Track track = tracce.get(i);
            viewHolder.setContent(track);
        }

        @Override
        public int getItemCount() { return tracce.size();  }

        /**
         * Removes the track and then inserts it at the target index. Because the insert comes
         * after the removal, nuovaPos refers to the shortened list, which matches how RecyclerView
         * reports a move.
         */
        public void moveTraccia(int posAttuale, int nuovaPos){
            Track track = tracce.get(posAttuale);
            tracce.remove(posAttuale);
            tracce.add(nuovaPos,track);
        }

        /**
         * Replaces the whole list and rebinds every row; it is used after a reload or a refresh.
         */
        public void setTracce(RealmList<Track> tracce) {
            this.tracce = tracce;
            notifyDataSetChanged();
        }

        public RealmList<Track> getTracce() {
            return tracce;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            ImageView handlerView;
            TextView nomeTracklist;
            TextView autori;
            BaseRicyclerViewListener<Track> listener;

            public ViewHolder(View itemView, BaseRicyclerViewListener<Track> listener) {
                super(itemView);

                this.listener = listener;

                nomeTracklist = itemView.findViewById(R.id.nomeTracklist);
                autori = itemView.findViewById(R.id.autori);
                handlerView = itemView.findViewById(R.id.handlerView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION means the row is not bound to data right now, for example
                        // during a data change, so the tap is ignored.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if(listener != null) {
                            Track track = tracce.get(getAdapterPosition());
                            listener.onRowClick(track,getAdapterPosition());
                        }
                    }
                });

                handlerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // A drag starts as soon as the handle is pressed, without a long press.
                        if (event.getActionMasked() ==
                                MotionEvent.ACTION_DOWN) {
                            touchHelper.startDrag(ViewHolder.this);
                        }
                        // Returning true consumes every event on the handle, so touching it starts
                        // a drag and never a row click.
                        return true;
                    }
                });
            }

            public void setContent(Track track){
                nomeTracklist.setText(track.getTitolo());
                autori.setText(track.getAutori());
            }
        }
    }
}
