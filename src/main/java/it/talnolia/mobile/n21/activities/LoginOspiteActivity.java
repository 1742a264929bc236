/*
 * Signs a guest in with a share code. The code can arrive pre-filled from a VIEW intent's URI, and
 * the login button is enabled only while both the privacy and the terms checkboxes are ticked. A
 * tap checks that the code field is not empty and keeps the code in shareCode while
 * READ_PHONE_STATE is checked or requested. The login request is sent only once that permission is
 * held. Success opens the guest album list and closes this screen; failure shows the error, and
 * every outcome clears shareCode.
 */
package it.talnolia.mobile.n21.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.network.request.ShareLoginRequest;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.utils.LoginListener;
import it.talnolia.mobile.n21.utils.UtenteLoggato;

public class LoginOspiteActivity extends ActivityBase {

    private TextInputLayout codeInputLayout;
    private TextView privacyLink;
    private CheckBox privacyCheckBox;
    private Button accediButton;
    private TextView tecLink;
    private CheckBox tecCheckBox;
    /**
     * Carries the code from the button tap across the asynchronous permission request to
     * loginOspite; set back to null by each login callback.
     */
    private String shareCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_ospite);
        // bindViews must run first, because the setup calls and handleIntent below all use the
        // view fields it assigns.
        bindViews();
        setListeners();
        setLinkPrivacy();
        setLinkTec();
        handleIntent(getIntent());
    }



    /**
     * Turns the privacy sentence into an underlined link that opens the privacy URL. The span
     * starts where the short label first appears and runs to the end of the long text, not to the
     * end of the label. The long text must therefore contain the label: indexOf gives -1
     * otherwise, and setSpan rejects a negative start.
     */
    private void setLinkPrivacy(){
        String shortString = getString(R.string.informativa_privacy);
        String longString = getString(R.string.privacy_text);

        SpannableString spannableString = new SpannableString(longString);
        int startShort = longString.indexOf(shortString);
        int endShort = longString.length();

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
            @Override
            public void onClick(View widget) {
                openUrl(getString(R.string.privacy_url), false);
            }
        };
        spannableString.setSpan(clickableSpan, startShort, endShort, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        privacyLink.setText(spannableString);
        // LinkMovementMethod routes taps on the TextView to the ClickableSpan; without it the span
        // is only drawn.
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the coloured box from flashing over the link when it is
        // tapped.
        privacyLink.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Same construction as setLinkPrivacy, for the terms label and URL.
     */
    private void setLinkTec(){
        String shortString = getString(R.string.term_cond);
        String longString = getString(R.string.term_cond_text);

        SpannableString spannableString = new SpannableString(longString);
        int startShort = longString.indexOf(shortString);
        int endShort = longString.length();

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
            @Override
            public void onClick(View widget) {
               openUrl(getString(R.string.tec_url), false);
            }
        };
        spannableString.setSpan(clickableSpan, startShort, endShort, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tecLink.setText(spannableString);
        tecLink.setMovementMethod(LinkMovementMethod.getInstance());
        tecLink.setHighlightColor(Color.TRANSPARENT);
    }

    private void setListeners() {
        accediButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFormOk()){
                    // The field is read again here, so a code typed after a deep-link pre-fill
                    // replaces the one from the intent.
                    shareCode = codeInputLayout.getEditText().getText().toString();
                    checkPermissions();
                }
            }
        });

        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Each listener combines its own new state with the other box's current state, so
                // the button is enabled only when both are ticked.
                accediButton.setEnabled(checked && tecCheckBox.isChecked());
            }
        });

        tecCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                accediButton.setEnabled(checked && privacyCheckBox.isChecked());
            }
        });
    }

    /**
     * Sends the code through the base activity's postLoginComeOspite, with login_hud as the
     * progress message, and handles success, server error and network failure.
     */
    private void loginOspite(String shareCode){

        ShareLoginRequest request = new ShareLoginRequest(shareCode);
        postLoginComeOspite(getString(R.string.login_hud), request , new LoginListener() {
            @Override
            public void onLoginSuccess(UtenteLoggato userLogged) {
                LoginOspiteActivity.this.shareCode = null;
                Intent intent = new Intent(LoginOspiteActivity.this, ListaAlbumOspiteActivity.class);
                startActivity(intent);
                // Finishing here removes the login form from the back stack, so Back from the
                // album list does not return to it.
                LoginOspiteActivity.this.finish();
            }

            @Override
            public void onLoginFail(ErrorObject error) {
                LoginOspiteActivity.this.shareCode = null;
                showResponseError(error , null);
            }

            @Override
            public void networkFail() {
                LoginOspiteActivity.this.shareCode = null;
                showResponseFailure(null);
            }
        });
    }


    private void checkPermissions(){
        // Runtime permissions exist from API 23 (M); on older versions the permission is granted
        // at install, so the login goes ahead at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(LoginOspiteActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The login resumes in onRequestPermissionsResult, which matches this same request
            // code.
            ActivityCompat.requestPermissions(LoginOspiteActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 221);
        } else {
            loginOspite(shareCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 221:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is handled like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loginOspite(shareCode);
                }else{
                    // The positive button asks again through checkPermissions, so the user can
                    // repeat until granting; the negative button finishes this activity.
                    showConfirmDialog(getString(R.string.warning), getString(R.string.permission_msg), getString(R.string.ok), getString(R.string.chiudi_app), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkPermissions();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
                break;
        }
    }

    /**
     * For a VIEW intent, the last path segment of its URI becomes the code. For example, a path
     * ending in /share/AB12 puts AB12 in the field. A missing or empty segment leaves the field
     * untouched.
     */
    private void handleIntent(Intent intent){
        final String action = intent.getAction();
        final Uri intentData = intent.getData();
        if(Intent.ACTION_VIEW.equals(action) && intentData != null) {
            shareCode = intentData.getLastPathSegment();
            if(shareCode != null && !shareCode.isEmpty()){
                codeInputLayout.getEditText().setText(shareCode);
            }
        }
    }

    /**
     * Only emptiness is checked, so whitespace-only input passes. Disabling the error state also
     * hides any earlier message.
     */
    private boolean isFormOk(){
        boolean isOk = false;
        boolean empty = codeInputLayout.getEditText().getText().toString().isEmpty();

        if(empty){
            codeInputLayout.setError(getString(R.string.campo_obbligatorio));
        }else{
            codeInputLayout.setErrorEnabled(false);
            isOk = true;
        }

        return isOk;
    }

    private void bindViews() {
        codeInputLayout = findViewById(R.id.input_layout_code);
        privacyLink = findViewById(R.id.privacyLink);
        privacyCheckBox = findViewById(R.id.privacyCheckBox);
        accediButton = findViewById(R.id.accediButton);
        tecLink = findViewById(R.id.tecLink);
        tecCheckBox = findViewById(R.id.tecCheckBox);
    }
}
