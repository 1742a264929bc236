/*
 * Lets the logged-in user list, add, delete and choose a preferred saved payment card, with the
 * backend returning the card list and Stripe handling tokenization and card authentication. Adding
 * a card runs as a chain: InsertCardFragment calls onAddClicked, which creates a PaymentMethod,
 * fetches a SetupIntent client secret, confirms it, and then onActivityResult registers the card
 * and reloads the list. The paymentMethod field carries the created method from onAddClicked to
 * getStripeSetupIntent. Swiping a row deletes the card and tapping a row sets it as preferred, and
 * both answer with the server's updated list. Every network callback returns without touching the
 * UI if the activity is finishing or destroyed.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.SetupIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.ConfirmSetupIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.SetupIntent;
import com.stripe.android.model.StripeIntent;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.StripeAddPaymentMethod;
import it.talnolia.mobile.n21.dao.StripeCard;
import it.talnolia.mobile.n21.dao.StripeSetupIntent;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.fragments.InsertCardFragment;
import it.talnolia.mobile.n21.k.Constants;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.RecyclerItemTouchHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarteActivity extends NavBaseActivity implements InsertCardFragment.Listener , RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {


    //UI
    private RecyclerView recyclerView;
    private Button addCartaButton;
    private AppCompatTextView noCardsTextView;
    //ADAPTER
    private CardAdapter cardAdapter;
    //STRIPE
    private Stripe mStripe;
    private PaymentMethod paymentMethod;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the screen layout into the inherited container, so bind() below can only find
        // its views after this call.
        getLayoutInflater().inflate(R.layout.activity_carte,container);


        bind();
        setListeners();
        setRecyclerView();
        setBack();
        // Must run before the first card is confirmed, because PaymentAuthConfig.init sets up the
        // 3DS2 challenge screens used by confirmSetupIntent.
        setUpStripe();

        headerTitle.setText(getString(R.string.carte));

        // PaymentConfiguration has to be initialised before getInstance can return it, so the
        // Stripe client below is built from the same publishable key. mStripe must exist before
        // onAddClicked or onActivityResult can run.
        PaymentConfiguration.init(getBaseContext(), Constants.STRIPE_KEY);
        this.mStripe = new Stripe(this, PaymentConfiguration.getInstance(getBaseContext()).getPublishableKey());

        // First load of the card list. The adapter is attached only once a non-empty list comes
        // back.
        getUserCards(userLogged.getId());

    }

    private void setUpStripe(){
        // Uses the builder's defaults for the look of the authentication screens. Only the timeout
        // is set explicitly.
        final PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization =
                new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                        .build();
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(uiCustomization)
                        .build())
                .build());
    }

    private void setRecyclerView(){

        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(),LinearLayoutManager.VERTICAL,false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Drag directions are 0 and swipes are only to the left, with this activity as the
        // listener, so a left swipe ends in onSwiped.
        RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(recyclerView);

        // The adapter is created here but not attached to the RecyclerView. getUserCards and
        // deleteCard attach it when a non-empty list arrives. DIFF_UTIL_STRIPE_CARD decides which
        // rows changed when a new list is submitted.
        cardAdapter = new CardAdapter(StripeCard.DIFF_UTIL_STRIPE_CARD);
    }

    private void bind() {
        this.recyclerView = findViewById(R.id.recyclerView);
        this.addCartaButton = findViewById(R.id.addCartaButton);
        this.noCardsTextView = findViewById(R.id.noCardsTextView);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the activity result to Stripe, which calls back with the SetupIntent outcome
        // after the confirmSetupIntent started in getStripeSetupIntent.
        mStripe.onSetupResult(requestCode, data, new ApiResultCallback<SetupIntentResult>() {
            @Override
            public void onSuccess(@NonNull SetupIntentResult result) {

                SetupIntent setupIntent = result.getIntent();
                SetupIntent.Status status = setupIntent.getStatus();

                // Only a succeeded intent carries a confirmed payment method id. That id is sent
                // to the backend together with the user id to save the card.
                if(status == StripeIntent.Status.Succeeded){
                    postAddCard(new StripeAddPaymentMethod(setupIntent.getPaymentMethodId(),userLogged.getId()));
                }else if(!setupIntent.requiresConfirmation() && status == (SetupIntent.Status.RequiresPaymentMethod)){

                    showInfoDialog(getString(R.string.warning),getString(R.string.autorizzazione_negata),getString(android.R.string.ok),null);

                }
                // Clears the method from onAddClicked after every successful callback, whatever
                // its status. The onError path leaves it set.
                paymentMethod = null;
            }

            @Override
            public void onError(@NonNull Exception e) {
                // Shows the library error's localized message in a warning dialog.
                showInfoDialog(getString(R.string.warning),e.getLocalizedMessage(),getString(android.R.string.ok),null);
            }
        });
    }

    private void setListeners() {
        this.addCartaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the card-entry fragment with this activity as its Listener, so the entered
                // card comes back through onAddClicked.
                InsertCardFragment.showAddCardFragment(getSupportFragmentManager(),CarteActivity.this);
            }
        });
    }

    @Override
    public void onAddClicked(Card cardToSave) {
        // A null card does nothing at all. No progress indicator is shown and no request is made.
        if(cardToSave != null){
            //facciamo il tokenizatation

            showProgressHud();

            // Turns the entered card into PaymentMethod parameters, so the card number reaches
            // Stripe and not the backend.
            PaymentMethodCreateParams params =
                    PaymentMethodCreateParams.create(
                            cardToSave.toPaymentMethodParamsCard());

            // Runs asynchronously. On success it stores the method for getStripeSetupIntent, which
            // needs its id. On error it closes the progress indicator and shows a toast, so the
            // chain stops there.
            mStripe.createPaymentMethod(params, new ApiResultCallback<PaymentMethod>() {
                @Override
                public void onSuccess(@NonNull PaymentMethod result) {
                    paymentMethod = result;
                    Log.d("STRIPE_INFO -> ", "customerId = " + result.customerId + " stripeid= " + userLogged.getStripeid());
                    getStripeSetupIntent(userLogged.getId());
                }

                @Override
                public void onError(@NonNull Exception e) {
                    dismissProgressHud();
                    Toast.makeText(getBaseContext(),e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                }
            });


        }
    }

    /**
     * The row is not removed locally. The list is rebuilt from the server response to the delete;
     * the swiped row slides back meanwhile, so it stays in view if the delete fails.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // The position comes from the swipe helper. removeCardAtposition reads the card at that
        // position from the currently submitted list and sends it to deleteCard.
        cardAdapter.removeCardAtposition(position);
        // Rebinds the swiped row so it is drawn in place again until the server's list replaces
        // the adapter contents.
        cardAdapter.notifyItemChanged(position);
    }

    /**
     * Backed by ListAdapter, so submitList diffs the new server list against the old one on a
     * background thread and animates only the rows that changed.
     */
    public class CardAdapter extends ListAdapter<StripeCard,CardAdapter.ViewHolder> {

        protected CardAdapter(@NonNull DiffUtil.ItemCallback<StripeCard> diffCallback) {
            super(diffCallback);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.swipable_card_row,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // getItem reads from the list last passed to submitList.
            holder.setContent(getItem(position));
        }

        public void removeCardAtposition(int position) {
            // Does not change the adapter itself. The new contents arrive from the delete
            // response.
            deleteCard(userLogged.getId(),getItem(position));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private ConstraintLayout foreground;
            AppCompatTextView cardName;
            ImageView cardImage;
            AppCompatTextView cardNumber;
            AppCompatTextView expiryDate;
            ImageView selettore;


            /**
             * The click listener is set once per holder. It reads the current adapter position at
             * click time, because a recycled holder shows different cards over its lifetime.
             */
            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                this.foreground = itemView.findViewById(R.id.foreground);
                this.cardName = itemView.findViewById(R.id.cardName);
                this.cardImage = itemView.findViewById(R.id.cardImage);
                this.cardNumber = itemView.findViewById(R.id.cardNumber);
                this.expiryDate = itemView.findViewById(R.id.expiryDate);
                this.selettore = itemView.findViewById(R.id.selettore);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap asks the server to set this card as preferred. The returned list
                        // carries the updated preferred flags. No position while the list updates.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        changePreferred(getItem(getAdapterPosition()));
                    }
                });

            }

            /**
             * Fills one row from a card. The preferred card gets the carta_on marker and all
             * others get carta_off.
             */
            public void setContent(StripeCard c){
                this.cardName.setText(c.getBrand());
                // Shows only the last digits after a fixed prefix, so "4242" becomes "xx 4242".
                this.cardNumber.setText(String.format("xx %s",c.getLastdigit()));
                this.selettore.setImageResource(c.isPreferred() ? R.drawable.carta_on : R.drawable.carta_off);
                // The brand is lowercased before the image lookup and must not be null here.
                this.cardImage.setImageResource(StripeCard.getCardImage(c.getBrand().toLowerCase()));
                // Zero-pads the month to two digits and the year to four, so month 3 shows as
                // "03".
                this.expiryDate.setText(String.format("%02d/%04d",c.getExpmonth(),c.getExpyear()));
            }

            public ConstraintLayout getForeground() {
                return foreground;
            }

            public void setForeground(ConstraintLayout foreground) {
                this.foreground = foreground;
            }


        }

    }

    private void deleteCard(Integer userId,StripeCard stripeCard){

        showProgressHud();

        // The server answers with the user's remaining cards, which becomes the new list.
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postDeletePaymentMethodCard(userId,stripeCard).enqueue(new Callback<List<StripeCard>>() {
            @Override
            public void onResponse(Call<List<StripeCard>> call, Response<List<StripeCard>> response) {
                // The callback can arrive after the user has left the screen. Views and dialogs
                // are touched only while the activity is alive.
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();

                    // Visibility is set before the success check. An error response has a null
                    // body and leaves the list shown, since the cards are still there.
                    noCardsTextView.setVisibility((response.body() != null && response.body().isEmpty()) ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility((response.body() != null && response.body().isEmpty()) ? View.GONE : View.VISIBLE);

                    if(response.isSuccessful()){
                        // A successful but empty list leaves the old cards in the adapter. The
                        // list view is already hidden by the visibility lines, so they are not
                        // seen.
                        if(!response.body().isEmpty()){

                            // Attaches the adapter in case this is the first non-empty list since
                            // the screen opened.
                            recyclerView.setAdapter(cardAdapter);
                            cardAdapter.submitList(response.body());

                        }

                    }else{
                        showResponseError(response,null);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<StripeCard>> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });



    }

    /**
     * The parameter shadows the paymentMethod field, so inside this method the name refers to the
     * request body and not to the stored PaymentMethod.
     */
    private void postAddCard(StripeAddPaymentMethod paymentMethod){
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postAddPaymentMethod(paymentMethod).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();

                    if(response.isSuccessful()){
                        // The returned User is not used. The card list is fetched again so the new
                        // card shows up with the server's preferred flags.
                        getUserCards(userLogged.getId());
                    }else{
                        showResponseError(response,null);
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }

    private void changePreferred(StripeCard stripeCard){

        showProgressHud();

        // The server answers with the whole list, where the chosen card is now the preferred one.
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postPreferredPaymentMethod(userLogged.getId(),stripeCard).enqueue(new Callback<List<StripeCard>>() {
            @Override
            public void onResponse(Call<List<StripeCard>> call, Response<List<StripeCard>> response) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    if(response.isSuccessful()){
                        // Visibility and adapter are not touched, because a tap can only come from
                        // a row of a list that is already shown. On error the old list stays.
                        cardAdapter.submitList(response.body());
                    }else{
                        showResponseError(response,null);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<StripeCard>> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });

    }

    private void getUserCards(Integer userId){
        showProgressHud();

        // Loads the full card list for the user and shows either the list or the empty-state text.
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getUserCardsPaymentMethod(userId).enqueue(new Callback<List<StripeCard>>() {
            @Override
            public void onResponse(Call<List<StripeCard>> call, Response<List<StripeCard>> response) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();

                    // Unlike deleteCard, a null body counts as no cards. An error response
                    // therefore hides the list and shows the empty text before the error is
                    // reported.
                    noCardsTextView.setVisibility((response.body() != null && !response.body().isEmpty())  ? View.GONE : View.VISIBLE);
                    recyclerView.setVisibility((response.body() != null && !response.body().isEmpty()) ? View.VISIBLE : View.GONE);

                    if(response.isSuccessful()){
                        // On a successful empty list nothing is submitted, so the adapter keeps
                        // any previous contents behind the hidden view.
                        if(!response.body().isEmpty()){

                            recyclerView.setAdapter(cardAdapter);
                            cardAdapter.submitList(response.body());

                        }

                    }else{
                        showResponseError(response,null);
                    }

                }
            }

            @Override
            public void onFailure(Call<List<StripeCard>> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });


    }

    private void getStripeSetupIntent(Integer userId){

        showProgressHud();

        // Asks the backend to create a SetupIntent for the user and return its client secret.
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getStripeSetupIntent(userId).enqueue(new Callback<StripeSetupIntent>() {
            @Override
            public void onResponse(Call<StripeSetupIntent> call, Response<StripeSetupIntent> response) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    if(response.isSuccessful()){
                        // Uses the id stored by onAddClicked, so this must follow a successful
                        // createPaymentMethod. Stripe then runs any needed authentication and
                        // reports back through onActivityResult.
                        mStripe.confirmSetupIntent(CarteActivity.this,ConfirmSetupIntentParams.create(paymentMethod.id,response.body().getClientsecret()));

                    }else{
                        // On an error the created payment method is never confirmed or saved, and
                        // the chain ends with the error shown.
                        showResponseError(response,null);
                    }
                }
            }

            @Override
            public void onFailure(Call<StripeSetupIntent> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()){
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }
}
