/*
 * Shows the tracks already in a share and lets the user add more. open() packs the Share and the
 * list of shareable tracks into the intent, and onCreate reads them back or closes the screen when
 * the share is missing. Each onStart re-reads the logged user, enables the add button only when
 * credits remain, and reloads the share's tracks into the adapter. Pressing the button works out
 * which shareable tracks still need sharing and starts AddTracceShareActivity for them.
 */
package it.talnolia.mobile.n21.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.ShareDetailsAdapter;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShareDetailActivity extends NavBaseActivity {

    public static final String SHARE = "SHARE";
    public static final String TRACCE_CONDIVISIBILI = "TRACCE_CONDIVISIBILI";

    private RecyclerView recyclerView;
    private ShareDetailsAdapter shareDetailsAdapter;
    private Button aggiungiTracceButton;
    private List<Track> tracceCondivisibili;

    private Share share;

    /**
     * The cast throws ClassCastException if the list's class does not implement Serializable, so
     * callers must pass a serializable list such as ArrayList.
     */
    public static Intent open(Context context, Share share, List<Track> tracks) {
        return new Intent(context, ShareDetailActivity.class)
                .putExtra(SHARE, share)
                .putExtra(TRACCE_CONDIVISIBILI, (Serializable) tracks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_share_detail, container);

        bindViews();
        setBack();
        headerTitle.setText(getString(R.string.dettagli_tracce_condivise));
        setRecyclerView();
        setAggiungiTracceListener();

        // Presence of SHARE is the only check; the track list is read alongside it.
        if (getIntent().hasExtra(SHARE)) {
            share = (Share) getIntent().getExtras().getSerializable(SHARE);
            tracceCondivisibili = (List<Track>) getIntent().getExtras().getSerializable(TRACCE_CONDIVISIBILI);
        } else {
            finish();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
        // Adding tracks is allowed only while the logged user has more than zero remaining
        // credits; with 0 the button stays disabled.
        aggiungiTracceButton.setEnabled(userLogged.getCreditiresidui() > 0);

        // This runs on every start, so the list is fetched again each time the screen returns to
        // view, for example after AddTracceShareActivity closes.
        getShareDetails(share.getId());

    }

    /**
     * Ties the result handled in onActivityResult to the launch in the add button's click handler.
     */
    public static final int ADD_TRACKS_REQ = 12;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_TRACKS_REQ && resultCode == Activity.RESULT_OK) {
            // The returned Share replaces the current one for later fetches and launches; other
            // request codes or cancelled results go to the base class.
            share = (Share) data.getExtras().getSerializable(AddTracceShareActivity.SHARE);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void getShareDetails(Integer shareId) {
        Call<List<Track>> trackList = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getShareDetails(shareId);
        showProgressHud();
        trackList.enqueue(new Callback<List<Track>>() {
            @Override
            public void onResponse(Call<List<Track>> call, Response<List<Track>> response) {
                // Callbacks can arrive after the user has left the screen, so all UI work is
                // skipped on a finishing or destroyed activity.
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();

                    if (response.isSuccessful()) {
                        shareDetailsAdapter.setTracks(response.body());
                    } else {
                        showResponseError(response, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Track>> call, Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }

    private void setRecyclerView() {
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        shareDetailsAdapter = new ShareDetailsAdapter();
        recyclerView.setAdapter(shareDetailsAdapter);
    }


    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        aggiungiTracceButton = findViewById(R.id.aggiungiTracceButton);
    }

    private void setAggiungiTracceListener() {
        aggiungiTracceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter's current tracks are the ones already in the share and are compared
                // against the shareable list.
                List<Track> tracksToAdd = getTracceRimasteDaCondividere(shareDetailsAdapter.getTracks());

                if (tracksToAdd.isEmpty()) {
                    Toast.makeText(getBaseContext(), getString(R.string.no_tracce_disponibili), Toast.LENGTH_LONG).show();
                } else {
                    startActivityForResult(AddTracceShareActivity.open(getBaseContext(), share, tracksToAdd), ADD_TRACKS_REQ);
                }
            }
        });
    }

    /**
     * Returns the shareable tracks the user may still add, in three passes: group the given tracks
     * by signature, keep the one with the latest valid-until date in each group, then keep each
     * entry of tracceCondivisibili that has no matching kept track or whose kept track is not
     * valida(). Null input yields an empty list.
     */
    private List<Track> getTracceRimasteDaCondividere(List<Track> tracce) {
        // Raggruppo le tracce per signature
        List<Track> tracceDaRitornare = new ArrayList<>();
        if (tracce == null) {
            return tracceDaRitornare;
        }

        Map<String, List<Track>> tracceMap = new HashMap<>();
        for (Track track : tracce) {
            if (tracceMap.containsKey(track.getSignature())) {
                tracceMap.get(track.getSignature()).add(track);
            } else {
                List<Track> tracks = new ArrayList<>();
                tracks.add(track);
                tracceMap.put(track.getSignature(), tracks);
            }
        }
        // The passed list is emptied and refilled below with one track per signature, so the
        // caller's list is changed in place.
        tracce.clear();

        // Prendo la traccia con data di validità più lontana per ogni signature
        for (String signature : tracceMap.keySet()) {
            Collections.sort(tracceMap.get(signature), new Comparator<Track>() {
                @Override
                public int compare(Track track, Track t1) {
                    // The arguments are swapped, so the sort is descending: given March and May
                    // dates, May comes first and is the one taken at index 0.
                    return t1.getValiduntildate().compareTo(track.getValiduntildate());
                }
            });

            if (!tracceMap.get(signature).isEmpty()) {
                tracce.add(tracceMap.get(signature).get(0));
            }
        }

        // Restituisco Tracce rimaste
        boolean found;
        for (Track traccia : tracceCondivisibili) {
            found = false;
            for (Track trackVal : tracce) {
                // The first kept track whose signature matches, ignoring case, decides: found only
                // if that track is still valida().
                if (traccia.getSignature().equalsIgnoreCase(trackVal.getSignature())) {
                    found = trackVal.valida();
                    break;
                }
            }

            // A shareable track whose signature is not shared at all, or whose shared copy has
            // expired, is returned; one with a valid shared copy is not.
            if (!found) {
                tracceDaRitornare.add(traccia);
            }
        }

        return tracceDaRitornare;
    }
}
