/*
 * Shows a three-column grid of tiles built from the HomeOptions enum. A tap on a tile either opens
 * another screen or, for NOVITA, fetches a product list and then opens a screen with it. onCreate
 * inflates the layout into the inherited container, binds the grid and starts two inherited
 * requests. onResume shows a terms-acceptance dialog while the logged user still needs to accept
 * terms, and onPause dismisses and drops that dialog. Enum declaration order sets both the tile
 * positions and the click mapping, and the last constant is hidden from clients.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.omaggio.OmaggioActivity;
import it.talnolia.mobile.n21.activities.ricercavideo.RicercaVideoActivity;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.GridSpacingItemDecoration;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends NavBaseActivity {

    private HomeAdapter homeAdapter;
    private RecyclerView homeRecyclerView;
    private AlertDialog accettazioneDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into the inherited container, not through setContentView, so bindViews
        // can only find the grid after this line runs.
        getLayoutInflater().inflate(R.layout.activity_home, container);

        bindViews();
        headerTitle.setText(getString(R.string.home));
        // Needs homeRecyclerView, so bindViews must run first.
        setHomeRecycler();

        getTaxonomies();
        getCarrelloForBadge(userLogged.getId());
        leftHeaderButton.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume, not only at creation, so the dialog comes back after
        // each pause until the user accepts the terms.
        if(userLogged.needToAcceptTerms()) {
            // The dialog is built only when the field is null, and onPause resets it to null, so
            // each resume after a pause builds a new dialog.
            if (accettazioneDialog == null) {
                accettazioneDialog = showAccettazioneTermini(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads the field when the click happens; onPause only nulls
                        // it after dismissing, so the field still holds this dialog while it is on
                        // screen.
                        accettazioneDialog.dismiss();
                        acceptTerms();
                    }
                });
            }
            if (!accettazioneDialog.isShowing()) {
                accettazioneDialog.show();
            }
        }
    }

    private void acceptTerms() {
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).acceptTermini().enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // The response can arrive after the activity is finishing or destroyed; in that
                // case nothing is touched, and the returned user is neither saved nor assigned.
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        SharedPreferencesManager.getInstance().saveUser(getBaseContext(), response.body());
                        // Replacing userLogged means the next onResume checks needToAcceptTerms on
                        // the server's copy of the user, so the dialog is skipped only if that
                        // copy no longer needs acceptance.
                        userLogged = response.body();
                    } else {
                        showResponseError(response, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here means no dialog stays attached while the activity is paused, and nulling
        // the field makes the next onResume build a new one.
        if(accettazioneDialog != null && accettazioneDialog.isShowing()){
            accettazioneDialog.dismiss();
            accettazioneDialog = null;
        }
    }

    private void setHomeRecycler(){
        // The column count of 3 must match the divisor of 3 used for tile height in ViewHolder.
        homeRecyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 3));
        homeRecyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 5, true));
        homeAdapter   = new HomeAdapter();
        homeRecyclerView.setAdapter(homeAdapter);
    }

    private void bindViews() {
        homeRecyclerView = findViewById(R.id.homeRecyclerView);
    }

    /**
     * Declaration order is the grid order, because adapter positions index straight into values().
     * The setters change shared enum constants, so any change is seen everywhere for the life of
     * the process.
     */
    public enum HomeOptions {
        BSM("BSM", R.drawable.bsm_icon),
        CEP("CEP", R.drawable.cep_icon),
        INCONTRI("Incontri" , R.drawable.incontri_icon),
        LIBRERIA("Libreria" , R.drawable.libreria_grande_icon),
        TICKET("Ticket" , R.drawable.tickets_grande_icon),
        FILES("Files", R.drawable.files_icon),
        SHARE("Share" , R.drawable.share_icon),
        PLAYLIST("Playlist", R.drawable.playlist_icon),
        NOVITA("Novità" , R.drawable.novita_icon),
        OPEN("Open", R.drawable.calendar_open_icon),
        MODULISTICA("Modulistica", R.drawable.modulistica_icon),
        VIDEO("Video" , R.drawable.icon_video),
        OMAGGIO("Regalo" , R.drawable.omaggio_icon),
        CARTE("Carte" , R.drawable.card_icon),
        INDIRIZZI_SPEDIZIONE("Indirizzi" , R.drawable.indirzzi_icon),
        ABOUT("About" , R.drawable.about_icon),
        SEGNI_VITALI("Segni vitali" , R.drawable.segni_vitali_icon)
        ;

        private String label;
        private int immagine;

        HomeOptions(String label, int img) {
            this.label = label;
            this.immagine = img;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getImmagine() {
            return immagine;
        }

        public void setImmagine(int immagine) {
            this.immagine = immagine;
        }
    }

    /**
     * The adapter has no list of its own: each position maps to the HomeOptions constant with the
     * same ordinal.
     */
    private class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.home_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setContent(HomeOptions.values()[position]);
        }

        /**
         * The last constant is SEGNI_VITALI, so out of 17 options a client gets 16 tiles and no
         * position can reach it.
         */
        @Override
        public int getItemCount() {
            // clients don't see the last option
            return userLogged.isCliente() ? HomeOptions.values().length - 1 : HomeOptions.values().length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView immagine;
            AppCompatTextView testo;
            public ViewHolder(View itemView) {
                super(itemView);
                immagine = itemView.findViewById(R.id.immagine);
                testo = itemView.findViewById(R.id.testo);

                // Tiles are made square by setting the height to a third of the screen width less
                // 30 px; for example, a 1080 px wide screen gives (1080 - 30) / 3 = 350 px. The
                // layout params exist because the view was inflated against the parent.
                int itemWidth = (int)((getResources().getDisplayMetrics().widthPixels - 30) / 3.0f);
                itemView.getLayoutParams().height = itemWidth;

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This uses the same position-to-ordinal mapping as onBindViewHolder, so
                        // the tapped tile and the opened option always agree.
                        openActivitySelezionata(HomeOptions.values()[getAdapterPosition()]);
                    }
                });
            }

            public void setContent(HomeOptions homeOption){
                immagine.setImageResource(homeOption.getImmagine());
                testo.setText(homeOption.getLabel());
            }
        }
    }

    private void openActivitySelezionata(final HomeOptions opzioneSelezionata) {
        // Each of the 17 constants has a case. INCONTRI opens subcategories with the TICKET
        // category, while TICKET opens the events list. NOVITA is the only option that makes a
        // network call before it opens a screen.
        switch (opzioneSelezionata) {
            case BSM:
                startActivity(SottoCategorieActivity.open(getBaseContext(), CategorieAcquistiActivity.BSM));
                break;
            case CEP:
                startActivity(SottoCategorieActivity.open(getBaseContext(), CategorieAcquistiActivity.CEP));
                break;
            case INCONTRI:
                startActivity(SottoCategorieActivity.open(getBaseContext(), CategorieAcquistiActivity.TICKET));
                break;
            case LIBRERIA:
                startActivity(new Intent(HomeActivity.this, ListaBraniActivityNav.class));
                break;
            case TICKET:
                startActivity(new Intent(HomeActivity.this, EventiActivityNav.class));
                break;
            case SHARE:
                startActivity(new Intent(HomeActivity.this, ShareActivity.class));
                break;
            case OPEN:
                startActivity(new Intent(HomeActivity.this, OpenListActivityNav.class));
                break;
            case MODULISTICA:
                startActivity(new Intent(HomeActivity.this, ModulisticaActivity.class));
                break;
            case VIDEO:
                startActivity(new Intent(HomeActivity.this, RicercaVideoActivity.class));
                break;
            case OMAGGIO:
                startActivity(new Intent(HomeActivity.this, OmaggioActivity.class));
                break;
            case NOVITA:
                getVetrina();
                break;
            case CARTE:
                startActivity(new Intent(HomeActivity.this, CarteActivity.class));
                break;
            case PLAYLIST:
                startActivity(new Intent(HomeActivity.this, MyPlayListsActivity.class));
                break;
            case INDIRIZZI_SPEDIZIONE:
                startActivity(new Intent(HomeActivity.this, ListaIndirizziSpedizioneActivity.class));
                break;
            case SEGNI_VITALI:
                startActivity(new Intent(HomeActivity.this, MainActivityNav.class));
                break;
            case ABOUT:
                 startActivity(new Intent(HomeActivity.this, AboutActivity.class));
                break;
            case FILES:
                startActivity(new Intent(HomeActivity.this, MyFilesActivity.class));
                break;
        }
    }

    /**
     * Shows the progress HUD and fetches the showcase products, then opens ProdottiActivity with
     * the returned list. An error response or a network failure goes to the inherited error
     * display instead.
     */
    private void getVetrina() {
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getVetrina().enqueue(new Callback<List<Prodotto>>() {
            @Override
            public void onResponse(Call<List<Prodotto>> call, Response<List<Prodotto>> response) {
                // Like acceptTerms, the callback is skipped once the activity is finishing or
                // destroyed, so no screen is opened from a closing activity.
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        startActivity(ProdottiActivity.openProdottiActivity(getBaseContext(), response.body()));
                    } else {
                        showResponseError(response, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Prodotto>> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }
}
