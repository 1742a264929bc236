/*
 * Lists upcoming events fetched from the network in a vertical RecyclerView of square cards, and
 * pull-to-refresh reruns the same fetch. The adapter is a ListAdapter built on
 * InfoEvent.DIFF_UTIL_INFO_EVENT, so each submitList is diffed against the previous list. The
 * adapter is attached to the RecyclerView only when a response holds at least one event. An empty
 * response shows noEventsLabel and hides the list. Tapping a card or its buy button opens
 * CompraBigliettoActivity for the event at that row.
 */
package it.talnolia.mobile.n21.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProssimiEventiActivity extends NavBaseActivity {
    private ProssimiEventiAdapter prossimiEventiAdapter;
    private RecyclerView eventiRecyclerView;
    private SwipeRefreshLayout swiperefresh;
    private AppCompatTextView noEventsLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_prossimi_eventi, container);
        bind();
        setListeners();
        // The adapter is created here but not yet attached; getProssimiEventi attaches it once
        // there is data to show.
        setRecyclerView();
        setBack();
        headerTitle.setText(getString(R.string.prossimi_eventi));
        getProssimiEventi();
    }

    private void setRecyclerView() {
        eventiRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false));
        prossimiEventiAdapter = new ProssimiEventiAdapter(InfoEvent.DIFF_UTIL_INFO_EVENT);
    }

    private void setListeners() {
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once rather than when the response arrives.
                swiperefresh.setRefreshing(false);
                getProssimiEventi();
            }
        });
    }

    private void getProssimiEventi() {
        Call<List<InfoEvent>> call = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getProssimiEventi();
        call.enqueue(new Callback<List<InfoEvent>>() {
            @Override
            public void onResponse(@NonNull Call<List<InfoEvent>> call, @NonNull Response<List<InfoEvent>> response) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        // Visibility of the label and the list are always set as a pair, so
                        // exactly one of them is visible after each successful response.
                        noEventsLabel.setVisibility(response.body().isEmpty() ? View.VISIBLE : View.GONE);
                        eventiRecyclerView.setVisibility(response.body().isEmpty() ? View.GONE : View.VISIBLE);
                        // Attaching the adapter only for a non-empty list means an empty first
                        // response leaves the RecyclerView with no adapter. It stays hidden in
                        // that case.
                        if (!response.body().isEmpty())
                            eventiRecyclerView.setAdapter(prossimiEventiAdapter);
                        // submitList runs even for an empty list, so the adapter's contents always
                        // match the latest response.
                        prossimiEventiAdapter.submitList(response.body());
                    } else
                        showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<InfoEvent>> call, @NonNull Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }

    private void bind() {
        eventiRecyclerView = findViewById(R.id.eventiRecyclerView);
        noEventsLabel = findViewById(R.id.noEventsLabel);
        swiperefresh = findViewById(R.id.swiperefresh);
    }

    /**
     * Inner, non-static class, so it can use the activity's getLayoutInflater, getResources and
     * startActivity directly.
     */
    private class ProssimiEventiAdapter extends ListAdapter<InfoEvent, ProssimiEventiAdapter.ViewHolder> {

        protected ProssimiEventiAdapter(@NonNull DiffUtil.ItemCallback<InfoEvent> diffCallback) {
            super(diffCallback);
        }

        @NonNull
        @Override
        public ProssimiEventiAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.prossimi_eventi_layout, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProssimiEventiAdapter.ViewHolder viewHolder, int i) {
            // getItem reads from the list last given to submitList.
            viewHolder.setContent(getItem(i));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private CardView row;
            private ImageView img;
            private AppCompatTextView dataEvento, luogoEvento;
            private Button acquistaButton;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                row = itemView.findViewById(R.id.card);
                img = itemView.findViewById(R.id.eventiImg);
                dataEvento = itemView.findViewById(R.id.dataEvento);
                luogoEvento = itemView.findViewById(R.id.luogoEvento);
                acquistaButton = itemView.findViewById(R.id.acquistaButton);
                // Square card: screen width minus the horizontal margins
                int cardSize = getResources().getDisplayMetrics().widthPixels - (getResources().getDimensionPixelSize(R.dimen.margin_card) * 2);
                row.getLayoutParams().width = cardSize;
                img.getLayoutParams().height = cardSize;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time because a holder is reused for
                        // different rows as the list scrolls.
                        InfoEvent infoEvent = getItem(getAdapterPosition());
                        startActivity(CompraBigliettoActivity.open(getBaseContext(), infoEvent));
                    }
                });
                acquistaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The buy button opens the same ticket screen as tapping the card itself.
                        InfoEvent infoEvent = getItem(getAdapterPosition());
                        startActivity(CompraBigliettoActivity.open(getBaseContext(), infoEvent));
                    }
                });
            }

            public void setContent(InfoEvent data) {
                Glide.with(getBaseContext()).load(data.getEventCover()).placeholder(R.drawable.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(img);
                // The start date is shown as a two-digit day, the full month name and a four-digit
                // year.
                dataEvento.setText(Utils.dateFormatter("dd MMMM yyyy", data.getStartdate()));
                luogoEvento.setText(data.getLocation());
            }
        }
    }
}
