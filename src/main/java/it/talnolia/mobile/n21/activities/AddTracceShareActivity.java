/*
 * Lets the user choose which tracks from a supplied list to add to an existing share, limited by
 * the logged-in user's remaining credits. open builds the launching Intent with the Share and the
 * track list, and onCreate reads both back, finishing at once if either is missing. The adapter's
 * selection callback enforces the credit limit and toggles the add button. The button posts the
 * selection; on success refreshUser logs in again, then a confirmation dialog returns the updated
 * Share to the caller with RESULT_OK.
 */
package it.talnolia.mobile.n21.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.CondividiTracceAdapter;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.LoginRequest;
import it.talnolia.mobile.n21.network.request.ShareAddTrackRequest;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.utils.LoginListener;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.UtenteLoggato;

import java.io.Serializable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddTracceShareActivity extends ActivityBase {

    public static final String SHARE = "share";
    public static final String TRACCE = "TRACCE";

    private RecyclerView recyclerView;
    private Share share;
    private CondividiTracceAdapter tracceAdapter;
    private Button aggiungiTracceButton;
    private TextView shareNameEmail;
    private ImageView closeButton;
    private List<Track> tracceCondivisibili;
    private User userLogged;

    /**
     * The list travels as a Serializable extra, so its implementation must be serializable (an
     * ArrayList, for example) or the cast throws ClassCastException.
     */
    public static Intent open(Context context, Share share, List<Track> tracce){
        return new Intent(context, AddTracceShareActivity.class)
                        .putExtra(SHARE, share)
                        .putExtra(TRACCE, (Serializable)tracce);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tracce_share);
        // Expects the extras that open puts in; onCreate reads both keys before deciding whether
        // to continue.
        share = (Share)getIntent().getExtras().getSerializable(SHARE);
        tracceCondivisibili = (List<Track>)getIntent().getExtras().getSerializable(TRACCE);

        if(share == null || tracceCondivisibili == null){
            // dati mancanti, esco dall'activity
            finish();
        }
        else{
            // Views are bound only in this branch, so when data is missing the activity finishes
            // without touching any view.
            bindviews();
            setListeners();
            setRecyclerView();
            // The credit limits in the selection callback read this copy of the user, taken once
            // when the screen opens.
            userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
            shareNameEmail.setText(share.getNomeCognome() + " - " + share.getEmail());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void enableButton(boolean enabilita){
        aggiungiTracceButton.setEnabled(enabilita);
    }

    private void setRecyclerView(){
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL));
        tracceAdapter = new CondividiTracceAdapter(new CondividiTracceAdapter.CondividiTracceListener() {
            @Override
            public void onTracciaSelezionata(int tracceSelezionate, CondividiTracceAdapter.TrackShareModel track, int position) {

                // selezionata is the state the tapped track would switch to: true means the user
                // is trying to add it.
                boolean selezionata = !track.isSelected();

                // A warning only; the check below is what blocks the add. With 3 credits and 3
                // tracks counted as selected, the toast shows and 3 > 3 fails, so the track stays
                // unselected. With 2 counted it is added.
                if(selezionata && tracceSelezionate == userLogged.getCreditiresidui()){
                    Toast.makeText(getBaseContext(), getString(R.string.crediti_insufficienti), Toast.LENGTH_SHORT).show();
                }

                // Deselecting is always allowed, whatever the remaining credits.
                if(!selezionata){
                    tracceAdapter.addRemove(selezionata, position);
                }
                else if(userLogged.getCreditiresidui() > 0 && userLogged.getCreditiresidui() > tracceSelezionate){
                    tracceAdapter.addRemove(selezionata, position);
                }

                int numero = tracceAdapter.getTracksSelected().size();

                // Recomputes from the adapter's actual selection: with 3 credits, 1 to 3 selected
                // tracks enable the button, and 0 disables it.
                enableButton(numero > 0 && userLogged.getCreditiresidui() >= numero);
            }
        });

        tracceAdapter.setTracks(tracceCondivisibili);
        recyclerView.setAdapter(tracceAdapter);
    }

    private void setListeners(){
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        aggiungiTracceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postAddTracce();
            }
        });
    }

    /**
     * Repeats the login with the stored email and password through postLogin from ActivityBase.
     * The returned UtenteLoggato is not used here; success only leads to the confirmation dialog,
     * which closes the screen.
     */
    private void refreshUser(){
        showProgressHud();
        LoginRequest requestModel = new LoginRequest();
        requestModel.setEmail(userLogged.getEmail());
        requestModel.setPassword(userLogged.getPassword());

        postLogin(requestModel, new LoginListener() {
            @Override
            public void onLoginSuccess(UtenteLoggato utenteLoggato) {

                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    showInfoDialog(getString(R.string.media_share_title),
                                    getString(R.string.tracce_aggiunte_msg),
                                    getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Returns the Share stored from the addTracksToShare response, not the
                            // one the screen was opened with.
                            Intent intent = new Intent().putExtra(SHARE, share);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                }

            }

            @Override
            public void onLoginFail(ErrorObject error) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    showResponseError(error, null);
                }
            }

            @Override
            public void networkFail() {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }

    /**
     * Sends every selected track in one request to the share with this id; the progress hud shown
     * here is dismissed in each callback branch.
     */
    private void postAddTracce(){

        showProgressHud();
        ShareAddTrackRequest requestModel = new ShareAddTrackRequest();
        requestModel.setTracks(tracceAdapter.getTracksSelected());

        NetworkManager.getInstance()
                .getRetrofit()
                .create(NetworkInterface.class)
                .addTracksToShare(share.getId(), requestModel)
                .enqueue(new Callback<Share>() {
                    @Override
                    public void onResponse(Call<Share> call, Response<Share> response) {
                        if(!isDestroyed() && !isFinishing()){
                            dismissProgressHud();
                            if (response.isSuccessful())
                            {
                                // Replaced before refreshUser so the result sent back to the
                                // caller holds the server's updated share.
                                share = response.body();
                                refreshUser();
                            }
                            else
                            {
                                // Non-success responses are decoded into an ErrorObject before
                                // being shown; the user stays on this screen with the selection
                                // intact.
                                ErrorObject error = NetworkErrorHandler.getInstance().decodeError(response);
                                showResponseError(error, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Share> call, Throwable throwable) {

                        if(!isDestroyed() && !isFinishing()){
                            dismissProgressHud();
                            showResponseFailure(null);
                        }

                    }
                });
    }

    private void bindviews(){
        recyclerView = findViewById(R.id.recyclerView);
        aggiungiTracceButton = findViewById(R.id.aggiungiTracceButton);
        shareNameEmail = findViewById(R.id.shareNameEmail);
        closeButton = findViewById(R.id.closeButton);
    }
}
