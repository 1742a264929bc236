/*
 * Shows the ticket offer for one event and lets the logged user pick who the tickets are for, then
 * either buys them at once (when opened with the notification flag) or adds the product to the
 * cart. Control runs onCreate → getProdotti → getPnrAcquistati → TicketsAdapter.setDati, so the
 * list appears only after both calls succeed. The adapter's listaDati holds the rows: the event
 * info row, the owner and collaborator rows, guest rows and one trailing empty add-guest row. The
 * row views edit listaDati as the user types and taps. On the button tap, guestsForTickets and
 * containsTitolare read it back to build the guest list and quantity for the request.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Guest;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.dao.Ntsorder;
import it.talnolia.mobile.n21.dao.Pnr;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.AppTicketPurchaseRequest;
import it.talnolia.mobile.n21.network.response.BaseResponse;
import it.talnolia.mobile.n21.utils.Ruolo;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompraBigliettoActivity extends NavBaseActivity {

    private RecyclerView tiketsRecyclerView;
    private TicketsAdapter ticketsAdapter;
    private Button acquistaBiglietti;
    /**
     * Read from the launching intent in onCreate; the activity finishes at once without it, so
     * later code treats it as non-null.
     */
    private InfoEvent evento;
    /**
     * First product returned for the event; stays null until getProdotti succeeds with a non-empty
     * list, and the button click is ignored while it is null.
     */
    private Prodotto prodotto;
    /**
     * Chooses the flow: true buys tickets directly with a mandatory disclaimer, false adds to the
     * cart.
     */
    private boolean fromNotifica = false;
    public static final String EVENTO = "evento";
    public static final String FROM_NOTIFICA = "fromNotifica";

    /**
     * Builds the launch intent; evento travels as a Parcelable extra, which onCreate reads back
     * with getParcelable under the same key.
     */
    public static Intent open(Context context, InfoEvent evento, boolean fromNotifica) {
        Intent intent = new Intent(context, CompraBigliettoActivity.class);
        intent.putExtra(EVENTO, evento);
        intent.putExtra(FROM_NOTIFICA, fromNotifica);
        return intent;
    }

    /**
     * Same as the three-argument form with the flag fixed to false, so this screen opens in
     * add-to-cart mode.
     */
    public static Intent open(Context context, InfoEvent evento) {
        Intent intent = new Intent(context, CompraBigliettoActivity.class);
        intent.putExtra(EVENTO, evento);
        intent.putExtra(FROM_NOTIFICA, false);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_compra_biglietto, container);
        // Without the event extra nothing can be loaded, so the screen closes immediately instead
        // of showing an empty list.
        if (getIntent().hasExtra(EVENTO)) {
            evento = getIntent().getExtras().getParcelable(EVENTO);
            fromNotifica = getIntent().getExtras().getBoolean(FROM_NOTIFICA, false);
            // bind must run before setListeners and setRecyclerView, because both use the views it
            // looks up.
            bind();
            headerTitle.setText(getString(R.string.evento));
            setListeners();
            setRecyclerView();
            setBack();
            // The button label follows the same flag that later selects purchase or cart in the
            // click listener.
            acquistaBiglietti.setText(getString(fromNotifica ? R.string.acquista_biglietti : R.string.aggiungi_al_carrello));
            // Starts the load chain; the list stays empty until this call and getPnrAcquistati
            // both succeed.
            getProdotti(evento.getId());
        } else {
            finish();
        }
    }

    /**
     * Fetches the products for the event and keeps only the first one; an empty list ends the
     * chain silently, so no rows and no working button.
     */
    private void getProdotti(Integer eventId) {
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .getProdotti(eventId)
                .enqueue(new Callback<List<Prodotto>>() {
                    @Override
                    public void onResponse(Call<List<Prodotto>> call, Response<List<Prodotto>> response) {
                        // Callbacks can arrive after the user leaves; returning early avoids
                        // touching dialogs or views of a closing activity.
                        if (isDestroyed() || isFinishing()) return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            if (!response.body().isEmpty()) {
                                prodotto = response.body().get(0);
                                getPnrAcquistati();
                            }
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
     * Asks which tickets the user already holds for this event so rows are not offered twice. Any
     * returned Pnr marked titolare suppresses the owner row, and any marked collaboratore
     * suppresses the collaborator row. Example: one owner Pnr returned, so the list gets info,
     * collaborator (if the user has one) and the add-guest row.
     */
    private void getPnrAcquistati() {
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .getPnrAcquistati(evento.getId(), userLogged.getId())
                .enqueue(new Callback<List<Pnr>>() {
                    @Override
                    public void onResponse(Call<List<Pnr>> call, Response<List<Pnr>> response) {
                        if (isDestroyed() || isFinishing()) return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            boolean addTitolare = true, addCollaboratore = true;
                            if (response.body() != null) {
                                for (Pnr pnr : response.body()) {
                                    if (pnr.isTitolare()) addTitolare = false;
                                    if (pnr.isCollaboratore()) addCollaboratore = false;
                                }
                            }
                            // The adapter is attached only here, so until both calls succeed the
                            // RecyclerView has no adapter and shows nothing.
                            ticketsAdapter.setDati(evento, prodotto, addTitolare, addCollaboratore);
                            tiketsRecyclerView.setAdapter(ticketsAdapter);
                        } else {
                            showResponseError(response, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Pnr>> call, Throwable t) {
                        if (isDestroyed() || isFinishing()) return;
                        dismissProgressHud();
                        showResponseFailure(null);
                    }
                });
    }

    /**
     * Creates the adapter without attaching it; attachment waits for setDati in getPnrAcquistati.
     */
    private void setRecyclerView() {
        tiketsRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false));
        ticketsAdapter = new TicketsAdapter();
    }

    private void setListeners() {
        acquistaBiglietti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until the product has loaded, since both flows need it.
                if (prodotto == null) return;
                // In direct-purchase mode the disclaimer dialog is always shown and the purchase
                // runs only on its positive button. In cart mode it appears only when the product
                // asks for it. Closing the dialog does nothing because its negative listener is
                // null.
                if (fromNotifica)
                    showConfirmDialog(getString(R.string.warning), ticketsAdapter.getProdotto().getDisclaimerapp(), getString(R.string.ok), getString(R.string.chiudi), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            postAcquistaBiglietti();
                        }
                    }, null);
                else if (prodotto.hasNeedDisclaimer())
                    showConfirmDialog(getString(R.string.warning), prodotto.getDisclaimerapp(), getString(R.string.ok), getString(R.string.chiudi), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addProdottoAlCarrello();
                        }
                    }, null);
                else addProdottoAlCarrello();


            }
        });
    }

    /**
     * Quantity is the number of named non-owner rows plus one if the owner row is still present
     * with a name. Example: owner, collaborator, guest "Anna" and an empty add row give guests =
     * [collaborator, Anna] and qty = 3. A name typed in the add row but not confirmed also counts,
     * because the text watcher stores it.
     */
    private void addProdottoAlCarrello() {
        showProgressHud();
        List<Guest> guests = ticketsAdapter.guestsForTickets();
        int qty = guests.size() + (ticketsAdapter.containsTitolare() ? 1 : 0);
        // The loaded product object itself is filled with guests and quantity and sent as the
        // request body.
        prodotto.setGuests(guests);
        prodotto.setQty(qty);
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .postAddProdottoAlCarrello(userLogged.getId(), prodotto)
                .enqueue(new Callback<Ntsorder>() {
                    @Override
                    public void onResponse(Call<Ntsorder> call, Response<Ntsorder> response) {
                        if (isDestroyed() || isFinishing()) return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            // On success the cart screen opens and this one closes, so going back
                            // does not return to an already-submitted form.
                            startActivity(CarrelloActivity.open(getBaseContext()));
                            finish();
                        } else {
                            showResponseError(response, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Ntsorder> call, Throwable t) {
                        if (isDestroyed() || isFinishing()) return;
                        dismissProgressHud();
                        showResponseFailure(null);
                    }
                });
    }


    /**
     * Builds a direct purchase request from the same guest list and quantity rule as the cart
     * flow, plus user, event and product ids. The product id comes from the adapter's copy, which
     * setDati set to the same loaded product.
     */
    private void postAcquistaBiglietti() {
        AppTicketPurchaseRequest appTicketPurchaseRequest = new AppTicketPurchaseRequest();
        List<Guest> guests = ticketsAdapter.guestsForTickets();
        int qty = guests.size() + (ticketsAdapter.containsTitolare() ? 1 : 0);
        appTicketPurchaseRequest.setGuests(guests);
        appTicketPurchaseRequest.setQty(qty);
        appTicketPurchaseRequest.setUid(userLogged.getId());
        appTicketPurchaseRequest.setEid(evento.getId());
        appTicketPurchaseRequest.setPid(ticketsAdapter.getProdotto().getId());
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .postAcquistoBiglietti(appTicketPurchaseRequest)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (isDestroyed() || isFinishing()) return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            // The events list opens only after the user acknowledges the success
                            // dialog.
                            showInfoDialog("Acquisto tickets",
                                    "Acquisto avvenuto con successo.",
                                    "Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(CompraBigliettoActivity.this, EventiActivityNav.class));
                                            finish();
                                        }
                                    });
                        } else {
                            showResponseError(response, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (isDestroyed() || isFinishing()) return;
                        dismissProgressHud();
                        showResponseFailure(null);
                    }
                });
    }

    private void bind() {
        tiketsRecyclerView = findViewById(R.id.tiketsRecyclerView);
        acquistaBiglietti = findViewById(R.id.acquistaBiglietti);
    }

    /**
     * Keeps listaDati in a fixed order: the info row first, then the optional owner and
     * collaborator rows, confirmed guests, and the add-guest row always last. The add button
     * depends on that last position.
     */
    private class TicketsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<InfoGuest> listaDati;
        private Prodotto prodotto;//sarebbe il biglietto da acquistare

        public TicketsAdapter() {
            this.listaDati = new ArrayList<>();
        }

        /**
         * Row types come from InfoGuest.tipo: INFO uses the event info layout and every other type
         * shares the guest row layout.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == InfoGuest.INFO) {
                view = getLayoutInflater().inflate(R.layout.info_acquisto_evento_row, parent, false);
                return new InfoViewHolder(view);
            } else {
                view = getLayoutInflater().inflate(R.layout.add_guest_evento_row, parent, false);
                return new AddGuestViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The holder class is chosen by the same view type, so each cast matches the holder
            // built in onCreateViewHolder.
            if (holder.getItemViewType() == InfoGuest.INFO)
                ((InfoViewHolder) holder).setContent(listaDati.get(position).getEvent(), prodotto, userLogged);
            else
                ((AddGuestViewHolder) holder).setContent(listaDati.get(position).getGuest(), listaDati.get(position).getTipo());
        }

        @Override
        public int getItemViewType(int position) {
            return listaDati.get(position).getTipo();
        }

        @Override
        public int getItemCount() {
            return listaDati.size();
        }

        /**
         * Collects the Guest of every row except the info and owner rows, skipping rows whose
         * trimmed name is empty. An untouched add-guest row is therefore left out. The owner is
         * counted separately by containsTitolare.
         */
        public List<Guest> guestsForTickets() {
            List<Guest> data = new ArrayList<>();
            for (InfoGuest guest : listaDati) {
                if (guest.getTipo() != InfoGuest.INFO && guest.getTipo() != InfoGuest.TITOLARE && guest.getGuest() != null && !guest.getGuest().getNome().trim().isEmpty()) {
                    data.add(guest.getGuest());
                }
            }
            return data;
        }

        /**
         * True only while an owner row exists with a non-blank name; removing that row with its
         * button drops the owner from the quantity.
         */
        public boolean containsTitolare() {
            if (listaDati == null) {
                return false;
            } else {
                for (InfoGuest guestInfo : listaDati) {
                    if (guestInfo.getTipo() == InfoGuest.TITOLARE && guestInfo.getGuest() != null && !guestInfo.getGuest().getNome().trim().isEmpty()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Appends the rows in display order. The owner row uses the user's full name. The
         * collaborator row needs both a collaborator on the user and no existing collaborator
         * ticket. The empty add-guest row always comes last.
         */
        public void setDati(InfoEvent evento, Prodotto prodotto, boolean addTitolare, boolean addCollaboratore) {
            this.prodotto = prodotto;
            listaDati.add(new InfoGuest(evento));
            if (addTitolare)
                listaDati.add(new InfoGuest(new Guest(userLogged.getFullname(), Ruolo.TITOLARE.getValue()), InfoGuest.TITOLARE));
            if (userLogged.hasCollaboratore() && addCollaboratore)
                listaDati.add(new InfoGuest(new Guest(userLogged.getCollabortoreFullname(), Ruolo.COLLABORATORE.getValue()), InfoGuest.COLLABORATORE));
            // Starts with an empty name so guestsForTickets ignores it until the user types.
            listaDati.add(new InfoGuest(new Guest("", Ruolo.GUEST.getValue()), InfoGuest.ADD_GUEST));
        }

        public Prodotto getProdotto() {
            return prodotto;
        }

        public void setProdotto(Prodotto prodotto) {
            this.prodotto = prodotto;
        }

        public class InfoViewHolder extends RecyclerView.ViewHolder {

            AppCompatTextView nomeEvento, costoEvento, inizioEvento, fineEvento, indirizzoEvento, locationEvento;

            /**
             * Tapping the event name opens the description screen for the activity's event.
             */
            public InfoViewHolder(@NonNull View itemView) {
                super(itemView);
                costoEvento = itemView.findViewById(R.id.costoEvento);
                fineEvento = itemView.findViewById(R.id.fineEvento);
                inizioEvento = itemView.findViewById(R.id.inizioEvento);
                indirizzoEvento = itemView.findViewById(R.id.indirizzoEvento);
                nomeEvento = itemView.findViewById(R.id.nomeEvento);
                locationEvento = itemView.findViewById(R.id.locationEvento);
                nomeEvento.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(DescrizioneEventoActivity.open(getBaseContext(), evento.getId()));
                    }
                });
            }

            /**
             * Fills the info row, using the product's name and a price computed from the product
             * for this user. The address is hidden for digital events, and that flag is read from
             * the activity's event rather than the argument. A null event leaves the row
             * unchanged.
             */
            public void setContent(InfoEvent evento, Prodotto prodotto, User user) {
                if (evento != null) {
                    costoEvento.setText(prodotto.getCostoEventoFormattatoConPrezzoBarrato(user));
                    inizioEvento.setText(Utils.dateFormatter("dd/MM/yyyy HH:mm", evento.getStartdate()));
                    fineEvento.setText(Utils.dateFormatter("dd/MM/yyyy HH:mm", evento.getEnddate()));
                    nomeEvento.setText(Utils.underlineString(prodotto.getName()));
                    if (CompraBigliettoActivity.this.evento.isDigitale()) indirizzoEvento.setVisibility(View.GONE);
                    else {
                        indirizzoEvento.setVisibility(View.VISIBLE);
                        indirizzoEvento.setText(evento.getIndirizzoEventoFormattato());
                    }
                    locationEvento.setText(evento.getLocationFromEvenue());
                }
            }
        }

        public class AddGuestViewHolder extends RecyclerView.ViewHolder {

            EditText nomeEditText;
            AppCompatTextView tipoLabel;
            ImageView addRemoveButton;

            public AddGuestViewHolder(@NonNull View itemView) {
                super(itemView);
                tipoLabel = itemView.findViewById(R.id.tipoLabel);
                nomeEditText = itemView.findViewById(R.id.nomeEditText);
                addRemoveButton = itemView.findViewById(R.id.addRemoveButton);
                // Keeps the typed text in the add-guest row's Guest so a name is not lost when the
                // row scrolls or is confirmed; text in other rows is not written back.
                nomeEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (listaDati.get(getAdapterPosition()).getTipo() == InfoGuest.ADD_GUEST)
                            listaDati.get(getAdapterPosition()).getGuest().setNome(s.toString());

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Handles add and remove. Example: rows [info, owner, add] with "Marco" typed:
                // index 2 becomes a GUEST row for Marco, a new empty add row goes to index 3, and
                // both changes are notified. Tapping owner, collaborator or a named guest removes
                // that row. An add row with no text does nothing.
                addRemoveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No position while the row is being removed.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        Guest guest = listaDati.get(getAdapterPosition()).getGuest();
                        InfoGuest infoGuest = listaDati.get(getAdapterPosition());
                        if (guest != null) {
                            if (infoGuest.getTipo() == InfoGuest.ADD_GUEST && !nomeEditText.getText().toString().isEmpty()) {
                                // Replaces the last item, relying on the add-guest row always
                                // being last.
                                listaDati.set(listaDati.size() - 1, new InfoGuest(new Guest(nomeEditText.getText().toString(),
                                        Ruolo.GUEST.getValue()), InfoGuest.GUEST));
                                listaDati.add(new InfoGuest(new Guest("",
                                        Ruolo.GUEST.getValue()), InfoGuest.ADD_GUEST));
                                notifyItemChanged(getAdapterPosition());
                                notifyItemInserted(listaDati.size() - 1);
                            } else if (infoGuest.getTipo() != InfoGuest.ADD_GUEST) {
                                listaDati.remove(getAdapterPosition());
                                notifyItemRemoved(getAdapterPosition());
                            }
                        }
                    }
                });
            }

            /**
             * Shows the role in upper case, with "guest" displayed as "ospite". The add row's
             * field is shown empty. Fields are locked for the owner, the collaborator and named
             * guests, so only the add row stays editable.
             */
            public void setContent(Guest guest, int tipo) {
                String role = guest.getRole();
                if (role.equalsIgnoreCase("guest")) role = "ospite";
                tipoLabel.setText(role.toUpperCase());
                nomeEditText.setText(tipo == InfoGuest.ADD_GUEST ? "" : guest.getNome());
                addRemoveButton.setImageResource(getImmagineByTipo(tipo, guest.getNome()));
                boolean block = tipo == InfoGuest.TITOLARE || tipo == InfoGuest.COLLABORATORE || (tipo == InfoGuest.GUEST && !guest.getNome().isEmpty());
                nomeEditText.setEnabled(!block);
            }

            /**
             * Returns the remove icon for the owner, the collaborator and named guests, and the
             * add icon otherwise, which in practice means the add-guest row.
             */
            public int getImmagineByTipo(int tipo, String nome) {
                if (tipo == InfoGuest.TITOLARE || tipo == InfoGuest.COLLABORATORE)
                    return R.drawable.remove_icon;
                else if (tipo == InfoGuest.GUEST && !nome.isEmpty())
                    return R.drawable.remove_icon;
                else
                    return R.drawable.add_icon;
            }
        }
    }

    /**
     * One list row: INFO rows built with the event constructor carry only the event, and all other
     * rows carry only a Guest. The tipo constants double as RecyclerView view types.
     */
    public class InfoGuest {
        private Guest guest;
        private int tipo;//0 è l'evento
        private InfoEvent event;

        public static final int INFO = 0;
        public static final int TITOLARE = 1;
        public static final int COLLABORATORE = 2;
        public static final int GUEST = 3;
        public static final int ADD_GUEST = 4;

        public InfoGuest(Guest guest, int tipo) {
            this.guest = guest;
            this.tipo = tipo;
        }

        public InfoGuest(InfoEvent event) {
            this.event = event;
            this.tipo = INFO;
        }

        public Guest getGuest() {
            return guest;
        }

        public void setGuest(Guest guest) {
            this.guest = guest;
        }

        public InfoEvent getEvent() {
            return event;
        }

        public void setEvent(InfoEvent event) {
            this.event = event;
        }

        public int getTipo() {
            return tipo;
        }

        public void setTipo(int tipo) {
            this.tipo = tipo;
        }
    }
}
