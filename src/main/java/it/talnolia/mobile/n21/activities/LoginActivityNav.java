/*
 * Email and password login screen, with links to a guest login and to password recovery. The login
 * button validates the form, then postLogin sends the email together with the password passed
 * through Utils.digestMD5. A successful login starts a chain: internal storage is cleared when
 * user.deleteOffline() is true, then getOfflineContent runs, then getUserPlaylists, and openHome
 * is reached only when that last step succeeds. A failure at the offline-content or playlist step
 * dismisses the hud and shows an error, and a login failure shows an error, so in each case the
 * user stays on this screen.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.BaseNetworkInterface;
import it.talnolia.mobile.n21.network.request.LoginRequest;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.utils.LoginListener;
import it.talnolia.mobile.n21.utils.SaveOnDiskManager;
import it.talnolia.mobile.n21.utils.UtenteLoggato;
import it.talnolia.mobile.n21.utils.Utils;

public class LoginActivityNav extends ActivityBase {

    private Button accediButton;
    private TextInputEditText emailInput;
    private TextInputLayout pswInputLayout;
    private TextInputLayout emailInputLayout;
    private TextInputEditText pswInput;
    private TextView pswDimenticata;
    private Button loginOspite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before bindViews looks up the views.
        setContentView(R.layout.activity_login);
        bindViews();
        setListeners();
        setloginShare();
    }

    /**
     * The guest-login button only opens LoginOspiteActivity; nothing is sent from here.
     */
    private void setloginShare() {
        loginOspite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivityNav.this.startActivity(new Intent(getBaseContext(),
                        LoginOspiteActivity.class));
            }
        });
    }

    private void bindViews() {
        emailInput = findViewById(R.id.emailTextInput);
        pswInput = findViewById(R.id.pswextInput);
        pswInputLayout = findViewById(R.id.input_layout_password);
        emailInputLayout = findViewById(R.id.emailLayout);
        accediButton = findViewById(R.id.accediButton);
        pswDimenticata = findViewById(R.id.pswDimenticata);
        loginOspite = findViewById(R.id.loginOspite);
    }

    /**
     * Last step of the login chain: fetch the user's playlists, then open the home screen with a
     * null argument on success.
     */
    private void getUserPlaylists(Integer idUser) {
        showProgressHud();
        getPlayListsContent(idUser, new BaseNetworkInterface() {

            @Override
            public void onSuccess(Object object) {
                dismissProgressHud();
                openHome(null);
            }

            @Override
            public void onFail(ErrorObject errorObject) {
                dismissProgressHud();
                showResponseError(errorObject, null);
            }

            @Override
            public void onNetWorkFail(ErrorObject errorObject) {
                dismissProgressHud();
                showResponseFailure(null);
            }
        });
    }

    void setListeners() {
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Live feedback only: the email turns red while it fails the syntax check, but
                // typing is never blocked; isFormOk checks again when the button is pressed.
                emailInput.setTextColor(Utils.mailSyntaxCheck(s.toString()) ? Color.BLACK : Color.RED);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        accediButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless both the email syntax and a non-empty password pass.
                if (isFormOk()) {
                    final LoginRequest req = new LoginRequest();
                    req.setEmail(emailInput.getText().toString());
                    // The password goes into the request only after passing through
                    // Utils.digestMD5, never as typed.
                    req.setPassword(Utils.digestMD5(pswInput.getText().toString()));
                    postLogin(req, new LoginListener() {
                        @Override
                        public void onLoginSuccess(final UtenteLoggato utente) {

                            // The hud shown here is dismissed by each of the three offline-content
                            // callbacks.
                            LoginActivityNav.this.showProgressHud();
                            User user = (User) utente;
                            // Internal storage is cleared before offline content downloads when
                            // the user object asks for it.
                            if (user.deleteOffline()) {
                                SaveOnDiskManager.clearInternalMemory(getApplication());
                            }
                            // The request object supplies the IMEI sent with the offline-content
                            // call.
                            getOfflineContent(user.getId(), req.getImei(),
                                    new BaseNetworkInterface() {

                                        @Override
                                        public void onSuccess(Object object) {
                                            LoginActivityNav.this.dismissProgressHud();
                                            // The playlist step starts only after the offline
                                            // content has arrived.
                                            getUserPlaylists(user.getId());
                                        }

                                        @Override
                                        public void onFail(ErrorObject errorObject) {
                                            LoginActivityNav.this.dismissProgressHud();
                                            LoginActivityNav.this.showResponseError(errorObject, null);
                                        }

                                        @Override
                                        public void onNetWorkFail(ErrorObject errorObject) {
                                            LoginActivityNav.this.dismissProgressHud();
                                            LoginActivityNav.this.showResponseFailure(null);
                                        }
                                    });
                        }

                        @Override
                        public void onLoginFail(ErrorObject error) {
                            // A login failure shows the server error and leaves the form filled in
                            // for another try.
                            showResponseError(error, null);
                        }

                        @Override
                        public void networkFail() {
                            showResponseFailure(null);
                        }
                    });
                }
            }
        });

        pswDimenticata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivityNav.this, RecuperaPswActivityNav.class));
            }
        });
    }

    /**
     * Both checks always run before the result is returned, so both fields can show their errors
     * at once: a bad email and an empty password mark both and return false, while a valid email
     * with password "x" clears both through setErrorEnabled(false) and returns true.
     */
    private boolean isFormOk() {
        boolean mailSyntaxOk = Utils.mailSyntaxCheck(emailInput.getText().toString());
        if (!mailSyntaxOk)
            emailInputLayout.setError(getString(R.string.email_non_valida));
        else emailInputLayout.setErrorEnabled(false);

        boolean fieldOk = !pswInput.getText().toString().isEmpty();
        if (!fieldOk)
            pswInputLayout.setError(getString(R.string.campo_obbligatorio));
        else pswInputLayout.setErrorEnabled(false);

        return mailSyntaxOk && fieldOk;
    }
}
