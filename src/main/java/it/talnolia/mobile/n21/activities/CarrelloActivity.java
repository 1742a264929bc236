/*
 * Shows the logged-in user's cart, lets the user change quantities or remove items, and takes the
 * user through payment with Stripe. onCreate binds the views and sets the listeners, sets up the
 * list with swipe-to-remove, initialises Stripe and then calls getCarrello. Each successful cart
 * reply from getCarrello, putCarrello or removeItem replaces the carrello field and redraws the
 * total, the rows, the gift lines and the cart badge. Buying starts with a confirm dialog. A
 * digital-only cart goes straight to the payment intent, while any other cart first passes an
 * address check. The client secret from the server is handed to Stripe, and Stripe's result comes
 * back through onActivityResult.
 */
package it.talnolia.mobile.n21.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.StripeIntent;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.Address;
import it.talnolia.mobile.n21.dao.Ntsitem;
import it.talnolia.mobile.n21.dao.Ntsorder;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.dao.StripeSetupIntent;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.Utils;
import it.talnolia.mobile.n21.views.SelettoreQuantitaView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uses container, headerTitle, userLogged, the progress HUD and the dialog helpers from
 * NavBaseActivity. userLogged must already be set when onCreate runs, because getCarrello reads
 * its id straight away.
 */
public class CarrelloActivity extends NavBaseActivity {

    private RecyclerView carrelloRecyclerView;
    private Button acquistaButton;
    /**
     * Last cart received from the server. It is null until the first successful reply. Quantity
     * selectors change its items in place just before putCarrello sends it.
     */
    private Ntsorder carrello;
    private CarrelloAdapter carrelloAdapter;
    private AppCompatTextView noItems;
    /**
     * Font handed to Utils.boldaParola to highlight the recipient name and the message label in
     * the gift lines.
     */
    private Typeface boldGotham;

    private SwipeRefreshLayout swiperefresh;
    private TextView speseSpedizioneTextView;
    private ConstraintLayout root;
    private TextView destinatarioOmaggioTextView;
    private TextView messaggioOmaggioTextView;

    /**
     * Request code for the add-address screen. onActivityResult checks it to keep a successful
     * return from there away from Stripe.
     */
    private static final int ADD_INDIRIZZO = 123;
    private static final int SELEZIONA_INDIRIZZO = 124;
    /**
     * Built in onCreate; confirmPayment and onActivityResult both dereference it.
     */
    private Stripe mStripe;
    private SelettoreQuantitaView selettoreQuantita;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen layout is inflated into the base class's container. bindViews must run after
        // this, since it looks up ids from this layout.
        getLayoutInflater().inflate(R.layout.activity_carrello, container);

        bindViews();

        setBack();

        // Must follow bindViews, because the listeners are attached to the views it has just
        // looked up.
        setListeners();

        boldGotham = ResourcesCompat.getFont(getBaseContext(), R.font.gotham_bold);

        headerTitle.setText(getString(R.string.carrello));

