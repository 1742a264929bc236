/*
 * Base activity that gives each screen shared dialogs, a progress HUD, Retrofit calls and intent
 * helpers for navigation. onCreate stores the LocalBroadcastManager. onStart and the confirmation
 * receiver then both lead to getProssimiEventiPerDialog, which fetches upcoming events and asks
 * the user to confirm attendance at the matching one. The dialog field is shared by every
 * show*Dialog method, so opening one closes the previous one. The progressHUD field is likewise
 * shared by the HUD methods. Network callbacks mostly check isDestroyed and isFinishing before
 * touching the UI, because replies can arrive after the screen has gone.
 */
package it.talnolia.mobile.n21.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.dao.OfflineContent;
import it.talnolia.mobile.n21.dao.Playlist;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.gcm.MessagingService;
import it.talnolia.mobile.n21.network.BaseNetworkInterface;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.LoginRequest;
import it.talnolia.mobile.n21.network.request.ShareLoginRequest;
import it.talnolia.mobile.n21.network.response.BaseResponse;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.realm.RealmManager;
import it.talnolia.mobile.n21.utils.LoginListener;
import it.talnolia.mobile.n21.utils.OttoMessage;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses inherit the push-confirmation handling from onStart and onStop unless they are the
 * splash, login or password recovery screens, which are excluded by type checks.
 */
public class ActivityBase extends AppCompatActivity {

