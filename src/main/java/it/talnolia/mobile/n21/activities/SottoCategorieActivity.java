/*
 * Lists the subcategories (Taxonomy entries from SharedPreferencesManager) of the purchase
 * category whose code arrives in the Intent. For the BSM code it also shows a product search box.
 * Tapping a subcategory fetches its products and opens ProdottiActivity with them. Typing more
 * than two characters cancels any search in flight and posts a new one, whose results fill a
 * second list. Tapping a result opens the product sheet, or, for a ticket, first fetches the event
 * info and opens the ticket purchase screen. callProdotti holds the latest search call and is
 * cancelled in onDestroy. All network callbacks return early once the activity is finishing or
 * destroyed.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.dao.Taxonomy;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.SearchProductRequest;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.views.ProdottoView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SottoCategorieActivity extends NavBaseActivity {

    /**
     * Extras key written by open() and read in onCreate; without it the activity finishes at once.
     */
    public static final String CODICE = "codiceSottocategoria";
    /**
     * Stays -1 only when the extra is missing, and in that case the activity finishes.
     */
    private int codiceCategoria = -1;
    private RecyclerView recyclerViewCategorie;
    private RelativeLayout ricercaLayout;
    private EditText ricercaEditText;
    private RecyclerView recyclerViewRicerca;
    private SottocategorieAdapter adapter;
    private List<Taxonomy> taxonomies;
    private SearchAdapter searchAdapter;
    /**
     * The most recent search call, replaced by every new search so that the next keystroke or
     * onDestroy can cancel it.
     */
    private Call<List<Prodotto>> callProdotti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates this screen's content into the container provided by NavBaseActivity instead of
        // calling setContentView.
        getLayoutInflater().inflate(R.layout.activity_sotto_categorie, container);
        bindViews();
        setListeners();
        setBack();

        if(getIntent().hasExtra(CODICE)) {
            codiceCategoria = getIntent().getExtras().getInt(CODICE);
            // getTitleByCode also makes the search area visible for BSM, so it must run after
            // bindViews.
            headerTitle.setText(getTitleByCode(codiceCategoria));
            // May return null; the subcategory adapter then reports 0 rows.
            taxonomies = SharedPreferencesManager.getInstance().getTaxonomyByType(getBaseContext(), codiceCategoria);
            setRecyclerView();
            recyclerViewRicerca.setLayoutManager(new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false));
            searchAdapter = new SearchAdapter();
            recyclerViewRicerca.setAdapter(searchAdapter);
        }
        else{
            finish();
        }
    }

    // Codes: 0 = BSM (with search), 1 = CEP, 2 = incontri
    private String getTitleByCode(int codice) {
        // An unknown code gives an empty title and leaves the search area unchanged.
        String title = "";

        if (codice == CategorieAcquistiActivity.BSM) {
            title = getString(R.string.bsm);
            ricercaLayout.setVisibility(View.VISIBLE);
        } else if (codice == CategorieAcquistiActivity.CEP) {
            title = getString(R.string.cep);
        } else if (codice == CategorieAcquistiActivity.TICKET) {
            title = getString(R.string.incontri);
        }

        return title;
    }

    private void setRecyclerView() {
        recyclerViewCategorie.setLayoutManager(new LinearLayoutManager(getBaseContext(),LinearLayoutManager.VERTICAL, false));
        adapter = new SottocategorieAdapter();
        recyclerViewCategorie.setAdapter(adapter);
    }

    private void setListeners() {
        ricercaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Searching starts at three characters: "ab" only hides the results, "abc" sends a
                // request. Every further change sends a new one.
                if (s.length() > 2) {
                    recyclerViewRicerca.setVisibility(View.VISIBLE);
                    postSearchProdotto(new SearchProductRequest(s.toString()));
                }
                else{
                    recyclerViewRicerca.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ricercaEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Hides the soft keyboard when the search field loses focus.
                    ActivityBase.hideKeyboardFrom(getBaseContext(), ricercaEditText);
                }
            }
        });
    }

    private void bindViews() {
        recyclerViewCategorie = findViewById(R.id.recyclerViewCategorie);
        ricercaEditText = findViewById(R.id.ricercaEditText);
        recyclerViewRicerca = findViewById(R.id.recyclerViewRicerca);
        ricercaLayout = findViewById(R.id.ricercaLayout);
    }

    public static Intent open(Context context, int codice) {
        return new Intent(context, SottoCategorieActivity.class)
                .putExtra(CODICE, codice);
    }

    private class SottocategorieAdapter extends RecyclerView.Adapter<SottocategorieAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            return new ViewHolder(getLayoutInflater().inflate(R.layout.row_sottocategoria, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Only called when getItemCount is above 0, so taxonomies is not null here.
            viewHolder.sottocategoria.setText(taxonomies.get(position).getName());
        }

        @Override
        public int getItemCount() {
            return taxonomies == null ? 0 : taxonomies.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView sottocategoria;

            public ViewHolder(View itemView) {
                super(itemView);
                sottocategoria = itemView.findViewById(R.id.sottocategoria);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Taxonomy taxonomy = taxonomies.get(getAdapterPosition());

                        if (taxonomy != null) {
                            // Products are fetched on each tap; nothing is cached between taps.
                            getListaProdottiPerTaxonomy(taxonomy.getId());
                        }
                    }
                });
            }
        }
    }



    private void getListaProdottiPerTaxonomy(Integer taxonomyId){
        // The HUD is dismissed in both callbacks, unless the activity is already going away.
        showProgressHud();

        Callback<List<Prodotto>> callback = new Callback<List<Prodotto>>() {
            @Override
            public void onResponse(Call<List<Prodotto>> call, Response<List<Prodotto>> response) {

                if (isDestroyed() || isFinishing()) { return;}

                dismissProgressHud();

                if (response.isSuccessful()) {
                    // Passes the returned product list directly to ProdottiActivity.
                    startActivity(ProdottiActivity.openProdottiActivity(getBaseContext(),response.body()));
                } else {
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<List<Prodotto>> call, Throwable t) {

                if (isDestroyed() || isFinishing()) { return;}

                dismissProgressHud();
                showResponseFailure(null);
            }
        };

        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        networkInterface.getProdottiPerTaxonomy(taxonomyId).enqueue(callback);
    }

    @Override
    protected void onDestroy() {
        // Only the search call is tracked; the subcategory and event requests are not cancelled
        // and rely on their isDestroyed/isFinishing checks.
        if (callProdotti != null && !callProdotti.isCanceled()) {
            callProdotti.cancel();
        }
        super.onDestroy();
    }

    private class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

        /**
         * Starts empty, so the results list shows no rows before the first reply.
         */
        List<Prodotto> prodottos = new ArrayList<>();

        public void setProdotti(List<Prodotto> elencoProdotti) {

            // A null reply body becomes an empty list, which clears the visible results.
            if (elencoProdotti == null) {
                elencoProdotti = new ArrayList<>();
            }

            this.prodottos = elencoProdotti;

            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.cella_prodotto, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            viewHolder.prodottoView.setContent(prodottos.get(position));
        }

        @Override
        public int getItemCount() {
            return prodottos.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ProdottoView prodottoView;

            public ViewHolder(View itemView) {
                super(itemView);
                prodottoView = itemView.findViewById(R.id.prodottoView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // No position while the list is being replaced by a new reply.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        Prodotto prodotto = prodottos.get(getAdapterPosition());
                        // Ticket products need event data before the purchase screen can open, so
                        // they take a second request keyed by the product's eid.
                        if(prodotto.isTicket()) {
                            getInfoEvento(Integer.valueOf(prodotto.getEid()));
                        }
                        else{
                            startActivity(SchedaProdottoActivity.openSchedaProdotto(getBaseContext(), prodotto));
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches event info for the given eid and opens CompraBigliettoActivity with it on success,
     * or shows the server error.
     */
    private void getInfoEvento(Integer eId) {
        Callback<InfoEvent> callback = new Callback<InfoEvent>() {
            @Override
            public void onResponse(Call<InfoEvent> call, Response<InfoEvent> response) {
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                dismissProgressHud();
                if (response.isSuccessful()) {
                    startActivity(CompraBigliettoActivity.open(getBaseContext(), response.body()));
                } else {
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<InfoEvent> call, Throwable t) {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                dismissProgressHud();
                showResponseFailure(null);
            }
        };

        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        networkInterface.getInfoEventoByEid(eId).enqueue(callback);
    }

    /**
     * Each successful reply replaces the whole result list. The previous search is cancelled
     * first, so a late reply to older text cannot replace the newest results.
     */
    private void postSearchProdotto(SearchProductRequest searchProductRequest){
        if (callProdotti != null) callProdotti.cancel();
        Callback<List<Prodotto>> callback = new Callback<List<Prodotto>>() {
            @Override
            public void onResponse(Call<List<Prodotto>> call, Response<List<Prodotto>> response) {

                if (isDestroyed() || isFinishing()) { return;}

                dismissProgressHud();

                if (response.isSuccessful()) {

                    // Replaces the whole result list and rebinds it, as described above.
                    searchAdapter.setProdotti(response.body());

                } else {
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<List<Prodotto>> call, Throwable t) {

                if (isDestroyed() || isFinishing()) { return;}

                dismissProgressHud();
                // A search replaced by a newer one is cancelled on purpose and shows no error.
                if (!call.isCanceled()) showResponseFailure(null);
            }
        };

        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        // The call is stored before it is enqueued, so the next keystroke can cancel it even while
        // it is still pending.
        callProdotti = networkInterface.postSearchProdotto(searchProductRequest);
        callProdotti.enqueue(callback);
    }
}
