/*
 * Lists Prodotto items received as a parcelable array list under PRODOTTI and opens one item when
 * it is tapped. onCreate finishes if the extra is absent. Otherwise it shows either the list or
 * the noItems label, depending on whether the list is non-empty. The inner adapter reads the
 * activity's prodotti field directly. A tapped ticket product fetches event info by its eid and
 * opens CompraBigliettoActivity; any other product opens SchedaProdottoActivity.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.views.ProdottoView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProdottiActivity extends NavBaseActivity {
    /**
     * Extras key written by openProdottiActivity and read in onCreate.
     */
    public static final String PRODOTTI = "prodotti";
    private List<Prodotto> prodotti;
    private RecyclerView recyclerViewProdotti;
    private ProdottiAdapter adapter;
    private AppCompatTextView noItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_prodotti, container);
        bindViews();
        setListeners();
        setBack();
        headerTitle.setText(getString(R.string.prodotti));
        // The header is set up before this check, and the return stops the rest of onCreate after
        // finish.
        if (!getIntent().hasExtra(PRODOTTI)) {
            finish();
            return;
        }
        prodotti = getIntent().getExtras().getParcelableArrayList(PRODOTTI);
        // A null or empty list shows the noItems label and hides the RecyclerView; the adapter is
        // then never created.
        if (prodotti != null && !prodotti.isEmpty()) {

            recyclerViewProdotti.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
            setRecyclerView();
        } else {
            noItems.setVisibility(View.VISIBLE);
            recyclerViewProdotti.setVisibility(View.GONE);
        }
    }

    private void setRecyclerView() {
        recyclerViewProdotti.setLayoutManager(new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false));
        adapter = new ProdottiAdapter();
        recyclerViewProdotti.setAdapter(adapter);
    }

    /**
     * The cast requires the caller to pass an ArrayList; any other List implementation throws
     * ClassCastException here.
     */
    public static Intent openProdottiActivity(Context context,
                                              List<Prodotto> prodotti) {
        return new Intent(context, ProdottiActivity.class)
                .putParcelableArrayListExtra(PRODOTTI, (ArrayList<Prodotto>) prodotti);
    }

    private void bindViews() {
        recyclerViewProdotti = findViewById(R.id.recyclerViewProdotti);
        noItems = findViewById(R.id.noItems);
    }

    /**
     * This intent carries no PRODOTTI extra, so the opened activity reaches the finish branch in
     * onCreate.
     */
    public static Intent open(Context context) {
        return new Intent(context, ProdottiActivity.class);
    }

    /**
     * A successful response opens the ticket purchase screen with the returned InfoEvent. A
     * non-success status passes the whole response to showResponseError.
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

    private void setListeners() {

    }

    private class ProdottiAdapter extends RecyclerView.Adapter<ProdottiAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.cella_prodotto, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The position indexes prodotti directly, so the list and getItemCount must describe
            // the same data.
            holder.prodottoView.setContent(prodotti.get(position));

        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return prodotti == null ? 0 : prodotti.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ProdottoView prodottoView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                prodottoView = itemView.findViewById(R.id.prodottoView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time through getAdapterPosition, so it
                        // reflects the holder's current binding.
                        Prodotto prodotto = prodotti.get(getAdapterPosition());
                        if (prodotto.isTicket()) {
                            // The eid goes through Integer.valueOf before it is used as the
                            // request parameter.
                            getInfoEvento(Integer.valueOf(prodotto.getEid()));
                        } else {
                            startActivity(SchedaProdottoActivity.openSchedaProdotto(getBaseContext(), prodotti.get(getAdapterPosition())));
                        }
                    }
                });
            }
        }
    }
}
