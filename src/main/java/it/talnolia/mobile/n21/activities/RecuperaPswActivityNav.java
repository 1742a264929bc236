/*
 * Password-recovery screen. The email field turns red while Utils.mailSyntaxCheck rejects its text
 * and black once the check accepts it. The button sends a ResetPswRequest only when the same check
 * passes, and does nothing otherwise. On success an info dialog shows the response message, and
 * closing the dialog finishes the activity. It extends ActivityBase rather than NavBaseActivity,
 * so it sets its own content view instead of inflating into a container.
 */
package it.talnolia.mobile.n21.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.ResetPswRequest;
import it.talnolia.mobile.n21.network.response.BaseResponse;
import it.talnolia.mobile.n21.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecuperaPswActivityNav extends ActivityBase {
    private TextInputEditText emailInput;
    private Button recuperaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recupera_psw);
        bind();
        setListeners();
    }

    private void bind() {
        recuperaButton = findViewById(R.id.recuperaButton);
        emailInput = findViewById(R.id.emailTextInput);
    }

    void setListeners() {
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The colour is recomputed on every keystroke, giving live feedback before the
                // button is pressed.
                emailInput.setTextColor(Utils.mailSyntaxCheck(s.toString()) ? Color.BLACK : Color.RED);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        recuperaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input is ignored silently, with no dialog or message.
                if (Utils.mailSyntaxCheck(emailInput.getText().toString()))
                    postResetPsw(new ResetPswRequest(emailInput.getText().toString()));
            }
        });
    }

    private void postResetPsw(ResetPswRequest resetPsw) {
        Call<BaseResponse> call = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postResetPsw(resetPsw);
        // The HUD stays up until one of the callbacks dismisses it.
        showProgressHud();
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse> call, @NonNull Response<BaseResponse> response) {
                // Skips UI work if the activity closed while the request was in flight.
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful())
                        showInfoDialog(getString(R.string.reset_psw), response.message(), getString(R.string.chiudi), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaving the screen only after the dialog is closed returns the
                                // user to the previous screen once they have read the result.
                                finish();
                            }
                        });
                    else
                        showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse> call, @NonNull Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }
}
