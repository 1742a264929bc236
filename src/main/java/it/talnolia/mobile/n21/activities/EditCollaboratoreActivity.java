/*
 * Lets the user edit a collaborator's first and last name and save them to the logged-in user's
 * profile. onCreate fills two text fields from the intent extras. The save button writes the typed
 * values into the cached user object and sends that object through the putProfilo Retrofit call. A
 * successful response is stored in shared preferences and the activity finishes with RESULT_OK,
 * while the back icon finishes with RESULT_CANCELED; callers should build the intent with open so
 * both extras are present.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditCollaboratoreActivity extends ActivityBase {
    /**
     * Extra keys used by open and read in onCreate; the fields are prefilled only when both keys
     * are present.
     */
    public static final String NOME_COLLABORATORE = "nomeCollaboratore";
    public static final String COGNOME_COLLABORATORE = "cognomeCollaboratore";

    private EditText nomeEditText;
    private EditText cognomeEditText;
    private ImageView cancelCognome;
    private ImageView cancelNome;
    private ImageView carrello;
    private ImageView leftIcon;
    private AppCompatTextView headerTitle;
    private AppCompatButton modificaButton;

    /**
     * Cached logged-in user. The save button changes this object directly, and the same object
     * becomes the request body.
     */
    private User userLogged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_collaboratore);

        bindViews();
        setListeners();

        // Both extras must exist, otherwise the text fields keep whatever the layout gives them; a
        // missing value under a present key falls back to an empty string.
        if ( getIntent().hasExtra(NOME_COLLABORATORE) && getIntent().hasExtra(COGNOME_COLLABORATORE)){
            String nomeCollab = getIntent().getExtras().getString(NOME_COLLABORATORE, "");
            String cognomeColab = getIntent().getExtras().getString(COGNOME_COLLABORATORE, "");
            // Only one leading dash is stripped for display, so "-abc" shows as "abc" and "--abc"
            // shows as "-abc".
            nomeEditText.setText(nomeCollab.startsWith("-" ) ? nomeCollab.substring(1) : nomeCollab);
            cognomeEditText.setText(cognomeColab.startsWith("-") ? cognomeColab.substring(1) : cognomeColab);
        }

        headerTitle.setText(getString(R.string.edit_collaboratore));
        carrello.setVisibility(View.GONE);
        // Listeners are attached earlier, but a click can only arrive after onCreate returns, so
        // userLogged is set by the time the save button reads it.
        userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
    }

    private void setListeners() {
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        cancelCognome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cognomeEditText.setText("");
            }
        });

        cancelNome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nomeEditText.setText("");            }
        });

        modificaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nomeCollaboratore = nomeEditText.getText().toString();
                String cognomeCollaboratore = cognomeEditText.getText().toString();

                // The names are set on the cached user before the request, so the local object
                // already holds the new values even if the call then fails.
                userLogged.setPartnerfname(nomeCollaboratore);
                userLogged.setPartnerlname(cognomeCollaboratore);
                putProfilo();
            }
        });
    }

    private void putProfilo() {
        // Sends the whole user, keyed by its id, to the profile endpoint; the callback runs
        // asynchronously after the request completes.
        Call<User> profiloUtenteCall = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).putProfilo(userLogged.getId(), userLogged);
        profiloUtenteCall.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Skips all UI work if the activity was closed while the request was in flight.
                if (isDestroyed() || isFinishing())
                    return;

                dismissProgressHud();
                if ( response.isSuccessful()){
                    User user = response.body();
                    // The server's user replaces the stored one, so the password from the local
                    // copy is put back onto it before saving.
                    user.setPassword(userLogged.getPassword());
                    SharedPreferencesManager.getInstance().saveUser(getBaseContext(), user);

                    setResult(RESULT_OK);
                    finish();
                } else {
                    // On a non-2xx response the activity stays open so the user can retry.
                    showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;

                dismissProgressHud();
                showResponseFailure(null);
            }
        });
    }

    private void bindViews() {
        modificaButton = findViewById(R.id.modificaButton);
        nomeEditText = findViewById(R.id.nomeEdit);
        cognomeEditText = findViewById(R.id.cognomeEdit);

        cancelCognome = findViewById(R.id.cancelCognome);
        cancelNome = findViewById(R.id.cancelNome);

        carrello = findViewById(R.id.carrello);
        headerTitle = findViewById(R.id.headerTitle);
        leftIcon = findViewById(R.id.leftIcon);
    }

    /**
     * Builds the launch intent with both names under the keys onCreate checks.
     */
    public static Intent open(Context context, String nomeCollaboratore, String cognomeCollaboratore){
        return  new Intent(context, EditCollaboratoreActivity.class).putExtra(NOME_COLLABORATORE, nomeCollaboratore).putExtra(COGNOME_COLLABORATORE, cognomeCollaboratore);
    }
}
