/*
 * Shows the logged-in user's profile inside the navigation layout, filling most fields from the
 * cached userLogged object and then fetching the parent user by the id from getParent to fill a
 * second block with styled label/value lines and a photo. onCreate must inflate the layout into
 * container before bind, because bind looks the views up by id. Tapping either partner-name edit
 * icon opens EditCollaboratoreActivity for a result. On RESULT_OK the user is reloaded from
 * SharedPreferencesManager and both partner name fields are refreshed. The logout button hands off
 * to the base class's logoutAction.
 */
package it.talnolia.mobile.n21.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfiloActivityNav extends NavBaseActivity implements View.OnClickListener {
    /**
     * Height-to-width ratio of the parent's photo: a 540 px wide image gets a height of 594 px.
     */
    public static final float IMG_RATE = 1.1f;
    /**
     * Request code that onActivityResult looks for; results with any other code go to the
     * superclass.
     */
    private static final int EDIT_COLLABORATORE_REQUEST = 21;

    private AppCompatTextView nomeCognome, partitaIva, codiceFiscale, address, cell, province, comune, clientCode, email, emailincaricato,
            nomeIncaricato, cognomeIncaricato, codiceIncaricato, cellulareIncaricato, labelRuoloParent;
    private ImageView imgIncaricato, editCognomeCollaboratore, editNomeCollaboratore;
    private AppCompatButton logout;
    private AppCompatTextView nomecollaboratore, cognomecollaboratore, clientCodeLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_profilo, container);
        bind();
        setBack();
        headerTitle.setText(getString(R.string.profilo));
        // The photo takes half the screen width, so on a 1080 px wide screen it is 540 px wide and
        // 594 px tall.
        int imgWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.5f);
        imgIncaricato.getLayoutParams().width = imgWidth;
        imgIncaricato.getLayoutParams().height = (int) (imgWidth * IMG_RATE);
        nomeCognome.setText(userLogged.getFullname());
        // Street and house number are joined with a comma. Address and number are concatenated
        // even when either value is empty.
        address.setText(userLogged.getAddress() + ", " + userLogged.getStreetno());
        province.setText(userLogged.getProvince());
        comune.setText(userLogged.getCity());
        clientCode.setText(userLogged.getCode());
        codiceFiscale.setText(userLogged.getCf());
        partitaIva.setText(userLogged.getVat());
        email.setText(userLogged.getEmail());
        cell.setText(userLogged.getMobile());
        // The heading for the parent block depends on the role: clients see their reference agent,
        // everyone else sees their sponsor.
        labelRuoloParent.setText(userLogged.isCliente() ? "IL TUO INCARICATO NTS DI RIFERIMENTO" : "IL TUO SPONSOR NTS");
        // Substitutes the "{x}" placeholder in the codice_utente string with the client or agent
        // string, using the same role test as the heading above.
        clientCodeLabel.setText(getString(R.string.codice_utente).replace("{x}", getString(userLogged.isCliente() ? R.string.cliente : R.string.incaricato)));
        cognomecollaboratore.setText(userLogged.getPartnerlname());
        nomecollaboratore.setText(userLogged.getPartnerfname());
        // The parent block stays empty until this asynchronous call answers; the progress HUD is
        // shown for its duration.
        getDatiIncaricato(userLogged.getParent());
        setLogout();
        setEditListeners();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == EDIT_COLLABORATORE_REQUEST && resultCode == Activity.RESULT_OK) {
            // The edit screen saves the changed user in shared preferences, so the in-memory copy
            // is reloaded from there before the two fields are redrawn.
            userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
            nomecollaboratore.setText(userLogged.getPartnerfname());
            cognomecollaboratore.setText(userLogged.getPartnerlname());
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void setEditListeners() {
        editNomeCollaboratore.setOnClickListener(this);
        editCognomeCollaboratore.setOnClickListener(this);
    }

    private void setLogout() {
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAction();
            }
        });
    }

    private void getDatiIncaricato(Integer id) {
        // The Retrofit service is created on every call from the shared NetworkManager instance.
        Call<User> call = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getUserById(id);
        showProgressHud();
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                // The callback can arrive after the activity has closed, so the views are only
                // touched while it is still alive.
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        // A successful response with an empty body dismisses the HUD but leaves
                        // the parent block unchanged.
                        if (response.body() != null) {
                            User u = response.body();
                            // Each line is the localized label, a space, then the value, and
                            // infoIncaricatoLabelFormat styles the part after the first colon.
                            cellulareIncaricato.setText(infoIncaricatoLabelFormat(getString(R.string.cellulare_incaricato) + " " + u.getMobile()));
                            nomeIncaricato.setText(infoIncaricatoLabelFormat(getString(R.string.nome) + " " + u.getFname()));
                            cognomeIncaricato.setText(infoIncaricatoLabelFormat(getString(R.string.cognome) + " " + u.getLname()));
                            emailincaricato.setText(infoIncaricatoLabelFormat(getString(R.string.email_incaricato) + " " + u.getEmail()));
                            codiceIncaricato.setText(infoIncaricatoLabelFormat(getString(R.string.codice) + " " + u.getCode()));
                            // Loads the parent's picture with a placeholder until it arrives, then
                            // cross-fades to it.
                            Glide.with(getBaseContext()).load(u.getProfilepicUrl()).placeholder(R.drawable.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(imgIncaricato);
                        }
                    } else
                        showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    // Network-level failures, as opposed to error HTTP codes, are reported through
                    // the base class with no extra action.
                    showResponseFailure(null);
                }
            }
        });
    }

    private void bind() {
        nomeCognome = findViewById(R.id.nameSurname);
        logout = findViewById(R.id.logout);
        partitaIva = findViewById(R.id.partitaIva);
        codiceFiscale = findViewById(R.id.codiceFiscale);
        cell = findViewById(R.id.cell);
        address = findViewById(R.id.address);
        province = findViewById(R.id.province);
        comune = findViewById(R.id.comune);
        clientCode = findViewById(R.id.clientCode);
        email = findViewById(R.id.email);
        emailincaricato = findViewById(R.id.emailincaricato);
        nomeIncaricato = findViewById(R.id.nome);
        cognomeIncaricato = findViewById(R.id.cognome);
        codiceIncaricato = findViewById(R.id.codiceIncaricato);
        imgIncaricato = findViewById(R.id.imgIncaricato);
        cellulareIncaricato = findViewById(R.id.cellulareIncaricato);
        labelRuoloParent = findViewById(R.id.InaricatoNysLabel);
        clientCodeLabel = findViewById(R.id.clientCodeLabel);
        nomecollaboratore = findViewById(R.id.nomecollaboratore);
        cognomecollaboratore = findViewById(R.id.cognomecollaboratore);
        editCognomeCollaboratore = findViewById(R.id.editCognomeCollaboratore);
        editNomeCollaboratore = findViewById(R.id.editNomeCollaboratore);
    }

    // Styles the part of the text after the first ':' (font, size, colour)
    private SpannableString infoIncaricatoLabelFormat(String txt) {
        // With "Label: value" the colon is at index 5, so the spans cover index 6 to the end,
        // including the leading space. If there is no colon, indexOf gives -1, the start becomes 0
        // and the whole text is styled.
        SpannableString spannableString = new SpannableString(txt);
        spannableString.setSpan(new TypefaceSpan("gotham_light.otf"), txt.indexOf(":") + 1, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The true flag makes 18 a size in dip, not in pixels.
        spannableString.setSpan(new AbsoluteSizeSpan(18, true), txt.indexOf(":") + 1, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getBaseContext(), R.color.dark_blueapp)), txt.indexOf(":") + 1, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onClick(View view) {
        // Both edit icons share one branch. Each opens the editor prefilled with the current
        // partner first and last name and waits for a result.
        switch (view.getId()) {
            case R.id.editNomeCollaboratore:
            case R.id.editCognomeCollaboratore:
                startActivityForResult(EditCollaboratoreActivity.open(getBaseContext(), userLogged.getPartnerfname(), userLogged.getPartnerlname()), EDIT_COLLABORATORE_REQUEST);
                break;
        }
    }
}
