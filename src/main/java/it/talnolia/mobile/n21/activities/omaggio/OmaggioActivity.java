/*
 * Drives a two-step gift flow: the user first picks a recipient, then a product for that
 * recipient, then posts the gift order and moves to the cart. One RecyclerView swaps between a
 * user adapter and a product adapter according to currentState, and both steps share one search
 * field. Each edit of that field restarts a 400 ms timer that then queries the server for the
 * active step. Row taps store the chosen item in userSelezionato or prodottoSelezionato and enable
 * the select button, which advances from the user step to the product step and then asks for
 * confirmation before calling postOmaggio. Logged users who are clients find a recipient by code
 * through the search button, while others search their downline as they type.
 */
package it.talnolia.mobile.n21.activities.omaggio;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CarrelloActivity;
import it.talnolia.mobile.n21.activities.NavBaseActivity;
import it.talnolia.mobile.n21.adapters.ProdottiOmaggioAdapter;
import it.talnolia.mobile.n21.adapters.UserOmaggioAdapter;
import it.talnolia.mobile.n21.dao.Ntsorder;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.OmaggioRequest;
import it.talnolia.mobile.n21.network.request.TermSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OmaggioActivity extends NavBaseActivity {

    /**
     * The two values currentState takes; every step-dependent branch tests against these.
     */
    private final int USER_SELECTION = 0;
    private final int PRODUCT_SELECTION = 1;

    private Button selectButton;
    private AppCompatTextView emptyLayout;
    private AppCompatEditText searchEditText;
    private Button cercaButton;
    private ImageView infoImageView;

    private TextView passoTitle;
    private TextView passoDescr;
    private LinearLayoutCompat messaggioLayout;

    private TextInputLayout meassgeText;

    /**
     * Row tapped in each step, or null when nothing is chosen; the product search and postOmaggio
     * read the recipient's id from userSelezionato.
     */
    private UserSelection userSelezionato;
    private ProdottoSelection prodottoSelezionato;

    private RecyclerView recyclerView;
    private UserOmaggioAdapter userOmaggioAdapter;
    private ProdottiOmaggioAdapter prodottiOmaggioAdapter;

    private String msgnote;

    /**
     * Id of the logged user, passed as the first argument of the downline search and of the gift
     * request.
     */
    private Integer uid;

    /**
     * Starts in the user step; only the select button, showProductSelection and showUserSelection
     * change it.
     */
    private int currentState = USER_SELECTION;

    private String userSearchTerm = "";
    private String productSearchTerm = "";

    /**
     * Latest search results for each step. Row taps copy these lists shallowly, so a tap changes
     * the flags on the same wrapper objects the last search produced.
     */
    private List<UserSelection> users = new ArrayList<>();
    private List<ProdottoSelection> products = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the screen into the base activity's container; bind must come after this, or
        // findViewById finds none of the views.
        getLayoutInflater().inflate(R.layout.activity_omaggio, container);

        // bind has to run before setRecyclerView and the calls below, which use the views it looks
        // up.
        bind();
        setBack();

        headerTitle.setText(getString(R.string.regalo));
        leftHeaderButton.setEnabled(true);

        uid = userLogged.getId();

        setRecyclerView();

        setButtonAndHeaderText();

        // The code search button is shown only to clients, who look up a single recipient by code
        // instead of searching as they type.
        showCercaButton(userLogged.isCliente());

        setStringsByState();
    }

    /**
     * Sets the step title, with the step number 1 or 2 formatted into the same string, and a
     * description that differs for clients and non-clients.
     */
    private void setStringsByState() {
        if(currentState == USER_SELECTION) {
            passoTitle.setText(getString(R.string.regalo_primo_passo_title, 1));
            passoDescr.setText(getString(userLogged.isCliente() ? R.string.regalo_primo_passo_cliente : R.string.regalo_primo_passo_incaricato));
        }else if(currentState == PRODUCT_SELECTION) {
            passoTitle.setText(getString(R.string.regalo_primo_passo_title, 2));
            passoDescr.setText(getString(userLogged.isCliente() ? R.string.regalo_secondo_passo_cliente : R.string.regalo_secondo_passo_incaricato));
        }
    }

    private void showCercaButton(boolean visible) {
        cercaButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setRecyclerView() {
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getBaseContext(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The row's flag is read before toggling, so tapping the selected row clears
        // userSelezionato and tapping another row selects it. For example, with A selected,
        // tapping A leaves null, while tapping B leaves B with A unflagged. Rows are matched
        // through UserSelection.equals, which compares user ids.
        userOmaggioAdapter = new UserOmaggioAdapter((selected, position) -> {

            hideKeyboardFrom(getBaseContext(),searchEditText);

            userSelezionato = selected.isSelected() ? null : selected;

            List<UserSelection> tmpList = new ArrayList<>(users);

            for (UserSelection userSelection : tmpList) {
                if(userSelection.equals(selected))
                    userSelection.toggle();
                else
                    userSelection.setSelected(false);
            }
            // A new list instance, not users itself, is handed to the adapter after the flags
            // change.
            userOmaggioAdapter.submitList(tmpList);

            enableButton(userSelezionato != null);
        });
        // The adapter's code display is turned on only for clients.
        userOmaggioAdapter.setShowAmwayCode(userLogged.isCliente());

        // Same toggle logic as the user list, applied to product rows and prodottoSelezionato.
        prodottiOmaggioAdapter = new ProdottiOmaggioAdapter((selected, position) -> {

            hideKeyboardFrom(getBaseContext(),searchEditText);

            prodottoSelezionato = selected.isSelected() ? null : selected;

            List<ProdottoSelection> tmpList = new ArrayList<>(products);

            for (ProdottoSelection prodottoSelection : tmpList) {
                if(prodottoSelection.equals(selected))
                    prodottoSelection.toggle();
                else
                    prodottoSelection.setSelected(false);
            }

            prodottiOmaggioAdapter.submitList(tmpList);
            enableButton(prodottoSelezionato != null);
            // The message field appears once any product row is tapped, even when the tap
            // deselects it; showUserSelection hides it again.
            messaggioLayout.setVisibility(View.VISIBLE);
        });

        // The list starts on the user step's adapter.
        recyclerView.setAdapter(userOmaggioAdapter);
    }

    private void enableButton(boolean enable){
        selectButton.setEnabled(enable);
    }

    /**
     * Debounce for the search field: afterTextChanged cancels and restarts the timer, so onFinish
     * runs 400 ms after the last edit; the 300 ms ticks do nothing.
     */
    private CountDownTimer throttle = new CountDownTimer(400, 300) {

        public void onTick(long millisUntilFinished) {
        }
        public void onFinish() {
            // Three or more characters trigger a search for the current step and enable the code
            // button; "ab" clears the step, while "abc" searches.
            if(searchEditText.getText().toString().length() > 2){
                searchByState(searchEditText.getText().toString());
                enableCercaButton(true);
            } else {
                // Shorter text clears the step's selection and list. In the user step both buttons
                // are disabled too, but the product branch leaves the select button as it was.
                if(currentState == USER_SELECTION) {
                    userSelezionato = null;
                    enableButton(false);
                    enableCercaButton(false);
                    userOmaggioAdapter.submitList(null);
                } else {
                    prodottoSelezionato = null;
                    prodottiOmaggioAdapter.submitList(null);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending search, so it cannot fire while the activity is paused.
        throttle.cancel();
    }

    /**
     * In the product step, the header back button returns to the user step and empties the search
     * field; in the user step it uses the parent's back handling to leave the activity.
     */
    @Override
    protected void setBack(){
        super.leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentState == USER_SELECTION){
                    OmaggioActivity.super.onBackPressed();
                } else if(currentState == PRODUCT_SELECTION){
                    showUserSelection();
                    setButtonAndHeaderText();
                }
            }
        });
    }

    /**
     * Sends the gift order with the product id, the recipient id and the message text. Both
     * selections must be non-null; the select button checks this before showing the confirmation
     * that leads here. On success the cart opens and this screen finishes; an unsuccessful
     * response goes to the shared error handler.
     */
    final void postOmaggio() {

        NetworkInterface networkInterface =
                NetworkManager
                        .getInstance()
                        .getRetrofit()
                        .create(NetworkInterface.class);

        Call<Ntsorder> call = networkInterface.sendOmaggio(uid, new OmaggioRequest(
                prodottoSelezionato.getProdotto().getId(),
                userSelezionato.getUser().getId(),
                meassgeText.getEditText().getText().toString()));

        showProgressHud();

        call.enqueue(new Callback<Ntsorder>() {
            @Override
            public void onResponse(Call<Ntsorder> call, Response<Ntsorder> response) {
                // The reply can arrive after the activity has started closing; returning early
                // keeps the callback off its views and dialogs.
                if(isDestroyed() || isFinishing())
                    return;

                dismissProgressHud();

                if(response.isSuccessful()){
                    startActivity(CarrelloActivity.open(getBaseContext()));
                    // finish removes this screen from the back stack, so going back from the cart
                    // does not reopen the gift flow.
                    finish();
                }else {
                    NetworkErrorHandler.getInstance().errorHandler(response, (code,error) -> showResponseError(error,null));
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
     * Switches to the product step without clearing prodottoSelezionato. setButtonAndHeaderText
     * empties the search field, which restarts the throttle; 400 ms later that clears the product
     * selection and list.
     */
    private void showProductSelection(){
        currentState = PRODUCT_SELECTION;
        recyclerView.setAdapter(prodottiOmaggioAdapter);
        enableButton(prodottoSelezionato != null);
        setButtonAndHeaderText();
        setStringsByState();
        showCercaButton(false);
    }

    /**
     * Resets the recipient, hides and empties the message, and puts the user adapter back. The
     * select button ends up disabled, since userSelezionato was just set to null. The search field
     * is not cleared here; the back handler calls setButtonAndHeaderText afterwards.
     */
    private void showUserSelection(){
        currentState = USER_SELECTION;
        userSelezionato = null;
        messaggioLayout.setVisibility(View.GONE);
        meassgeText.getEditText().setText(null);
        recyclerView.setAdapter(userOmaggioAdapter);
        enableButton(userSelezionato != null);
        setStringsByState();
        showCercaButton(userLogged.isCliente());
    }

    /**
     * Looks up the views and wires their listeners; called once from onCreate, after inflation.
     */
    private void bind(){

        searchEditText = findViewById(R.id.searchEditText);
        emptyLayout =  findViewById(R.id.emptyLayout);
        selectButton = findViewById(R.id.selectButton);
        recyclerView = findViewById(R.id.recyclerView);
        infoImageView = findViewById(R.id.info);
        cercaButton =  findViewById(R.id.cercaButton);
        passoDescr = findViewById(R.id.passoDescr);
        passoTitle = findViewById(R.id.passoTitle);
        meassgeText = findViewById(R.id.meassgeText);
        messaggioLayout = findViewById(R.id.messaggioLayout);

        cercaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches with the exact typed text and no length check of its own; in the user
                // step, the throttle enables this button at three or more characters and disables
                // it below that.
                getSingleUser(searchEditText.getText().toString());
            }
        });

        infoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog(
                    getString(R.string.info),
                    getString(userLogged.isCliente() ? R.string.regalo_info_cliente : R.string.regalo_info_incaricato),
                    getString(R.string.chiudi),
                        null
                );
            }
        });

        selectButton.setOnClickListener((v)->{

            hideKeyboardFrom(getBaseContext(),searchEditText);

            // Here the select button only moves on, because the recipient is already held in
            // userSelezionato.
            if(currentState == USER_SELECTION) {
                currentState = PRODUCT_SELECTION;
                showProductSelection();
            } else if( currentState == PRODUCT_SELECTION ) {

                // Both selections are checked again because the throttle can clear
                // prodottoSelezionato while the button is enabled. With either one missing, the
                // search field is reset instead of posting.
                if(userSelezionato == null || prodottoSelezionato == null){
                    setButtonAndHeaderText();
                    return;
                }

                // Posting happens only from the dialog's positive button; the negative button has
                // no listener.
                showConfirmDialog(
                    getString(R.string.conferma_omaggio),
                    getString(R.string.conferma_omaggio_msg),
                    getString(R.string.conferma),
                    getString(R.string.chiudi),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                postOmaggio();
                        }
                    },
                        null);
            }
        });


        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                throttle.cancel();
                throttle.start();
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboardFrom(getBaseContext(),searchEditText);
                }
            }
        });
    }

    private void enableCercaButton(boolean enable){
        cercaButton.setEnabled(enable);
    }

    /**
     * In the user step, only non-clients search as they type, through the downline search; clients
     * rely on the code button, so their typing sends no request.
     */
    private void searchByState(String searchText){
        if(currentState == USER_SELECTION){
            if(!userLogged.isCliente())
                getUsers(searchText);
        } else if(currentState == PRODUCT_SELECTION){
            getProducts(searchText);
        }
    }

    /**
     * Looks up one user by the typed code and shows it as a one-row list. A null body empties
     * users and the list and shows the empty message, leaving userSelezionato as it was.
     */
    private void getSingleUser(String codice){
        NetworkInterface networkInterface =
                NetworkManager
                        .getInstance()
                        .getRetrofit()
                        .create(NetworkInterface.class);

        Call<User> call = networkInterface.getSingleUserForRegalo(codice);

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if(isDestroyed() || isFinishing())
                    return;

                if(response.isSuccessful()){
                    if(response.body() != null){
                        // Wrapped in a one-element list so that toUserSelection can re-mark it if
                        // it is the currently selected user.
                        users = toUserSelection(Arrays.asList(response.body()));
                        userOmaggioAdapter.submitList(users);
                    }else{
                        users = new ArrayList<>();
                        userOmaggioAdapter.submitList(null);
                    }
                    showEmptyLayout(response.body() == null);
                } else{
                    NetworkErrorHandler.getInstance().errorHandler(response, (code,error) -> showResponseError(error,null));
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if(isDestroyed() || isFinishing())
                    return;

                showResponseFailure(null);
            }
        });
    }

    /**
     * Sets the hint for the current step and empties the field. The emptied text fires
     * afterTextChanged, so 400 ms later the throttle clears that step's selection and list.
     */
    private void setButtonAndHeaderText(){
        searchEditText.setHint(currentState == USER_SELECTION ? getString(R.string.seleziona_utente) : getString(R.string.seleziona_prodotto));
        searchEditText.setText("");
    }

    /**
     * Wraps server users and marks the one whose id matches userSelezionato, so a repeated search
     * keeps the highlight. For example, selected id 7 with results of ids 3 and 7 gives flags
     * false, true. Null input gives an empty list.
     */
    private List<UserSelection> toUserSelection(List<User> users ){

        if(users == null)
            return new ArrayList<>();

        List<UserSelection> userSelections = new ArrayList<>();

        //***** seleziona quello già selezionato
        for (User user : users) {
            userSelections.add(new UserSelection(
                user,
                userSelezionato != null && userSelezionato.getUser().getId().equals(user.getId())
            ));
        }
        //*****

        return userSelections;
    }

    /**
     * INVISIBLE keeps the message's space in the layout while hidden, unlike GONE.
     */
    private void showEmptyLayout(boolean show){
        emptyLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Searches the logged user's downline for the term; the results replace users, and a null or
     * empty body shows the empty message.
     */
    private void getUsers(String searchText){

        NetworkInterface networkInterface =
                NetworkManager
                        .getInstance()
                        .getRetrofit()
                        .create(NetworkInterface.class);

        Call<List<User>> call = networkInterface.searchDownlineUsers(uid,new TermSearch(searchText));

        call.enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                if(isDestroyed() || isFinishing())
                    return;

                if(response.isSuccessful()){
                    users = toUserSelection(response.body());
                    userOmaggioAdapter.submitList(users);
                    showEmptyLayout(response.body() == null || response.body().isEmpty());
                } else{
                    NetworkErrorHandler.getInstance().errorHandler(response, (code,error) -> showResponseError(error,null));
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                if(isDestroyed() || isFinishing())
                    return;

                showResponseFailure(null);
            }
        });
    }

    /**
     * Searches products for the chosen recipient's id and dereferences userSelezionato. The user
     * step enables the select button only while a recipient is chosen, and nothing clears the
     * recipient until showUserSelection.
     */
    private void getProducts(String searchText){

        NetworkInterface networkInterface =
                NetworkManager
                        .getInstance()
                        .getRetrofit()
                        .create(NetworkInterface.class);

        Call<List<Prodotto>> call = networkInterface.searchProduct(userSelezionato.getUser().getId(), new TermSearch(searchText));

        call.enqueue(new Callback<List<Prodotto>>() {
            @Override
            public void onResponse(Call<List<Prodotto>> call, Response<List<Prodotto>> response) {
                if(isDestroyed() || isFinishing())
                    return;

                if(response.isSuccessful()){
                    products = toProductSelection(response.body());
                    prodottiOmaggioAdapter.submitList(products);
                    showEmptyLayout(response.body() == null || response.body().isEmpty());
                }else {
                    NetworkErrorHandler.getInstance().errorHandler(response, (code,error) -> showResponseError(error,null));
                }
            }

            @Override
            public void onFailure(Call<List<Prodotto>> call, Throwable t) {
                if(isDestroyed() || isFinishing())
                    return;

                showResponseFailure(null);
            }
        });
    }

    /**
     * Same as toUserSelection, but for products: prodottoSelezionato stays marked by matching
     * product id.
     */
    private List<ProdottoSelection> toProductSelection(List<Prodotto> prodotti ){

        if(prodotti == null)
            return new ArrayList<>();

        List<ProdottoSelection> prodottoSelections = new ArrayList<>();

        //***** seleziona quello già selezionato
        for (Prodotto prodotto : prodotti) {
            prodottoSelections.add(new ProdottoSelection(
                    prodotto,
                    prodottoSelezionato != null && prodottoSelezionato.getProdotto().getId().equals(prodotto.getId())
            ));
        }
        //*****

        return prodottoSelections;
    }

}