    protected LocalBroadcastManager localBroadcastManager;
    protected KProgressHUD progressHUD;
    /**
     * Holds the most recent dialog opened by showInfoDialog, showConfirmDialog or
     * showThreeButtonsDialog, so the next call can dismiss it. Dialogs built by
     * showAccettazioneTermini are not stored here.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and used by onStart and onStop, so subclasses must call super.onCreate first.
        localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Screens shown before a user is logged in are skipped, so a pending event confirmation
        // waits until a later screen starts. onStop uses the same condition, so the receiver is
        // unregistered only by the activities that registered it.
        if (!(this instanceof SplashActivityNav) && !(this instanceof LoginActivityNav) && !(this instanceof RecuperaPswActivityNav)) {
            // A non-null id means a push arrived for an event while no eligible screen was
            // listening, and it must be handled on this start.
            Integer eid = SharedPreferencesManager.getInstance().getEventId(getBaseContext());
            //controllo se ho la possibilità di confermare eventi
            if (eid != null) {
                NotificationManager notificationManager =
                        (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification for the event is removed because the same confirmation is about
                // to be offered inside the app. The stored id is then overwritten before the
                // request is sent.
                notificationManager.cancel(MessagingService.NOTIFICATION_ID);
                SharedPreferencesManager.getInstance().saveEventId(getBaseContext(), "");

                getProssimiEventiPerDialog(eid);
            }

            //mi registro la ricezione di una notifica push per aprire il dialog di conferma presenza ad un evento
            localBroadcastManager.registerReceiver(confermaEventoReceiver, new IntentFilter(MessagingService.CONFERMA_EVENTO_ACTION));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!(this instanceof SplashActivityNav) && !(this instanceof LoginActivityNav) && !(this instanceof RecuperaPswActivityNav)) {
            //cancello la registrazione delle notifiche push per inviare la richiesta di conferma presenza ad un evento
            localBroadcastManager.unregisterReceiver(confermaEventoReceiver);
        }
    }

    //broadcast che riceve la notifica di evento da confermare
    protected BroadcastReceiver confermaEventoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default marks a broadcast without an event id; such intents are ignored.
            int eid = intent.getExtras().getInt(MessagingService.EID, -1);
            if (eid != -1) {
                getProssimiEventiPerDialog(eid);
            }
        }
    };

    /**
     * Requests the full list of upcoming events and scans it for eventId, because the confirmation
     * screen needs the whole InfoEvent and not only its id. For example, with eventId 42 and
     * events 17, 42, 42, the dialog opens for the first 42 and the break stops the loop. If no
     * event matches, nothing is shown.
     */
    private void getProssimiEventiPerDialog(int eventId) {
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getProssimiEventi().enqueue(new Callback<List<InfoEvent>>() {
            @Override
            public void onResponse(Call<List<InfoEvent>> call, Response<List<InfoEvent>> response) {
                // The reply can arrive after the user has left. A dialog attached to a finished
                // activity would be rejected by the window manager, so the result is dropped.
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful() && response.body() != null) {
                        for (InfoEvent evento : response.body()) {
                            if (evento.getId() == eventId) {
                                // The dialog is built from stored text and hard-coded labels. It
                                // replaces any dialog currently held in the dialog field.
                                showConfirmDialog("Conferma presenza", SharedPreferencesManager.getInstance().readMEssaggioDialogPush(getBaseContext()), "Si", "No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // NEW_TASK with CLEAR_TASK discards the current back
                                        // stack, so Back from the purchase screen does not return
                                        // here. The third argument marks the purchase screen as
                                        // opened from this confirmation.
                                        startActivity(CompraBigliettoActivity.open(getBaseContext(), evento, true).
                                                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    }
                                }, null);
                                break;
                            }
                        }
                    } else {
                        // A non-2xx reply or an empty body ends in the generic error dialog with
                        // no follow-up action.
                        showResponseError(response, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<InfoEvent>> call, Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    // A transport failure shows the connection error, again without a follow-up
                    // action.
                    showResponseFailure(null);
                }
            }
        });
    }


    /**
     * Non-cancelable, so only the button closes it. A null listener still lets the button dismiss
     * the dialog, because AlertDialog buttons close it after notifying.
     */
    public void showInfoDialog(String title, String msg, String btn, DialogInterface.OnClickListener positiveListener) {
        if (!isDestroyed() && !isFinishing()) {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(btn, positiveListener).create();
            dialog.show();
        }
    }


    /* Mostra dialog di accettazione dei termini e dell'informativa privacy */
    public AlertDialog showAccettazioneTermini(final View.OnClickListener onClickListener) {

        // Builds the terms-acceptance dialog and returns it without showing it; the caller must
        // call show. The access button runs the caller's listener. The two checkboxes together
        // decide whether that button is enabled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        builder.setTitle(getString(R.string.accettazione_termini_title));

        // The inflated custom title view is the one AlertDialog displays, in place of the setTitle
        // text.
        LinearLayoutCompat titleView = (LinearLayoutCompat) inflater.inflate(R.layout.title_alert_dialog, null, false);
        //CONFIGURO IL TITOLO DIRETTAMENTE
        builder.setCustomTitle(titleView);
        // Non-cancelable, so the user cannot dismiss the dialog without using the access button.
        builder.setCancelable(false);

        View view = inflater.inflate(R.layout.accettazione_termini_layout, null);
        builder.setView(view);

        final Button accediButton = view.findViewById(R.id.accediButton);
        accediButton.setOnClickListener(onClickListener);

        final CheckBox privacy = view.findViewById(R.id.privacyCheckBox);
        final CheckBox tecCheckbox = view.findViewById(R.id.tecCheckBox);

        privacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each checkbox listener reads the other box, so the button is enabled only while
                // both are checked. Checking privacy while the terms box is unchecked leaves it
                // disabled.
                accediButton.setEnabled(isChecked && tecCheckbox.isChecked());
            }
        });

        tecCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                accediButton.setEnabled(isChecked && privacy.isChecked());
            }
        });

        TextView tecLinkView = view.findViewById(R.id.tecLink);
        TextView privacyLinkView = view.findViewById(R.id.privacyLink);

        final String informativaPrivacyLabel = getString(R.string.informativa_privacy);
        final String informativaPrivacyString = getString(R.string.privacy_text);
        SpannableString spannableString = new SpannableString(informativaPrivacyString);
        // The label must occur inside the full text, since setSpan rejects the -1 that indexOf
        // returns when it is absent.
        int indexInformativaPrivacyLabel = informativaPrivacyString.indexOf(informativaPrivacyLabel);

        ClickableSpan informativaPrivacyClickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // super is not called, so the span keeps the TextView's text color and only adds
                // the underline, instead of taking the default link color.
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                openUrl(getString(R.string.privacy_about_iscritto_url), false);
            }
        };

        // The span runs from the label's start to the end of the text, so any characters after the
        // label are clickable too. For example, a 30-character text with the label at index 12 is
        // clickable from 12 to 30.
        spannableString.setSpan(informativaPrivacyClickableSpan, indexInformativaPrivacyLabel, informativaPrivacyString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        privacyLinkView.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan. A
        // transparent highlight avoids a colored box on press.
        privacyLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyLinkView.setHighlightColor(Color.TRANSPARENT);


        final String tecLabel = getString(R.string.term_cond);
        final String tecString = getString(R.string.term_cond_text);
        spannableString = new SpannableString(tecString);
        // Same precondition as the privacy text: the terms label must appear inside its full text.
        int indexTermCond = tecString.indexOf(tecLabel);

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

        // The terms link is built the same way as the privacy link and opens a separate URL
        // resource.
        spannableString.setSpan(clickableSpan, indexTermCond, tecString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tecLinkView.setText(spannableString);
        tecLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        tecLinkView.setHighlightColor(Color.TRANSPARENT);

        return builder.create();
    }

    /* Mostra dialog per azioni positive o negative */
    public void showConfirmDialog(String title, String msg, String btnPos, String btnNeg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        if (!isDestroyed() && !isFinishing()) {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            // Non-cancelable confirmation with two buttons. A null listener makes that button a
            // plain close.
            dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(btnPos, positiveListener).setNegativeButton(btnNeg, negativeListener).create();
            dialog.show();
        }
    }

    /**
     * Same as the public overload, except the caller chooses whether Back or a touch outside may
     * close the dialog.
     */
    protected void showConfirmDialog(boolean cancelable, String title, String msg, String btnPos, String btnNeg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        if (!isDestroyed() && !isFinishing()) {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(cancelable).setPositiveButton(btnPos, positiveListener).setNegativeButton(btnNeg, negativeListener).create();
            dialog.show();
        }
    }

    /**
     * Adds a neutral button. It follows the same replace-then-show rule on the shared dialog
     * field.
     */
    protected void showThreeButtonsDialog(String title, String msg, String btnPos, String btnNeg, String btnNeu, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener) {
        if (!isDestroyed() && !isFinishing()) {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(btnPos, positiveListener).setNegativeButton(btnNeg, negativeListener).setNeutralButton(btnNeu, neutralListener).create();
            dialog.show();
        }
    }

    /**
     * Called when the user acknowledges an error dialog. It receives the server error code, or 0
     * when no code is known.
     */
    public interface SingleActionListener {
        void action(int code);
    }

    /**
     * Decodes the error body of a failed Retrofit response. If decoding yields null, a generic
     * "unknown" message is shown and the listener gets 0.
     */
    protected void showResponseError(Response response, SingleActionListener listener) {
        final ErrorObject errorObject = NetworkErrorHandler.getInstance().decodeError(response);
        showInfoDialog(getString(R.string.warning), errorObject != null ? errorObject.getMsg() : getString(R.string.unknown), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.action(errorObject != null ? errorObject.getCode() : 0);
                dialog.dismiss();
            }
        });
    }

    /**
     * For callers that already hold a decoded ErrorObject. It shows the same message and gives the
     * same code-or-0 result to the listener.
     */
    public void showResponseError(final ErrorObject errorObject, final SingleActionListener listener) {
        showInfoDialog(getString(R.string.warning), errorObject != null ? errorObject.getMsg() : getString(R.string.unknown), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.action(errorObject != null ? errorObject.getCode() : 0);
                dialog.dismiss();
            }
        });
    }

    /**
     * Used when the request never produced a response, so there is no code and the listener always
     * receives 0.
     */
    public void showResponseFailure(final SingleActionListener listener) {
        showInfoDialog(getString(R.string.warning), getString(R.string.impossible_to_connetc_to_server), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.action(0);
                dialog.dismiss();
            }
        });
    }

    /**
     * Any existing HUD is closed first, so only one is visible at a time. Exceptions thrown while
     * creating or showing it are caught and logged, and the field keeps its old reference.
     */
    public void showProgressHud(String label) {
        if (!isDestroyed() && !isFinishing()) {
            if (progressHUD != null) progressHUD.dismiss();
            try {
                progressHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(label)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            } catch (Exception e) {
                Log.e("Scoppio", " Scoppiato hud");
            }
        }
    }

    /**
     * Same as the labelled variant but without text, and any exception is ignored silently.
     */
    public void showProgressHud() {
        if (!isDestroyed() && !isFinishing()) {
            if (progressHUD != null) progressHUD.dismiss();
            try {
                progressHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * A new pie-style HUD is created only when the field is null. Otherwise the existing HUD is
     * updated, so repeated calls move the same indicator. For example, progress 37 sets the
     * details label to "37%" against a maximum of 100.
     */
    public void showProgressHudConPercentuale(String label, int progress) {
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.PIE_DETERMINATE)
                    .setCancellable(false)
                    .setMaxProgress(100)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);
        }
        progressHUD.setLabel(label);
        progressHUD.setProgress(progress);
        progressHUD.setDetailsLabel(String.format("%d", progress) + "%");

        progressHUD.show();
    }


    /**
     * Clearing the field lets the next percentage call build a fresh HUD. When the activity is
     * finishing, neither the dismiss nor the reset happens.
     */
    public void dismissProgressHud() {
        if (!isDestroyed() && !isFinishing()) {
            if (progressHUD != null && progressHUD.isShowing()) progressHUD.dismiss();
            progressHUD = null;
        }
    }

    protected void openHome(User user) {
        // finish removes this screen, so Back from home does not return to it.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    public void openUrl(String url, boolean includeUserData) {
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected void openEmailClient(String destination, String subject) {
        // Uri.fromParts encodes the address into a mailto URI, and ACTION_SENDTO limits the
        // chooser to apps that handle that scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", destination, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent, getString(R.string.email)));
    }

    /**
     * Shows the login HUD, then sends the request asynchronously. On a 2xx reply the user is saved
     * to preferences before the listener runs, so the listener can read the stored user. Error
     * replies are decoded for onLoginFail, and transport errors go to networkFail.
     */
    protected void postLogin(LoginRequest loginRequest, final LoginListener loginListener) {
        Call<User> call = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postLogin(loginRequest);

        showProgressHud(getString(R.string.login_hud));
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        SharedPreferencesManager.getInstance().saveUser(getBaseContext(), response.body());
                        loginListener.onLoginSuccess(response.body());
                    } else {
                        loginListener.onLoginFail(NetworkErrorHandler.getInstance().decodeError(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    loginListener.networkFail();
                }
            }
        });
    }

    /**
     * Guest login through a share. It follows the same sequence as postLogin, with a
     * caller-supplied HUD label, and saves the returned Share as the guest.
     */
    protected void postLoginComeOspite(String progessHudString, ShareLoginRequest loginRequest, final LoginListener loginListener) {
        Call<Share> call = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postLoginOspite(loginRequest);

        showProgressHud(progessHudString);
        call.enqueue(new Callback<Share>() {
            @Override
            public void onResponse(Call<Share> call, Response<Share> response) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        SharedPreferencesManager.getInstance().saveOspite(getBaseContext(), response.body());
                        loginListener.onLoginSuccess(response.body());
                    } else {
                        loginListener.onLoginFail(NetworkErrorHandler.getInstance().decodeError(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<Share> call, Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    loginListener.networkFail();
                }
            }
        });
    }

    /**
     * Checks the app version without showing a HUD. Any non-2xx reply becomes onFail with the
     * "appversion" marker. A transport failure becomes onNetWorkFail with "connection".
     */
    protected void checkAppVersion(final BaseNetworkInterface baseNetworkInterface) {
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).checkAppVersion().enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (!isDestroyed() && !isFinishing()) {
                    if (response.isSuccessful()) {
                        baseNetworkInterface.onSuccess(null);
                    } else {
                        baseNetworkInterface.onFail(new ErrorObject("appversion"));
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                baseNetworkInterface.onNetWorkFail(new ErrorObject("connection"));
            }
        });
    }

    /**
     * Fetches offline content for the playlist and stores it through RealmManager. The listener
     * hears of success only after that save completes. A save failure is reported as onFail with a
     * readable message, and a null listener turns every outcome into a no-op.
     */
    protected void getOfflineContent(final Integer playlistId, String filter, final BaseNetworkInterface baseNetworkInterface) {
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getOfflineContent(playlistId, filter).enqueue(new Callback<List<OfflineContent>>() {
            @Override
            public void onResponse(Call<List<OfflineContent>> call, Response<List<OfflineContent>> response) {
                if (!isDestroyed() && !isFinishing()) {
                    if (response.isSuccessful()) {
                        RealmManager.getInstance().saveOfflineContent(playlistId, response.body(), new RealmManager.RealmListener<List<OfflineContent>>() {
                            @Override
                            public void onSuccess(List<OfflineContent> offlineContents) {
                                if (baseNetworkInterface != null)
                                    baseNetworkInterface.onSuccess(null);
                            }

                            @Override
                            public void onFail() {
                                if (baseNetworkInterface != null)
                                    baseNetworkInterface.onFail(new ErrorObject(getString(R.string.save_in_realm_error)));
                            }
                        });
                    } else {
                        if (baseNetworkInterface != null)
                            baseNetworkInterface.onFail(NetworkErrorHandler.getInstance().decodeError(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<List<OfflineContent>> call, Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    if (baseNetworkInterface != null)
                        baseNetworkInterface.onNetWorkFail(null);
                }
            }
        });
    }

    /**
     * Fetches the user's playlists with fixed arguments and saves them under uid in Realm. Results
     * are reported the same way as in getOfflineContent, including null listener tolerance.
     */
    protected void getPlayListsContent(final Integer uid, final BaseNetworkInterface baseNetworkInterface) {
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getAllPlayLists(uid, 0, 1000).enqueue(new Callback<List<Playlist>>() {
            @Override
            public void onResponse(Call<List<Playlist>> call, Response<List<Playlist>> response) {
                if (!isDestroyed() && !isFinishing()) {
                    if (response.isSuccessful()) {
                        RealmManager.getInstance().savePlaylists(uid, response.body(), new RealmManager.RealmListener<List<Playlist>>() {
                            @Override
                            public void onSuccess(List<Playlist> response) {
                                if (baseNetworkInterface != null)
                                    baseNetworkInterface.onSuccess(null);
                            }

                            @Override
                            public void onFail() {
                                if (baseNetworkInterface != null)
                                    baseNetworkInterface.onFail(new ErrorObject(getString(R.string.save_in_realm_error)));
                            }
                        });
                    } else {
                        if (baseNetworkInterface != null)
                            baseNetworkInterface.onFail(NetworkErrorHandler.getInstance().decodeError(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Playlist>> call, Throwable t) {
                if (!isDestroyed() && !isFinishing()) {
                    if (baseNetworkInterface != null)
                        baseNetworkInterface.onNetWorkFail(null);
                }
            }
        });
    }

    public void goToLogin () {
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so after logout or session
        // loss Back cannot reach authenticated screens.
        Intent intent = new Intent(ActivityBase.this, LoginActivityNav.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void logoutAction() {
        // On confirm, stored session data is cleared first, then a logout message is posted on the
        // application bus for other subscribers, and only then does navigation go to login. The
        // negative button only closes the dialog.
        showConfirmDialog(getString(R.string.logout), getString(R.string.logout_msg), getString(R.string.conferma), getString(R.string.chiudi), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferencesManager.getInstance().logout(ActivityBase.this.getBaseContext());
                ApplicationController.getInstance().getBus().post(OttoMessage.logout());
                goToLogin();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Any exception from building or starting the share chooser is swallowed, so a failure leaves
     * the screen unchanged.
     */
    public void openShareLink(String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(intent, "Scegli dove condividere"));
        } catch (Exception e) {

        }
    }

    /**
     * Static so it can be called with any Context. The view supplies the window token of the input
     * session that must be closed.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The MIME type is derived from the Uri so that a matching viewer app is picked. The read
     * grant lets that app open the content Uri without its own permission.
     */
    public void apriDocumento(Uri path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, Utils.getMimeTypeForUri(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public void openNavigatore(double latitude, double longitude) {
        // Builds a navigation URI from the coordinates. For example, 45.46 and 9.19 give
        // google.navigation:q=45.46,9.19.
        String uri = "google.navigation:q=" + latitude + "," + longitude;
        Uri gmmIntentUri = Uri.parse(uri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        // The intent is pinned to the Maps package, so it is started only when that package has a
        // launch intent; otherwise a warning dialog is shown.
        if (getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps") != null) {
            startActivity(mapIntent);
        }
        else {
            showInfoDialog(getString(R.string.warning), getString(R.string.google_map_not_installed), getString(R.string.chiudi),null);
        }
    }

    public void openAppOnGooglePlay () {
        final String appPackageName = getPackageName();
        try {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

}
