/*
 * Shows an event's details fetched from the server by event id: program rules as HTML, location,
 * address and a list of speakers built in code. onCreate binds the views, hides the cart icon,
 * reads the id extra and starts the request. On success setLayout fills the fields and appends one
 * vertical block per presenter. When the server returns an error, the screen closes after the user
 * acts on the error dialog, while a network failure only shows a message.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.InfoEvent;
import it.talnolia.mobile.n21.dao.Speaker;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.DimenUtils;
import it.talnolia.mobile.n21.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DescrizioneEventoActivity extends ActivityBase {

    /**
     * Ratio of height to width for speaker photos, so a photo 1000px wide is 1100px tall.
     */
    public static final float IMG_RATE = 1.1f;
    public static final String EID = "eid";

    private TextView headerTitle;
    private ImageView leftHeaderButton;
    private ImageView carrelloButton;

    private AppCompatTextView luogo;
    private AppCompatTextView programTextView;
    private AppCompatTextView addressTextView;
    private LinearLayout speakerLayout;

    public static Intent open(Context context, Integer eventId){
        return new Intent(context, DescrizioneEventoActivity.class)
                .putExtra(EID, eventId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descrizione_evento);
        bindViews();
        setBack();

        headerTitle.setText(getString(R.string.descrizione_evento));

        carrelloButton.setVisibility(View.GONE);

        // No default is given, so a missing extra makes getInt return 0.
        int eventId = getIntent().getExtras().getInt(EID);

        getEventoById(eventId);
    }

    private void getEventoById(int eventId) {
        Call<InfoEvent> infoEventoByEid = NetworkManager
                .getInstance()
                .getRetrofit()
                .create(NetworkInterface.class)
                .getInfoEventoByEid(eventId);
        // The HUD is shown before the request is enqueued, and both callbacks dismiss it.
        showProgressHud();
        infoEventoByEid
                .enqueue(new Callback<InfoEvent>() {
            @Override
            public void onResponse(Call<InfoEvent> call, Response<InfoEvent> response) {
                // Skips all UI work if the activity finished or was destroyed while the request
                // was running.
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        setLayout(response.body());
                    } else {
                        // With an error response there is nothing to display, so the action chosen
                        // on the error dialog closes the screen.
                        showResponseError(
                                response,
                                new SingleActionListener() {
                                    @Override
                                    public void action(int position) {
                                        finish();
                                    }
                                }
                        );
                    }
                }
            }

            @Override
            public void onFailure(Call<InfoEvent> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }

    private void setLayout(InfoEvent infoEvent) {
        // Removes earlier speaker blocks so that a second call does not duplicate them.
        speakerLayout.removeAllViews();
        programTextView.setText(Utils.htmlString(infoEvent.getEventrules()));
        luogo.setText(infoEvent.getLocationFromEvenue());
        // A digital event blanks the address rather than formatting one from getVenue().
        if(infoEvent.isDigitale()){
            addressTextView.setText("");
        }else {
            addressTextView.setText(infoEvent.getVenue().addressEventFormat());
        }
        setSpeakerViews(infoEvent.getPresenters());
    }

    private void setSpeakerViews(List<Speaker> presenters) {
        for(Speaker speaker : presenters){
            speakerLayout.addView(createPresenterView(speaker));
        }
    }

    /**
     * Builds one speaker block stacked vertically with a 20dp top margin: level and country, the
     * name in upper case, a fixed-size photo and the HTML bio.
     */
    private LinearLayout createPresenterView(Speaker speaker){

        LinearLayout presenterLayout = new LinearLayout(getBaseContext());
        presenterLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        linearParams.topMargin = (int) DimenUtils.fromDpToPx(20, getResources());
        presenterLayout.setLayoutParams(linearParams);

        AppCompatTextView relation = new AppCompatTextView(getBaseContext());
        relation.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.blueapp));
        relation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        relation.setTypeface(ResourcesCompat.getFont(getBaseContext(), R.font.gotham_light));
        relation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        relation.setText(speaker.getAmwaylevel() + " | " + speaker.getCountry());

        presenterLayout.addView(relation);

        AppCompatTextView nome = new AppCompatTextView(getBaseContext());
        nome.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.dark_blueapp));
        nome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        nome.setTypeface(ResourcesCompat.getFont(getBaseContext(), R.font.gotham_bold));
        nome.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        nome.setText((speaker.getFullName().toUpperCase()));
        // The top margin is set on the params object already attached by setLayoutParams, which
        // takes effect because the view has not been laid out yet.
        LinearLayout.LayoutParams nomeParam = (LinearLayout.LayoutParams) nome.getLayoutParams();
        nomeParam.topMargin = (int) DimenUtils.fromDpToPx(15, getResources());

        presenterLayout.addView(nome);


        ImageView imageView = new ImageView(getBaseContext());
        // The photo is the screen width minus 20dp, and its height follows IMG_RATE. For example,
        // a 1080px screen at density 3 gives 1080 - 60 = 1020px wide and 1122px tall.
        int displayWidth = (int) (getResources().getDisplayMetrics().widthPixels - DimenUtils.fromDpToPx(20, getResources()));
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                displayWidth,
                (int) (displayWidth * IMG_RATE)
        ));
        LinearLayout.LayoutParams paramsImg = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        paramsImg.topMargin = (int) DimenUtils.fromDpToPx(15, getResources());
        presenterLayout.addView(imageView);

        // Glide loads the picture asynchronously into the already sized view.
        Glide.with(getBaseContext()).load(speaker.getUrlProfilepic()).into(imageView);

        AppCompatTextView descrizione = new AppCompatTextView(getBaseContext());
        descrizione.setTextColor(Color.BLACK);
        descrizione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        descrizione.setTypeface(ResourcesCompat.getFont(getBaseContext(), R.font.gotham_light));
        descrizione.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        descrizione.setText(Utils.htmlString(speaker.getBio()));
        LinearLayout.LayoutParams descParm = (LinearLayout.LayoutParams) descrizione.getLayoutParams();
        descParm.topMargin = (int) DimenUtils.fromDpToPx(10, getResources());

        presenterLayout.addView(descrizione);

        return presenterLayout;
    }

    private void bindViews() {
        luogo = findViewById(R.id.luogo);
        programTextView = findViewById(R.id.programTextView);
        addressTextView = findViewById(R.id.addressTextView);
        speakerLayout = findViewById(R.id.speakerLayout);

        headerTitle = findViewById(R.id.headerTitle);
        leftHeaderButton = findViewById(R.id.leftIcon);
        carrelloButton = findViewById(R.id.carrello);
    }

    protected void setBack() {
        leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs ActivityBase's back handling from inside the anonymous listener.
                DescrizioneEventoActivity.super.onBackPressed();
            }
        });
    }
}
