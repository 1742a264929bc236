/*
 * Collects the name, surname and email of the person media is being shared with, then posts a
 * share request for the tracks passed in the launch intent. Text watchers keep the share button
 * enabled only while both names are non-empty and the email passes Utils.mailSyntaxCheck. The
 * email text turns red while it fails that check. The button asks for confirmation in a disclaimer
 * dialog before posting. After the server accepts, an info dialog must be dismissed before the
 * activity returns RESULT_OK with a share phrase under FRASE_CONDIVISIONE.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.dao.Track;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.MediaShareRequest;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormDatiCondivisioneActivity extends NavBaseActivity {
    /**
     * Keys for the incoming track list and for the share phrase returned to the caller in the
     * result intent.
     */
    public static final String TRACKS_DA_CONDIVIDERE = "tracks";
    public static final String FRASE_CONDIVISIONE = "FRASE_CONDIVISIONE";
    private Button condividiButton;
    private EditText cognomeEditText;
    private EditText nomeEditText;
    private EditText emailEditText;

    /**
     * One watcher is shared by the name and surname fields and re-evaluates the whole form after
     * every edit.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            condividiButton.setEnabled(isFormOk());
        }
    };

    /**
     * Checks all three rules every time it is called, so a single field change can re-enable or
     * disable the button.
     */
    private boolean isFormOk(){
        return !nomeEditText.getText().toString().isEmpty()
                && !cognomeEditText.getText().toString().isEmpty()
                && Utils.mailSyntaxCheck(emailEditText.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_form_dati_condivisione, container);
        bindViews();
        setEditTextListeners();
        headerTitle.setText(getString(R.string.info_user_share_title));
        bottomNavigationBar.setVisibility(View.GONE);
        setBack();

        setCondividiButton();
    }

    private void setCondividiButton() {
        condividiButton.setOnClickListener(v -> {
            // The form is checked again on click. The request is sent only from the dialog's OK
            // button, and the other button just closes the dialog.
            if (isFormOk()){
                DialogInterface.OnClickListener onOk = (dialog, which) -> postCondivisione();

                showConfirmDialog(getString(R.string.discalimer), getString(R.string.disclaimer_share_msg),
                        getString(R.string.ok), getString(R.string.no),
                        onOk, null);
            }
        });
    }

    /**
     * Any touch that no child view consumes hides the soft keyboard before the default handling
     * runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideKeyboardFrom(getBaseContext(), cognomeEditText);
        return super.onTouchEvent(event);
    }

    private void postCondivisione() {
        MediaShareRequest condivisioneBody = createMediaRequest();
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postMediaShare(condivisioneBody).enqueue(new Callback<Share>() {
            @Override
            public void onResponse(Call<Share> call, Response<Share> response) {
                if (isDestroyed() || isFinishing())
                    return;

                dismissProgressHud();

                if (response.isSuccessful()){
                    Share share = response.body();
                    // RESULT_OK is set only when the user presses OK on the info dialog, not as
                    // soon as the response arrives.
                    showInfoDialog(getString(R.string.media_share_title),
                            getString(R.string.share_ok_msg),
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The phrase is built from the returned share and the
                                    // logged-in user's full name, then passed back in a result
                                    // intent.
                                    String fraseCondivisione = share.getFrasePerCondivisione(userLogged.getFullname());
                                    Intent intent = new Intent();
                                    intent.putExtra(FRASE_CONDIVISIONE, fraseCondivisione );
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                } else {
                    showResponseError(response, null);
                }

            }

            @Override
            public void onFailure(Call<Share> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;

                dismissProgressHud();
                showResponseFailure(null);
            }
        });
    }

    private MediaShareRequest createMediaRequest() {
        // Reads the track list from the launch intent under TRACKS_DA_CONDIVIDERE and pairs it
        // with the logged-in user's id. The three form values are copied in as typed.
        MediaShareRequest bodyCondivisione = new MediaShareRequest(getIntent().getParcelableArrayListExtra(TRACKS_DA_CONDIVIDERE), userLogged.getId());
        bodyCondivisione.setEmail(emailEditText.getText().toString());
        bodyCondivisione.setName(nomeEditText.getText().toString());
        bodyCondivisione.setSurname(cognomeEditText.getText().toString());
        return bodyCondivisione;
    }

    private void setEditTextListeners(){
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recolours the email on every keystroke: black when the syntax check passes, red
                // otherwise.
                emailEditText.setTextColor(Utils.mailSyntaxCheck(s.toString()) ? Color.BLACK : Color.RED);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The email field keeps its own watcher for the colour but applies the same rule
                // as the shared one to enable the button.
                condividiButton.setEnabled(isFormOk());
            }
        });

        nomeEditText.addTextChangedListener(textWatcher);
        cognomeEditText.addTextChangedListener(textWatcher);
    }

    private void bindViews() {
        condividiButton = findViewById(R.id.condividiButton);
        cognomeEditText = findViewById(R.id.cognomeEditText);
        nomeEditText = findViewById(R.id.nomeEditText);
        emailEditText = findViewById(R.id.emailEditText);
    }

    public static Intent open(Context context, List<Track> tracks){
        // The list is cast to ArrayList for the parcelable extra, so callers must pass an
        // ArrayList or the cast throws ClassCastException.
        return  new Intent(context, FormDatiCondivisioneActivity.class).putParcelableArrayListExtra(TRACKS_DA_CONDIVIDERE, (ArrayList<Track>) tracks);
    }
}
