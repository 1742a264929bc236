/*
 * Shows the logged-in user's tickets as a vertical list of square cards inside the container
 * inherited from NavBaseActivity. The tickets load with a Retrofit call when the activity starts
 * and again on pull-to-refresh. Each fetch disables the swipe gesture until a response or failure
 * arrives. It then installs a new adapter over the returned list and shows an empty-state label
 * when the list is empty or the server returns an error. Tapping a card opens TicketsActivityNav
 * with that Ticket as an extra.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Ticket;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventiActivityNav extends NavBaseActivity {

    private RecyclerView eventiRecyclerView;
    private SwipeRefreshLayout swiperefresh;
    private AppCompatTextView noTicketLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the base class container rather than set as the content
        // view, so the inherited header and navigation stay in place.
        getLayoutInflater().inflate(R.layout.activity_eventi, container);
        bind();
        setBack();
        setListeners();
        headerTitle.setText(getString(R.string.eventi_title));


        eventiRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false));
        getEventi();
    }

    private void setListeners() {
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads only when the second value of the connectivity pair is true; otherwise
                // it stops the spinner the gesture started and sends no request.
                if (Utils.NetworkUtil.getConnectivityStatus(EventiActivityNav.this.getBaseContext()).second)
                    getEventi();
                else
                    swiperefresh.setRefreshing(false);
            }
        });
    }

    private void getEventi() {
        // Swiping is disabled while the request is in flight so a second refresh cannot start
        // another call; both callbacks turn it back on.
        swiperefresh.setEnabled(false);
        Call<List<Ticket>> biglietti = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getTickets(userLogged.getId());
        showProgressHud();
        biglietti.enqueue(new Callback<List<Ticket>>() {
            @Override
            public void onResponse(Call<List<Ticket>> call, Response<List<Ticket>> response) {
                // Returns early if the activity is closing, which leaves the progress hud and the
                // refresh state untouched.
                if (isDestroyed() || isFinishing())
                    return;

                dismissProgressHud();
                swiperefresh.setRefreshing(false);
                swiperefresh.setEnabled(true);

                if (response.isSuccessful()) {
                    // Each successful fetch swaps in a fresh adapter instead of updating the old
                    // one. An empty list shows the "no ticket" label, and a non-empty one hides
                    // it.
                    noTicketLabel.setVisibility(response.body().isEmpty() ? View.VISIBLE : View.GONE);
                    eventiRecyclerView.setAdapter(new EventiAdapter(response.body()));
                } else {
                    showResponseError(response, null);
                    // The empty-state label is also shown after a server error. The previous
                    // adapter, if any, stays attached.
                    noTicketLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<List<Ticket>> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;

                dismissProgressHud();
                swiperefresh.setRefreshing(false);
                swiperefresh.setEnabled(true);
                showResponseFailure(null);
            }
        });
    }

    private void bind() {
        eventiRecyclerView = findViewById(R.id.eventiRecyclerView);
        noTicketLabel = findViewById(R.id.noTicketLabel);
        swiperefresh = findViewById(R.id.swiperefresh);
    }

    /**
     * Adapter over the fetched ticket list; it holds the list it is given rather than copying it.
     */
    private class EventiAdapter extends RecyclerView.Adapter<EventiAdapter.ViewHolder> {

        List<Ticket> eventiList;

        public EventiAdapter() {
            eventiList = new ArrayList<>();
        }

        public EventiAdapter(List<Ticket> biglietti) {
            // A null body becomes an empty list, so getItemCount returns 0 instead of throwing.
            eventiList = biglietti == null ? new ArrayList<>() : biglietti;
        }

        @Override
        public EventiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.eventi_row_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(EventiAdapter.ViewHolder holder, int position) {
            Ticket evento = eventiList.get(position);
            // A null entry leaves the row's views as they were, with no image or text bound.
            if (evento != null) {
                // Loads the cover image with a placeholder shown until it arrives, then
                // cross-fades to the loaded image.
                Glide.with(getBaseContext()).load(evento.getEventcover())
                        .placeholder(R.drawable.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.img);
                // The start date is formatted as day, full month name and four-digit year. The
                // place line uses the venue or a digital label, as chosen by Ticket.
                holder.dataEvento.setText(Utils.dateFormatter("dd MMMM yyyy",evento.getEventstart()));
                holder.luogoEvento.setText(evento.getEventvenueOrDigitalLabel());

            }
        }

        private SpannableString getLuogoDataFormattata(Ticket evento){
            String temp = evento.getEventvenue() + "\n" + evento.getFormatdate() + "\nCodice Ticket: "+evento.getId();
            SpannableString resultStyled = new SpannableString(temp);
            int end = evento.getEventvenue().indexOf(",") != -1 ? evento.getEventvenue().indexOf(",") : evento.getEventvenue().length();
            resultStyled.setSpan(new StyleSpan(Typeface.BOLD), 0,end , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            resultStyled.setSpan(new StyleSpan(Typeface.BOLD), temp.indexOf(":"), temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return resultStyled;
        }

        @Override
        public int getItemCount() {
            return eventiList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private CardView row;
            private ImageView img;
            private AppCompatTextView dataEvento;
            private AppCompatTextView luogoEvento;
            public ViewHolder(View itemView) {
                super(itemView);
                row = itemView.findViewById(R.id.card);
                img = itemView.findViewById(R.id.eventiImg);
                dataEvento = itemView.findViewById(R.id.dataEvento);
                luogoEvento = itemView.findViewById(R.id.luogoEvento);
                // The card is made square with side equal to the screen width minus a card margin
                // on each side. For example, with 1080 px width and a 16 px margin, 1080 - 2*16 =
                // 1048 px for both width and height.
                int imgLayoutParamsSize = getResources().getDisplayMetrics().widthPixels - (getResources().getDimensionPixelSize(R.dimen.margin_card) * 2);
                row.getLayoutParams().width = imgLayoutParamsSize;
                row.getLayoutParams().height = imgLayoutParamsSize;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, so the ticket opened
                        // matches the row's current place in the list.
                        Ticket evento = eventiList.get(getAdapterPosition());
                        Intent intent = new Intent(EventiActivityNav.this, TicketsActivityNav.class);
                        intent.putExtra(TicketsActivityNav.TICKET, evento);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