        // Vertical list, not reversed, so rows appear in the order the cart lists them.
        carrelloRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(),RecyclerView.VERTICAL,false));
        carrelloAdapter = new CarrelloAdapter();
        carrelloRecyclerView.setAdapter(carrelloAdapter);
        // A drag flag of 0 turns off dragging, so the helper only reacts to a swipe to the left.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(carrelloRecyclerView);

        // PaymentConfiguration must be initialised before getInstance is called, and the
        // publishable key passed to Stripe is read back from it.
        PaymentConfiguration.init(getBaseContext(),Constants.STRIPE_KEY);
        mStripe = new Stripe(this,
                PaymentConfiguration.getInstance(getBaseContext()).getPublishableKey()
        );
        PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                .build();
        // Global 3D Secure 2 settings used when Stripe has to authenticate a payment; the
        // challenge screens use the builder's default look.
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(uiCustomization)
                        .build())
                .build());


        // Loaded last, because the reply handler needs the adapter and the views to be ready.
        getCarrello();
    }

    /**
     * When the running activity receives a new intent, the cart is fetched again so that what it
     * shows matches the server.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getCarrello();
    }

    /**
     * Hands the client secret to Stripe, which may open its own authentication screens. The
     * outcome arrives in onActivityResult, not here.
     */
    private void confirmPayment(String paymentsecret){
        ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                .create(paymentsecret);
                mStripe.confirmPayment(this, confirmParams);
    }

    private void handleDestinatarioOmaggio(){
        // With no cart or a non-gift cart both gift lines are hidden. The message line also needs
        // the cart to have a message.
        destinatarioOmaggioTextView.setVisibility(carrello != null && carrello.isOmaggio() ? View.VISIBLE : View.GONE);
        messaggioOmaggioTextView.setVisibility(carrello != null && carrello.isOmaggio() && carrello.hasMessage() ?  View.VISIBLE : View.GONE);

        if(carrello != null && carrello.isOmaggio()){
            // The whole recipient sentence is built from the string resource, and only the
            // recipient's name is highlighted, in the bold font and the orange colour.
            destinatarioOmaggioTextView.setText(Utils.boldaParola(getString(R.string.destinatario_omaggio,carrello.getDestinatarioOmaggioName()),carrello.getDestinatarioOmaggioName(),boldGotham,ContextCompat.getColor(getBaseContext(),R.color.arancio)));
            // The label and the message are split by a newline, and only the label is highlighted.
            messaggioOmaggioTextView.setText(Utils.boldaParola(getString(R.string.il_tuo_messaggio) + "\n" + carrello.getGiftmsg(),getString(R.string.il_tuo_messaggio) ,boldGotham,ContextCompat.getColor(getBaseContext(),R.color.dark_blueapp)));
        }
    }

    private void getCarrello(){
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .getCarrello(userLogged.getId())
                .enqueue(new Callback<Ntsorder>() {
                    @Override
                    public void onResponse(Call<Ntsorder> call, Response<Ntsorder> response) {
                        // A reply can arrive after the screen has started closing; returning here
                        // avoids touching views that are going away.
                        if (isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        // Pull-to-refresh also calls this method, so the spinner is stopped
                        // whether the request succeeds or fails.
                        swiperefresh.setRefreshing(false);
                        if (response.isSuccessful()) {
                            // The body is used without a null check, so a successful reply is
                            // expected to carry a cart.
                            carrello = response.body();

                            // carrello must be assigned first, because setTotale also reads
                            // carrello.hasItems and userLogged to decide whether the buy button is
                            // shown.
                            setTotale(carrello.getTotaleConSpeseSpedizioneEExtra());
                            setCarrello(carrello.getItems());
                            handleDestinatarioOmaggio();
                            // The global counter keeps the item count for the other screens, and
                            // the badge is redrawn from it.
                            ApplicationController.itemInCart = carrello.getItemsCounter();
                            setCarrelloBadge(ApplicationController.itemInCart);
                            // The shipping line is shown unless the cart is digital only. The
                            // shipping amount is in cents.
                            showSpeseDiSpedizione(!carrello.isDigitalOnly(),carrello.getShipment());
                        } else {
                            showResponseError(response, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Ntsorder> call, Throwable t) {
                        if (isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        swiperefresh.setRefreshing(false);
                        showResponseFailure(null);
                    }
                });
    }

    /**
     * Sends the whole cart to the payment-intent endpoint with the HUD showing. The client secret
     * in the reply goes to confirmPayment. It is reached from the buy dialog for digital-only
     * carts and from the address confirm for other carts.
     */
    final void getStripeSetupIntent(){
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .getStripePaymentIntent(carrello)
                .enqueue(new Callback<StripeSetupIntent>() {
                    @Override
                    public void onResponse(Call<StripeSetupIntent> call, Response<StripeSetupIntent> response) {
                        if (isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            confirmPayment(response.body().getClientsecret());
                        } else{
                            showResponseError(response, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<StripeSetupIntent> call, Throwable t) {
                        if (isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        showResponseFailure(null);
                    }
                });
    }

    private void showSpeseDiSpedizione(boolean show,Integer cents){
        // Cents are turned into currency units, for example 450 becomes 4.5; the string resource
        // sets how the amount is written.
        float dollari = (float) cents/100.0f;
        speseSpedizioneTextView.setText(String.format(getString(R.string.spese_di_spediszione),dollari));
        Slide slideTransition = new Slide();

        slideTransition.setDuration(300);

        // The delayed transition must start before the visibility change, so that showing or
        // hiding the line plays as a 300 ms slide inside root.
        TransitionManager.beginDelayedTransition(root, slideTransition);

        speseSpedizioneTextView.setVisibility(!show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from adding an address is not forwarded to Stripe
        if(requestCode != ADD_INDIRIZZO || resultCode != Activity.RESULT_OK){
            super.onActivityResult(requestCode, resultCode, data);
            // Stripe checks whether the request code belongs to one of its own payment flows, and
            // reports through the callback below.
            mStripe.onPaymentResult(requestCode, data,new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(PaymentIntentResult paymentIntentResult) {

                    final StripeIntent.Status status = paymentIntentResult.getIntent().getStatus();

                    // On a completed payment the global count and the badge go to zero, the
                    // thank-you screen opens, and finish removes the paid cart from the back
                    // stack.
                    if (status == StripeIntent.Status.Succeeded) {
                        // Payment completed successfully
                        ApplicationController.itemInCart = 0;
                        setCarrelloBadge(ApplicationController.itemInCart);
                        startActivity(new Intent(getBaseContext(), ThankYouAtivity.class));
                        finish();
                    } else if (status == StripeIntent.Status.RequiresPaymentMethod) {

                        showInfoDialog(getString(R.string.warning),getString(R.string.pagamento_fallito),
                                getString(android.R.string.ok),null);

                    }

                }

                @Override
                public void onError(Exception e) {
                    // Errors from Stripe are shown with the exception's localized message.
                    showInfoDialog(getString(R.string.warning),e.getLocalizedMessage(),
                            getString(android.R.string.ok),null);
                }
            });
        }
    }

    private void setTotale(Integer totale){
        // The total is in cents: 2599 becomes 25.99. With %.2f the button reads "ACQUISTA ORA
        // 25.99 €", and String.format uses the default locale, so an Italian locale shows 25,99.
        float tot = ((float) totale / 100);
        acquistaButton.setText(String.format("ACQUISTA ORA %.2f €",tot));
        // The buy button is hidden when the cart has no items or when the user's payok is anything
        // other than 1.
        acquistaButton.setVisibility(!carrello.hasItems() || userLogged.getPayok() != 1 ? View.GONE : View.VISIBLE );
    }

    private void setCarrello(List<Ntsitem> list){
        // A null or empty list swaps the list view for the noItems message.
        showEmptylayout(list == null || list.isEmpty());
        carrelloAdapter.setProdotti(list);
    }

    private void showEmptylayout(boolean empty){
        if(empty){
            carrelloRecyclerView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
        } else{
            carrelloRecyclerView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }
    }

    private void setListeners() {

        acquistaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No dialog opens before the first cart has loaded or while the cart is empty.
                if (carrello != null && carrello.hasItems()) {

                    showConfirmDialog(getString(R.string.acquisto),getString(R.string.msg_acquisto_carrello),
                            getString(R.string.acquista_ora),getString(R.string.indietro),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A digital-only cart needs no address and goes straight to
                                    // the payment intent. Any other cart goes through
                                    // getUserAddress, which starts the payment only when the user
                                    // confirms a preferred address.
                                    if(carrello.isDigitalOnly())
                                        getStripeSetupIntent();
                                    else
                                        getUserAddress(userLogged.getId());
                                }
                            },null);
                }
            }
        });

        messaggioOmaggioTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking is only possible while this line is visible, that is for a gift cart
                // with a message. The dialog title is the label with its colons removed, and the
                // body is the full message.
                CarrelloActivity.this.showInfoDialog(CarrelloActivity.this.getString(R.string.il_tuo_messaggio).replace(":",""),carrello.getGiftmsg(),
                        CarrelloActivity.this.getString(R.string.chiudi), null);
            }
        });

        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getCarrello stops the refresh spinner itself when its reply or failure arrives.
                getCarrello();
            }
        });
    }

    /**
     * Fetches all of the user's addresses and picks one of three dialogs. With no addresses it
     * offers the add screen. With a preferred address it lets the user confirm and pay, or change
     * it. With addresses but none preferred it offers the address list.
     */
    private void getUserAddress(Integer userId){
        showProgressHud();
        NetworkManager.getInstance().getRetrofit()
                .create(NetworkInterface.class)
                .getAllAddress(userId)
                .enqueue(new Callback<List<Address>>() {
                    @Override
                    public void onResponse(Call<List<Address>> call, Response<List<Address>> response) {
                        if(isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();

                        if (response.isSuccessful()) {

                            // With no addresses the user is sent to add one. The result comes back
                            // as ADD_INDIRIZZO.
                            if(response.body().isEmpty()){

                                showConfirmDialog(true, getString(R.string.indirizzo_spedizione),
                                        getString(R.string.inserisci_un_indirizzo_di_spedizione),
                                        getString(R.string.conferma),
                                        getString(R.string.chiudi),
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivityForResult(new Intent(CarrelloActivity.this, AddIndirizzoActivity.class), ADD_INDIRIZZO);
                                    }
                                },null);
                            } else{

                                // first tells whether a preferred address exists, and second holds
                                // its formatted text for the dialog.
                                Pair<Boolean,String> defAddress = getDefaultAddress(response.body());

                                // Confirm starts the payment intent and Modifica opens the address
                                // list. In the else case, with no preferred address, the only way
                                // forward is that list.
                                if(defAddress.first)
                                    showConfirmDialog(true, getString(R.string.indirizzo_spedizione),
                                            String.format(getString(R.string.info_indirizzo_a_cui_viene_spedito),defAddress.second),
                                            getString(R.string.conferma),
                                            getString(R.string.modifica),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getStripeSetupIntent();
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startActivityForResult(new Intent(CarrelloActivity.this, ListaIndirizziSpedizioneActivity.class), SELEZIONA_INDIRIZZO);
                                                }
                                            });
                                else
                                    showConfirmDialog(true, getString(R.string.indirizzo_spedizione),
                                            getString(R.string.non_hai_indirizzo_preferito),
                                            getString(R.string.conferma),
                                            getString(R.string.chiudi),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startActivityForResult(new Intent(CarrelloActivity.this, ListaIndirizziSpedizioneActivity.class), SELEZIONA_INDIRIZZO);
                                                }
                                            },null);

                            }

                        } else {
                            showResponseError(response, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Address>> call, Throwable t) {
                        if(isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        showResponseFailure(null);
                    }
        });
    }

    /**
     * Returns true with the formatted text of the first address marked preferred, in list order. A
     * null list, an empty list or a list with no preferred address gives false and an empty
     * string.
     */
    private Pair<Boolean,String> getDefaultAddress(List<Address> addressList){

        if(addressList != null){
            for(Address address : addressList)
                if(address.isPreferred())
                    return new Pair<>(true,address.getIndirizzoFormattato());
        }
        return new Pair<>(false,"");
    }

    private void paga(){
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .postCompraDaCarrello(carrello)
                .enqueue(new Callback<Ntsorder>() {
                    @Override
                    public void onResponse(Call<Ntsorder> call, Response<Ntsorder> response) {
                        if(isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            ApplicationController.itemInCart = 0;
                            setCarrelloBadge(ApplicationController.itemInCart);
                            startActivity(new Intent(getBaseContext(),ThankYouAtivity.class));
                            finish();
                        } else {
                            showResponseError(response,null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Ntsorder> call, Throwable t) {
                        if(isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        showResponseFailure(null);
                    }
                });
    }

    /**
     * The changed quantity has already been written into carrello, so the whole cart is sent. The
     * server's reply then replaces the local copy; after an error or a failure the cart is loaded
     * again, so the unsaved quantity is not kept for the payment.
     */
    private void putCarrello(){
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .putCarrello(carrello.getId(),carrello)
                .enqueue(new Callback<Ntsorder>() {
                    @Override
                    public void onResponse(Call<Ntsorder> call, Response<Ntsorder> response) {
                        if(isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            carrello = response.body();

                            // The total is redrawn from the server's cart, so a changed quantity
                            // also shows its new total, shipping and extras included.
                            setTotale(carrello.getTotaleConSpeseSpedizioneEExtra());
                            handleDestinatarioOmaggio();

                            carrelloAdapter.setProdotti(carrello.getItems());
                            ApplicationController.itemInCart = carrello.getItemsCounter();

                            setCarrello(carrello.getItems());

                            setCarrelloBadge(ApplicationController.itemInCart);

                        } else {
                            showResponseError(response, code -> getCarrello());
                        }
                    }

                    @Override
                    public void onFailure(Call<Ntsorder> call, Throwable t) {
                        if(isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        showResponseFailure(code -> getCarrello());
                    }
                });
    }

    /**
     * Sends the user id and the chosen item to the removal endpoint. The server's updated cart
     * then replaces the local one, as in getCarrello. On an error the local cart is left as it
     * was. Both the trash icon and a swipe lead here.
     */
    private void removeItem(Ntsitem ntsitem){
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                .postRemoveProdottoAlCarrello(userLogged.getId(),ntsitem)
                .enqueue(new Callback<Ntsorder>() {
                    @Override
                    public void onResponse(Call<Ntsorder> call, Response<Ntsorder> response) {
                        if(isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            carrello = response.body();

                            setTotale(carrello.getTotaleConSpeseSpedizioneEExtra());
                            handleDestinatarioOmaggio();

                            carrelloAdapter.setProdotti(carrello.getItems());
                            ApplicationController.itemInCart = carrello.getItemsCounter();

                            setCarrello(carrello.getItems());

                            setCarrelloBadge(ApplicationController.itemInCart);

                        } else {
                            showResponseError(response, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Ntsorder> call, Throwable t) {
                        if(isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        showResponseFailure(null);
                    }
                });
    }


    /**
     * Rows for the cart's items. The list is replaced as a whole through setProdotti whenever a
     * cart reply arrives.
     */
    private class CarrelloAdapter extends RecyclerView.Adapter<CarrelloAdapter.ViewHolder> {

        List<Ntsitem> ntsitemList;

        public CarrelloAdapter() {
            ntsitemList = new ArrayList<>();
        }

        public void removeItemAt(int position) {
            ntsitemList.remove(position);
            notifyItemRemoved(position);
        }

        public Ntsitem getItemAt(int position) {
            return ntsitemList.get(position);
        }

        /**
         * A null list becomes an empty one, so getItemCount and binding need no null checks.
         * notifyDataSetChanged redraws every row.
         */
        public void setProdotti(List<Ntsitem> ntsitemList) {
            if(ntsitemList == null)
                this.ntsitemList = new ArrayList<>();
            else
                this.ntsitemList = ntsitemList;

            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.carrello_row,parent,false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The logged-in user is passed in because the product formats its non-ticket price for
            // that user.
            holder.setContent(ntsitemList.get(position),CarrelloActivity.this.userLogged);
        }

        @Override
        public int getItemCount() {
            return ntsitemList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView immagineProdotto;
            TextView titolo;
            TextView autore;
            TextView prezzo;
            ImageView cestino;
            SelettoreQuantitaView selettoreQuantita;
            TextView personeTickets;
            LinearLayout item;

            public void setContent(Ntsitem ntsitem,User userLogged){
                final Prodotto prodotto = ntsitem.getProduct();
                if(prodotto == null)
                    return;

                Glide.with(getBaseContext())
                        .load(ntsitem.getImgUrl())
                        .placeholder(R.drawable.placeholder)
                        .into(immagineProdotto);
                titolo.setText(prodotto.getName());

                // For a ticket, guest names are split on ", " into one name per line, so "A, B"
                // shows as two lines. The price is quantity times unit price in cents: qty 2 and
                // unitprice 1500 give "2 x 15.00 €", with the locale's decimal separator.
                if(prodotto.isTicket()){
                    personeTickets.setVisibility(View.VISIBLE);
                    boolean hasGuestNames = ntsitem.getGuestnames() != null && !ntsitem.getGuestnames().isEmpty();
                    personeTickets.setVisibility(hasGuestNames ? View.VISIBLE : View.GONE);
                    if(hasGuestNames)
                        personeTickets.setText(ntsitem.getGuestnames().replace(", ","\n" ));
                    prezzo.setText(String.format("%d x %.2f €", ntsitem.getQty(), ((float) ntsitem.getUnitprice()/100)));
                } else{
                    personeTickets.setVisibility(View.GONE);
                    // For any other product the price text comes from the product's own formatting
                    // for this user.
                    prezzo.setText(prodotto.getCostoEventoFormattatoConPrezzoBarrato(userLogged));
                }

                // The quantity selector is shown only for physical or credit products. Its value
                // is set even while hidden, so a recycled row does not keep the previous item's
                // quantity.
                boolean showQuantita = prodotto.isProdottoFisico() || prodotto.isCredit();
                selettoreQuantita.setVisibility(!showQuantita ? View.GONE : View.VISIBLE);
                selettoreQuantita.setQnt(ntsitem.getQty());


                // Author text appears only for BSM or Cep products. The formatted author list is
                // used when it is not empty, and the single author field otherwise.
                boolean showAutori = prodotto.isBSM() || prodotto.isCep();
                autore.setVisibility(!showAutori ? View.GONE : View.VISIBLE);
                if(showAutori){
                    if(prodotto.getAuthors() != null && !prodotto.getAuthors().isEmpty())
                        autore.setText(prodotto.getAutoriFormattati());
                    else
                        autore.setText(prodotto.getAuthor());
                }
            }

            public ViewHolder(View itemView) {
                super(itemView);

                immagineProdotto = itemView.findViewById(R.id.immagineProdotto);
                titolo = itemView.findViewById(R.id.titolo);
                autore = itemView.findViewById(R.id.autore);
                prezzo = itemView.findViewById(R.id.prezzo);
                cestino = itemView.findViewById(R.id.cestino);
                selettoreQuantita = itemView.findViewById(R.id.selettoreQuantita);
                personeTickets = itemView.findViewById(R.id.personeTickets);
                item = itemView.findViewById(R.id.item);

                // The image is square, at 70% of the screen width: on a 1080 px wide screen that
                // is 756 px.
                int imgSize = (int) (CarrelloActivity.this.getResources().getDisplayMetrics().widthPixels * 0.7f);
                immagineProdotto.getLayoutParams().width = imgSize;
                immagineProdotto.getLayoutParams().height = imgSize;

                // The selector is half the screen width, for example 540 px on a 1080 px screen.
                selettoreQuantita.getLayoutParams().width = (int) (CarrelloActivity.this.getResources().getDisplayMetrics().widthPixels * 0.5);

                // The listener is set once per holder and reads the adapter position when it
                // fires, so a recycled holder acts on the item it currently shows.
                selettoreQuantita.setListener(new SelettoreQuantitaView.SelettoreQuantitaViewListener() {
                    @Override
                    public void onAdd(int qnt) {
                        // The new quantity is written into the cart by adapter position, then the
                        // whole cart is sent. No position while the list is being redrawn.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // The adapter position is used as an index into carrello's items. This
                        // works because the adapter was filled from carrello.getItems(), so both
                        // lists have the same order.
                        carrello.getItems().get(getAdapterPosition()).setQty(qnt);
                        putCarrello();
                    }

                    @Override
                    public void onRemove(int qnt) {
                        // Same path as onAdd for a lowered quantity, with the same guard against a
                        // row that has no position.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        carrello.getItems().get(getAdapterPosition()).setQty(qnt);
                        putCarrello();
                    }
                });

                cestino.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // The item to remove is taken from the adapter's list at the row's current
                        // position.
                        removeItem(CarrelloAdapter.this.ntsitemList.get(getAdapterPosition()));
                    }
                });
            }
        }
    }

    /**
     * Swipe handling that moves only the row's foreground layout, item, instead of the whole row
     * view, so whatever sits behind item in the row shows through during the swipe.
     */
    private class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

        public RecyclerItemTouchHelper(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // The holder is null when the selection is cleared, and then there is nothing to mark
            // as selected.
            if (viewHolder != null) {
                final View foregroundView = ((CarrelloAdapter.ViewHolder) viewHolder).item;
                getDefaultUIUtil().onSelected(foregroundView);
            }
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            final View foregroundView = ((CarrelloAdapter.ViewHolder) viewHolder).item;
            // Only the foreground layout is drawn moved by dX, using the helper's default drawing.
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final View foregroundView = ((CarrelloAdapter.ViewHolder) viewHolder).item;
            // Puts the foreground layout back in its resting position once the swipe or its
            // animation ends.
            getDefaultUIUtil().clearView(foregroundView);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            final View foregroundView = ((CarrelloAdapter.ViewHolder) viewHolder).item;
            // Same as onChildDrawOver, but for the normal drawing pass, so the foreground follows
            // the finger.
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {

            return super.convertToAbsoluteDirection(flags, layoutDirection);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The swipe is sent to the server as a removal. The list redraws when the updated cart
            // comes back; the row slides back meanwhile, so it stays in view if the removal fails.
            removeItem(carrelloAdapter.getItemAt(viewHolder.getAdapterPosition()));
            carrelloAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Must run after the layout is inflated into the container, or every lookup here finds
     * nothing.
     */
    private void bindViews() {
        carrelloRecyclerView = findViewById(R.id.carrelloRecyclerView);
        acquistaButton = findViewById(R.id.acquistaButton);
        noItems = findViewById(R.id.noItems);
        swiperefresh = findViewById(R.id.swiperefresh);
        speseSpedizioneTextView = findViewById(R.id.speseSpedizioneTextView);
        root = findViewById(R.id.root);
        destinatarioOmaggioTextView = findViewById(R.id.destinatarioOmaggioTextView);
        messaggioOmaggioTextView = findViewById(R.id.messaggioOmaggioTextView);
    }

    /**
     * Builds the intent callers use to open this screen.
     */
    public static Intent open(Context context) {
        return new Intent(context, CarrelloActivity.class);
    }
}
