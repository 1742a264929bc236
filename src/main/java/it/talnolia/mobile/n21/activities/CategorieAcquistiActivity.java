/*
 * Shows a purchases screen with a product search field, a result list below it and four category
 * buttons. Once the field holds two or more characters, the text is posted to the server, and the
 * returned products fill a RecyclerView through SearchAdapter. Three buttons open
 * SottoCategorieActivity with a numeric category code, and the fourth fetches showcase products
 * and opens them in ProdottiActivity. Tapping a result opens its product page, or, for ticket
 * products, first fetches event info and then opens ticket purchase. Every Retrofit callback
 * returns early once the activity is destroyed or finishing, and only the search call is kept so
 * that a newer search can cancel it.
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
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.SearchProductRequest;
import it.talnolia.mobile.n21.views.ProdottoView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategorieAcquistiActivity extends NavBaseActivity implements View.OnClickListener {

    /**
     * Category codes that onClick passes to SottoCategorieActivity.open: BSM for bsmButton, CEP
     * for cepButton and TICKET for ticketButton.
     */
    public static final int BSM = 0;
    public static final int CEP = 1;
    public static final int TICKET = 2;

    private EditText ricercaEditText;
    private RecyclerView recyclerViewRicerca;
    private LinearLayout bsmButton, cepButton, ticketButton, vetrinaButton;

    private SearchAdapter searchAdapter;
    /**
     * The search request currently in flight, kept so postSearchProdotto can cancel it when the
     * text changes again; it is null before the first search.
     */
    private Call<List<Prodotto>> callRicerca;

    /**
     * Builds a plain intent with no extras, so the screen always opens with an empty search field
     * and hidden results.
     */
    public static Intent openCategoriaAcquisti(Context baseContext) {
        return new Intent(baseContext, CategorieAcquistiActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout goes into the container inherited from NavBaseActivity, and this must happen
        // before bindViews, because findViewById can only find views that have been inflated.
        getLayoutInflater().inflate(R.layout.activity_categorie_acquisti, container);
        bindViews();

        setBack();
        headerTitle.setText(getString(R.string.acquisti));
        // setListeners must follow bindViews, since it calls methods on every bound view field.
        setListeners();

        recyclerViewRicerca.setLayoutManager(new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false));

        // The adapter starts with an empty list, so the recycler shows no rows until the first
        // search reply arrives.
        searchAdapter = new SearchAdapter();
        recyclerViewRicerca.setAdapter(searchAdapter);
    }

    private void setListeners() {
        ricercaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only texts of two or more characters are searched; typing "a" hides the list,
                // while "ab" shows it and posts a search for "ab". While the list is hidden, the
                // adapter keeps its last results.
                if (charSequence.length() > 1) {
                    recyclerViewRicerca.setVisibility(View.VISIBLE);
                    // This runs on every change, so fast typing sends one request per keystroke,
                    // and each request cancels the one before it.
                    postSearchProdotto(new SearchProductRequest(charSequence.toString()));
                } else {
                    recyclerViewRicerca.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ricercaEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboardFrom(getBaseContext(), ricercaEditText);
                }
            }
        });

        bsmButton.setOnClickListener(this);
        ticketButton.setOnClickListener(this);
        vetrinaButton.setOnClickListener(this);
        cepButton.setOnClickListener(this);
    }

    private void postSearchProdotto(SearchProductRequest searchProductRequest) {
        // The previous search is cancelled, so a late reply to older text cannot replace the
        // results of the newest one.
        if (callRicerca != null) callRicerca.cancel();
        // A new service proxy is created from the shared Retrofit instance on each search.
        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        callRicerca = networkInterface.postSearchProdotto(searchProductRequest);
        callRicerca.enqueue(new Callback<List<Prodotto>>() {
            @Override
            public void onResponse(Call<List<Prodotto>> call, Response<List<Prodotto>> response) {
                // The reply can arrive after the screen has closed; in that case every UI update
                // is skipped.
                if (isDestroyed() || isFinishing()) return;

                dismissProgressHud();

                if (response.isSuccessful()) {
                    // A successful reply with a null body is turned into an empty list by
                    // setProdotti, which clears the rows.
                    searchAdapter.setProdotti(response.body());
                } else {
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<List<Prodotto>> call, Throwable t) {
                if (isDestroyed() || isFinishing()) return;

                dismissProgressHud();

                // A search replaced by a newer one is cancelled on purpose and shows no error.
                if (!call.isCanceled()) showResponseFailure(null);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the four category views register this listener, and any other id falls through with
        // no effect.
        switch (v.getId()) {
            case R.id.bsmButton:
                startActivity(SottoCategorieActivity.open(getBaseContext(), BSM));
                break;
            case R.id.ticketButton:
                startActivity(SottoCategorieActivity.open(getBaseContext(), TICKET));
                break;
            case R.id.cepButton:
                startActivity(SottoCategorieActivity.open(getBaseContext(), CEP));
                break;
            case R.id.vetrinaButton:
                getVetrina();
                break;
        }
    }

    private void bindViews() {
        ricercaEditText = findViewById(R.id.ricercaEditText);
        bsmButton = findViewById(R.id.bsmButton);
        cepButton = findViewById(R.id.cepButton);
        ticketButton = findViewById(R.id.ticketButton);
        vetrinaButton = findViewById(R.id.vetrinaButton);
        recyclerViewRicerca = findViewById(R.id.recyclerViewRicerca);
    }

    private void getVetrina() {
        // The progress indicator shown here is dismissed by both callbacks, except when the
        // activity is already gone.
        showProgressHud();

        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        Call<List<Prodotto>> call = networkInterface.getVetrina();
        call.enqueue(new Callback<List<Prodotto>>() {
            @Override
            public void onResponse(Call<List<Prodotto>> call, Response<List<Prodotto>> response) {
                if (isDestroyed() || isFinishing()) return;

                dismissProgressHud();

                if (response.isSuccessful()) {
                    // The whole returned list is handed to ProdottiActivity through its intent
                    // factory; nothing is stored on this screen.
                    startActivity(ProdottiActivity.openProdottiActivity(getBaseContext(), response.body()));
                } else {
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<List<Prodotto>> call, Throwable t) {
                if (isDestroyed() || isFinishing()) return;

                dismissProgressHud();

                showResponseFailure(null);
            }
        });
    }

    /**
     * Called when a ticket-type search result is tapped: it resolves the event id into an
     * InfoEvent and, on success, opens CompraBigliettoActivity with it.
     */
    private void getInfoEvento(Integer eid) {
        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        Call<InfoEvent> call = networkInterface.getInfoEventoByEid(eid);
        call.enqueue(new Callback<InfoEvent>() {
            @Override
            public void onResponse(Call<InfoEvent> call, Response<InfoEvent> response) {
                if (isDestroyed() || isFinishing()) return;

                dismissProgressHud();

                if (response.isSuccessful()) {
                    startActivity(CompraBigliettoActivity.open(getBaseContext(), response.body()));
                } else {
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<InfoEvent> call, Throwable t) {
                if (isDestroyed() || isFinishing()) return;

                dismissProgressHud();

                showResponseFailure(null);
            }
        });
    }

    /**
     * Adapter over the latest search reply; its row clicks call back into the activity to start
     * the next screen.
     */
    private class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

        /**
         * The list is replaced as a whole by setProdotti and never appended to, so each reply
         * fully replaces the previous rows.
         */
        List<Prodotto> prodottos = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder {

            ProdottoView prodottoView;

            public ViewHolder(View itemView) {
                super(itemView);

                prodottoView = itemView.findViewById(R.id.prodottoView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition gives the row's current place in prodottos at click
                        // time, not the position it was bound at; none while the list is updating.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        Prodotto prodotto = prodottos.get(getAdapterPosition());
                        if (prodotto.isTicket()) {
                            // A ticket row needs event details from the server first, and its eid
                            // is converted with Integer.valueOf to form the request key.
                            getInfoEvento(Integer.valueOf(prodotto.getEid()));
                        } else {
                            startActivity(SchedaProdottoActivity.openSchedaProdotto(getBaseContext(), prodotto));
                        }
                    }
                });
            }
        }

        public SearchAdapter() {
        }

        /**
         * The given list is used as is, without a copy; null becomes a new empty list, so
         * getItemCount and onBindViewHolder never read a null field. notifyDataSetChanged then
         * redraws every row.
         */
        public void setProdotti(List<Prodotto> prodotti) {
            if (prodotti == null) {
                this.prodottos = new ArrayList<>();
            } else {
                this.prodottos = prodotti;
            }

            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from cella_prodotto without attaching it to the parent, as
            // RecyclerView requires, and ViewHolder then finds prodottoView inside it.
            return new ViewHolder(getLayoutInflater().inflate(R.layout.cella_prodotto, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The position comes from RecyclerView and stays within getItemCount, which reads the
            // same list.
            holder.prodottoView.setContent(prodottos.get(position));
        }

        @Override
        public int getItemCount() {
            return prodottos.size();
        }
    }
}
