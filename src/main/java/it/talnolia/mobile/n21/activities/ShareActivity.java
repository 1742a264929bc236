/*
 * Two-tab sharing screen: the TRACCE tab lists tracks the user can share, with selection limited
 * by remaining credits, and the CONDIVISIONE tab lists shares already made. getTracceCondivisibili
 * calls getTracceCondivise from its response callback, so a load or refresh of the first tab also
 * reloads the second. The share button opens FormDatiCondivisioneActivity for a result.
 * onActivityResult only records that result in reset and intentFromActivityResult, and onResume
 * then clears the selection, switches tabs, reloads and opens the share link. onStart logs in
 * again with the stored credentials so userLogged and the credits label reflect the current
 * balance.
 */
package it.talnolia.mobile.n21.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import it.talnolia.mobile.n21.CondividiTracceAdapter;
import it.talnolia.mobile.n21.CondivisioniAdapter;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.LoginRequest;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.utils.DimenUtils;
import it.talnolia.mobile.n21.utils.LoginListener;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.UtenteLoggato;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShareActivity extends NavBaseActivity {
    private TextView noTracceCondivise;
    private TextView noTracce;
    /**
     * Result intent kept by onActivityResult for onResume to read; it is cleared at the end of
     * every onResume.
     */
    private Intent intentFromActivityResult = null;
    /**
     * Tab indices compared with getSelectedTabPosition and getTabAt; they must match the tab order
     * in the layout.
     */
    private static final int TRACCE = 0;
    private static final int CONDIVISIONE = 1;
    private static final int LIMITE_TRACCE = 20;
    /**
     * Request code that tells the share form's result apart from others reaching onActivityResult.
     */
    private static final int SHARE_CODE = 12;
    private TabLayout tabBar;
    private Button condividiButton;
    private DividerItemDecoration dividerItemDecoration;
    private RecyclerView tracceRecyclerView, condivisioniRecyclerView;
    private CondividiTracceAdapter tracceAdapter;
    private CondivisioniAdapter condivisioniAdapter;
    private SwipeRefreshLayout swipeRefreshLayoutTracceCondivise, swipeRefreshLayoutTracceCondivisibili;
    private TextView infoCreditiTextView;
    private List<Track> tracceSelezionate;
    /**
     * Set by onActivityResult, which runs before onResume when returning from the form, and
     * cleared in onResume, so each result is handled once.
     */
    private boolean reset;
    /**
     * Latest list of shareable tracks, handed to ShareDetailActivity; it stays empty until the
     * first successful load.
     */
    private List<Track> tracceCondivisibili = new ArrayList<>();
    private boolean activityDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_share, container);
        bindViews();
        // A single divider instance is added to both recycler views.
        dividerItemDecoration = new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL);
        setTabBarListeners();
        setTracceRecyclerView();
        setCondivisiRecyclerView();
        headerTitle.setText(getString(R.string.share_title));
        setBack();
        setCondividiButton();
        setSwipeRefreshListeners();
        setInfoCrediti();
        // The initial load, which also loads the shares list through the callback chain.
        getTracceCondivisibili();
    }

    private void setSwipeRefreshListeners() {
        swipeRefreshLayoutTracceCondivisibili.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getTracceCondivisibili();
            }
        });
        swipeRefreshLayoutTracceCondivise.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getTracceCondivise();
            }
        });
    }

    /**
     * Loads the user's existing shares. On an error response the adapter keeps its previous list.
     */
    private void getTracceCondivise() {
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getCondivisioni(userLogged.getId()).enqueue(new Callback<List<Share>>() {
            @Override
            public void onResponse(Call<List<Share>> call, Response<List<Share>> response) {
                if (isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                swipeRefreshLayoutTracceCondivise.setRefreshing(false);
                if (response.isSuccessful()) {
                    condivisioniAdapter.setShareList(response.body());
                } else {
                    showResponseError(response, null);

                }
                // The empty label appears only when the body is null or empty and the shares tab
                // is selected. For example, an error response has a null body, so the label shows
                // if the user is on that tab.
                noTracceCondivise.setVisibility(((response.body() != null && !response.body().isEmpty()) || tabBar.getSelectedTabPosition() != CONDIVISIONE) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(Call<List<Share>> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                swipeRefreshLayoutTracceCondivise.setRefreshing(false);
                showResponseFailure(null);

            }
        });
    }

    /**
     * Replays the stored email and password through postLogin. On success userLogged is reloaded
     * from preferences and the credits text is redrawn. Login failures are ignored and the
     * previous userLogged stays in use.
     */
    private void login() {
        User userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setEmail(userLogged.getEmail());
        loginRequest.setPassword(userLogged.getPassword());
        postLogin(loginRequest, new LoginListener() {
            @Override
            public void onLoginSuccess(UtenteLoggato userlogged) {
                ShareActivity.this.userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
                setInfoCrediti();
            }

            @Override
            public void onLoginFail(ErrorObject errorObject) {

            }

            @Override
            public void networkFail() {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen comes back to the front, so credits bought on another
        // screen show up on return.
        login();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For example, the form returns OK with a phrase: selections are cleared, the shares tab
        // is selected, which also triggers changeLayout, both lists reload, and the share link
        // opens with that phrase. An empty phrase skips the link.
        if (reset) {
            tracceAdapter.reset();
            tabBar.getTabAt(CONDIVISIONE).select();
            String frase = intentFromActivityResult.getExtras().getString(FormDatiCondivisioneActivity.FRASE_CONDIVISIONE, "");
            getTracceCondivisibili();
            if (!frase.isEmpty())
                openShareLink(frase);
        }
        intentFromActivityResult = null;
        reset = false;
    }

    private void setCondividiButton() {
        condividiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Track> tracceSelezionate = tracceAdapter.getTracksSelected();
                // The form opens only with at least one track selected and enough credits. With 3
                // tracks selected and 2 credits, the tap does nothing.
                if (tracceSelezionate.size() > 0) {
                    if (userLogged.getCreditiresidui() >= tracceSelezionate.size())
                        startActivityForResult(FormDatiCondivisioneActivity.open(getBaseContext(), tracceSelezionate), SHARE_CODE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any other request or a cancelled form is passed to the base class, and the selection is
        // left untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == SHARE_CODE) {
            reset = true;
            intentFromActivityResult = data;
        } else
            super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Loads the shareable tracks and replaces the adapter contents on success. The button is
     * disabled until the selection listener enables it again. Only a response, success or error,
     * chains into getTracceCondivise; onFailure does not.
     */
    private void getTracceCondivisibili() {
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getTracksCondivisibili(userLogged.getId()).enqueue(new Callback<List<Track>>() {
            @Override
            public void onResponse(Call<List<Track>> call, Response<List<Track>> response) {
                if (isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                swipeRefreshLayoutTracceCondivisibili.setRefreshing(false);
                if (response.isSuccessful()) {
                    tracceAdapter.setTracks(response.body());
                    condividiButton.setEnabled(false);
                    tracceCondivisibili = response.body();
                } else {
                    activityDestroyed = false;
                    showResponseError(response, null);
                }
                // Same rule as the shares label, but for the TRACCE tab.
                noTracce.setVisibility((response.body() != null && !response.body().isEmpty()) || tabBar.getSelectedTabPosition() != TRACCE ? View.GONE : View.VISIBLE);

                getTracceCondivise();
            }

            @Override
            public void onFailure(Call<List<Track>> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                swipeRefreshLayoutTracceCondivisibili.setRefreshing(false);
                activityDestroyed = false;
                showResponseFailure(null);

            }
        });
    }

    /**
     * Fetches the products of the media-sharing taxonomy and opens them in ProdottiActivity. This
     * is reached from the insufficient-credits dialog.
     */
    private void getProdottiMediaSharing() {
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getProdottiPerTaxonomy(Constants.ID_PRODOTTI_MEDIA_SHARING).enqueue(new Callback<List<Prodotto>>() {
            @Override
            public void onResponse(Call<List<Prodotto>> call, Response<List<Prodotto>> response) {
                if (isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                if (response.isSuccessful()) {
                    startActivity(ProdottiActivity.openProdottiActivity(getBaseContext(), response.body()));
                } else {
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<List<Prodotto>> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                showResponseFailure(null);

            }
        });
    }

    private void setCondivisiRecyclerView() {
        condivisioniAdapter = new CondivisioniAdapter(new CondivisioniAdapter.CondivisioneListener() {
            @Override
            public void share(Share share) {
                // Shares the phrase that Share builds with the user's full name.
                openShareLink(share.getFrasePerCondivisione(userLogged.getFullname()));
            }

            @Override
            public void onClickRow(Share share, int index) {
                startActivity(ShareDetailActivity.open(getBaseContext(), share, tracceCondivisibili));
            }
        });
        condivisioniRecyclerView.setAdapter(condivisioniAdapter);
        condivisioniRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    private void setTracceRecyclerView() {
        tracceAdapter = new CondividiTracceAdapter(new CondividiTracceAdapter.CondividiTracceListener() {
            @Override
            public void onTracciaSelezionata(int numeroCondivisioni, CondividiTracceAdapter.TrackShareModel item, int position) {
                if (item == null)
                    return;

                boolean addTrack = !item.isSelected();

                // Trying to add when the count already equals the credits shows the purchase
                // dialog. The add check below then fails too, so the track is not added. With 2
                // credits and 2 selected, tapping a third row only shows the dialog; with 0
                // credits, any add does the same.
                if (addTrack && numeroCondivisioni == userLogged.getCreditiresidui())
                    showDialogAcquistaLicenzaSharing();

                // Aggiunge la traccia solo se restano crediti sufficienti, la rimozione è sempre permessa
                if (!addTrack) {
                    tracceAdapter.addRemove(addTrack, position);
                } else if (userLogged.getCreditiresidui() > 0 && userLogged.getCreditiresidui() > numeroCondivisioni)
                    tracceAdapter.addRemove(addTrack, position);

                // The count is read back from the adapter after the change, so the button state
                // matches what is actually selected.
                int numeroTracceSelezionate = tracceAdapter.getTracksSelected().size();

                // Abilita il bottone condividi quando è stata selezionata almeno la condivisione di una traccia
                condividiButton.setEnabled(numeroTracceSelezionate > 0 && userLogged.getCreditiresidui() >= numeroTracceSelezionate);

            }
        });
        tracceRecyclerView.setAdapter(tracceAdapter);
        tracceRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Confirmation dialog for missing credits; its positive button opens the media-sharing
     * products so the user can buy more.
     */
    private void showDialogAcquistaLicenzaSharing() {
        showConfirmDialog(getString(R.string.warning),
                getString(R.string.crediti_insufficienti),
                getString(R.string.acquista_licenza_sharing), getString(R.string.chiudi), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getProdottiMediaSharing();
                    }
                }, null);
    }

    private void setTabBarListeners() {

        tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeLayout(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Shows the list and share button for the chosen tab. The empty labels follow the adapters'
     * current item counts, with no reload.
     */
    private void changeLayout(TabLayout.Tab tab) {
        swipeRefreshLayoutTracceCondivisibili.setVisibility(tab.getPosition() == TRACCE ? View.VISIBLE : View.GONE);
        condividiButton.setVisibility(tab.getPosition() == TRACCE ? View.VISIBLE : View.GONE);
        swipeRefreshLayoutTracceCondivise.setVisibility(tab.getPosition() == CONDIVISIONE ? View.VISIBLE : View.GONE);
        noTracceCondivise.setVisibility(tab.getPosition() == CONDIVISIONE && condivisioniAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        noTracce.setVisibility(tab.getPosition() == TRACCE && tracceAdapter.getItemCount()==0 ?View.VISIBLE  :View.GONE);
    }

    private void bindViews() {
        tabBar = findViewById(R.id.tabBar);
        infoCreditiTextView = findViewById(R.id.infoCreditiTextView);
        noTracceCondivise = findViewById(R.id.noTracceCondivise);
        noTracce = findViewById(R.id.noTracce);
        condivisioniRecyclerView = findViewById(R.id.condivisioniRecyclerView);
        tracceRecyclerView = findViewById(R.id.tracceRecyclerView);
        condividiButton = findViewById(R.id.condividiButton);
        swipeRefreshLayoutTracceCondivise = findViewById(R.id.swipeRefreshLayoutTracceCondivise);
        swipeRefreshLayoutTracceCondivisibili = findViewById(R.id.swipeRefreshLayoutTracceCondivisibili);
    }

    /**
     * The credits text is formatted by User and redrawn after each successful re-login.
     */
    private void setInfoCrediti() {
        infoCreditiTextView.setText(userLogged.getInfoCreditiFormattato());
    }

    /**
     * Long toast shown near the top, offset 100dp, with a dark translucent background tint and
     * white message text.
     */
    private void showToast(String msg) {
        Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, (int) DimenUtils.fromDpToPx(100, getResources()));
        View view = toast.getView();
        view.getBackground().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.black_transparent), PorterDuff.Mode.SRC_IN);
        TextView text = view.findViewById(android.R.id.message);
        text.setTextColor(Color.WHITE);
        toast.show();
    }

}
