/*
 * Shows one ticket, received as a parcelable Intent extra, as a list of its guests (Pnr entries)
 * under an event header, and lets the user share a guest's ticket, open a digital-event link or
 * open a single ticket's detail screen. onCreate reads the extra, closes the activity if it is
 * missing, and hands the ticket's Pnr list to TicketsAdapter. The adapter puts the header at
 * position 0 and one row per Pnr after it, so each row lookup subtracts one from the adapter
 * position. Row buttons call getDigitalLink, which fetches a link over Retrofit and then either
 * shares a message or opens the URL. The ticket field set in onCreate is read by the adapter and
 * the network callback.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Pnr;
import it.talnolia.mobile.n21.dao.Ticket;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.response.LinkResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketsActivityNav extends NavBaseActivity {

    /**
     * Intent extra key for the parcelable Ticket; the same key is reused when forwarding the
     * ticket to SingleTicketActivityNav.
     */
    public static final String TICKET = "ticket";

    private RecyclerView ticketsRecyclerView;

    /**
     * Assigned in onCreate before the adapter is created; the adapter and the network callback
     * read it from then on.
     */
    private Ticket ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into the base activity's container, and it must be inflated before
        // bind() looks up the recycler view.
        getLayoutInflater().inflate(R.layout.activity_tickets, container);
        bind();
        setBack();
        // Without a ticket there is nothing to list, so the else branch closes the activity.
        if (getIntent().getExtras() != null && getIntent().getExtras().getParcelable(TICKET) != null) {
            ticket = getIntent().getExtras().getParcelable(TICKET);

            headerTitle.setText(getString(R.string.biglietti_eventi));

            ticketsRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false));
            ticketsRecyclerView.setAdapter(new TicketsAdapter(ticket.getPnrs()));

        } else {
            finish();
        }

    }

    /**
     * Requests the link for a digital event using the guest's PNR code. isShare picks the outcome:
     * a share message built from the logged-in user's name, the event name, the guest name and the
     * link, or the link opened directly. The progress HUD is shown before the call is enqueued and
     * dismissed in both callbacks.
     */
    private void getDigitalLink(String codice, String guestname, boolean isShare) {
        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        Call<LinkResponse> call = networkInterface.getLinkEventoDigitale(codice);
        showProgressHud();
        call.enqueue(new Callback<LinkResponse>() {
            @Override
            public void onResponse(Call<LinkResponse> call, Response<LinkResponse> response) {
                // The response can arrive after the activity has been closed, so UI work is
                // skipped once it is destroyed or finishing.
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        if (isShare) {
                            String shareString = getString(R.string.frase_condivisione_tiket_digitale, userLogged.getFullname(), ticket.getEventname(), guestname, response.body().getLink());
                            openShareLink(shareString);
                        } else {
                            openUrl(response.body().getLink(), false);
                        }
                    } else {
                        showResponseError(response, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<LinkResponse> call, Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }

    private void bind() {
        ticketsRecyclerView = findViewById(R.id.ticketsRecyclerView);
    }

    /**
     * Positions map as header at 0 and Pnr i at i + 1; with 3 guests there are 4 items, and
     * position 2 binds pnrList.get(1).
     */
    private class TicketsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int HEADER = 0;
        public static final int ROW = 1;

        List<Pnr> pnrList;

        /**
         * A null list is replaced with an empty one, so getItemCount returns 1 and only the header
         * is shown.
         */
        public TicketsAdapter(List<Pnr> pnrList) {
            this.pnrList = pnrList;
            if (this.pnrList == null) {
                this.pnrList = new ArrayList<>();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == HEADER) {
                return new HeaderViewHolder(getLayoutInflater().inflate(R.layout.header_ticket_layout, parent, false));
            } else {
                return new PnrViewHolder(getLayoutInflater().inflate(R.layout.pnr_row_layout, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == HEADER) {
                setHeaderContent((HeaderViewHolder) holder);
            } else {
                setPnrContent((PnrViewHolder) holder, position);
            }
        }

        private void setPnrContent(PnrViewHolder holder, int position) {
            // position 0 is the header, so rows are shifted by one
            Pnr pnr = pnrList.get(position - 1);
            if (pnr != null) {
                holder.nomeCognome.setText(pnr.getGuestname());
                holder.ruolo.setText(pnr.getGuestrole());
                // INVISIBLE keeps the button's space so the row layout does not shift, and
                // disabling it also ignores taps.
                holder.shareButton.setVisibility(pnr.showShare() ? View.VISIBLE : View.INVISIBLE);
                holder.shareButton.setEnabled(pnr.showShare());
                // The access button is only shown when a digital event is available; the arrow is
                // hidden for digital events because tapping the row opens nothing for them.
                holder.accediButton.setVisibility(ticket.eventoDigitaleDisponibile() ? View.VISIBLE : View.GONE);
                holder.arrow.setVisibility(ticket.isDigitalEvent() ? View.GONE : View.VISIBLE);

            }
        }

        private void setHeaderContent(HeaderViewHolder holder) {
            holder.address.setText(ticket.getEventvenueOrDigitalLabel());
            holder.data.setText(ticket.getFormatdate());
            holder.evento.setText(ticket.getEventname());
            // Glide loads the cover URL into the square image, showing a placeholder until it
            // arrives and then cross-fading.
            Glide.with(getBaseContext()).load(ticket.getEventcover()).placeholder(R.drawable.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.coverImg);
        }

        @Override
        public int getItemCount() {
            // One extra item for the header at position 0.
            return pnrList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER;
            } else {
                return ROW;
            }
        }

        public class PnrViewHolder extends RecyclerView.ViewHolder {

            private TextView nomeCognome;
            private TextView ruolo;
            private ImageView arrow;
            private ImageView shareButton;
            private RelativeLayout row;
            private Button accediButton;

            public PnrViewHolder(View itemView) {
                super(itemView);
                nomeCognome = itemView.findViewById(R.id.nomeCognome);
                arrow = itemView.findViewById(R.id.arrow);
                accediButton = itemView.findViewById(R.id.accediButton);
                ruolo = itemView.findViewById(R.id.ruolo);
                row = itemView.findViewById(R.id.row);
                shareButton = itemView.findViewById(R.id.shareButton);

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so a recycled holder always resolves
                        // to the guest it currently shows.
                        Pnr pnr = pnrList.get(getBindingAdapterPosition() - 1);
                        // Digital events share a fetched link; other events share a fixed message
                        // containing the user's name and the guest's share URL.
                        if (ticket.isDigitalEvent()) {
                            getDigitalLink(pnr.getPnr(), pnr.getGuestname(), true);
                        } else {
                            String shareString = String.format("%s ha condiviso con te il biglietto d’ingresso per un evento di Example Club.\n%s\nLeggere attentamente il regolamento sul biglietto.", userLogged.getFullname(), pnr.getShareTicketUrl());
                            openShareLink(shareString);
                        }
                    }
                });

                accediButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pnr pnr = pnrList.get(getBindingAdapterPosition() - 1);
                        // For non-digital events this click does nothing.
                        if (ticket.isDigitalEvent()) {
                            getDigitalLink(pnr.getPnr(), pnr.getGuestname(), false);
                        }
                    }
                });

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only non-digital events open the detail screen, which receives both the
                        // guest and the ticket.
                        Pnr pnr = pnrList.get(getBindingAdapterPosition() - 1);
                        if (pnr != null) {
                            if (!ticket.isDigitalEvent()) {
                                Intent intent = new Intent(TicketsActivityNav.this, SingleTicketActivityNav.class);
                                intent.putExtra(SingleTicketActivityNav.PNR, pnr);
                                intent.putExtra(TICKET, ticket);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView data;
            private TextView address;
            private TextView evento;
            private ImageView coverImg;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                data = itemView.findViewById(R.id.data);
                address = itemView.findViewById(R.id.address);
                evento = itemView.findViewById(R.id.evento);
                coverImg = itemView.findViewById(R.id.cover);

                // The cover is a square 70% of the screen width; on a screen 1080 px wide that
                // gives 756 by 756.
                int dim = (int) (getResources().getDisplayMetrics().widthPixels * 0.7f);

                coverImg.getLayoutParams().width = dim;
                coverImg.getLayoutParams().height = dim;

            }
        }
    }
}
