/*
 * Shows one product passed in through the intent and lets the logged-in user add it to their
 * server-side cart. openSchedaProdotto packs the product under the PRODOTTO key, and onCreate
 * reads it back to fill the product view. Tapping the button goes straight to
 * addProdottoAlCarrello, or first through a disclaimer dialog when the product needs one. That
 * method posts one unit for the user, and on success it opens the cart and closes this screen.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Ntsorder;
import it.talnolia.mobile.n21.dao.Prodotto;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.views.ProdottoView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SchedaProdottoActivity extends NavBaseActivity {

    /**
     * Intent extra key shared by openSchedaProdotto, which writes it, and onCreate, which reads it
     * with getParcelable.
     */
    public static final String PRODOTTO = "prodotto";
    private ProdottoView prodottoView;
    private Button addProdotto;
    private Prodotto prodotto;


    public static Intent openSchedaProdotto(Context context, Prodotto prodotto) {
        Intent intent = new Intent(context, SchedaProdottoActivity.class);
        intent.putExtra(PRODOTTO, prodotto);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the base activity's container, so bindViews must run after
        // this line or findViewById would return null.
        getLayoutInflater().inflate(R.layout.activity_scheda_prodotto, container);
        bindViews();
        setBack();
        setListeners();
        headerTitle.setText(getString(R.string.prodotto));
        // When the extra is missing the screen closes instead of showing an empty product card.
        if (getIntent().hasExtra(PRODOTTO)) {
            prodotto = getIntent().getExtras().getParcelable(PRODOTTO);
            prodottoView.setContent(prodotto, true, true, userLogged);
        } else {
            finish();
        }

    }

    private void setListeners() {
        addProdotto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a disclaimer, the product is added only from the dialog's positive button;
                // the close button gets a null listener and adds nothing.
                if (prodotto.hasNeedDisclaimer())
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

    private void addProdottoAlCarrello() {
        showProgressHud();
        // Quantity is forced to 1 on the shared product object before posting, so each successful
        // tap adds a single unit.
        prodotto.setQty(1);
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postAddProdottoAlCarrello(this.userLogged.getId(), this.prodotto)
                .enqueue(new Callback<Ntsorder>() {
                    @Override
                    public void onResponse(Call<Ntsorder> call, Response<Ntsorder> response) {
                        // The response can arrive after the user has left; touching dialogs or
                        // starting activities then is skipped.
                        if (isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        if (response.isSuccessful()) {
                            // After a successful add the cart opens and this screen finishes, so
                            // Back does not return to the product card.
                            startActivity(CarrelloActivity.open(getBaseContext()));
                            finish();
                        } else
                            showResponseError(response, null);

                    }

                    @Override
                    public void onFailure(Call<Ntsorder> call, Throwable t) {
                        if (isDestroyed() || isFinishing())
                            return;
                        dismissProgressHud();
                        showResponseFailure(null);

                    }


                });
    }

    private void bindViews() {
        prodottoView = findViewById(R.id.prodottoView);
        addProdotto = findViewById(R.id.addProdotto);
    }
}
