/*
 * Displays a leader received as a Serializable intent extra, showing their name, title and
 * country, photo and HTML bio, and finishes at once if the extra is missing.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Leader;
import it.talnolia.mobile.n21.utils.Utils;

public class DettagliLeaderActivity extends ActivityBase {

    public static final String LEADER = "leader";
    private Leader leader;

    private TextView description;
    private TextView name;
    private TextView headerTitle;
    private TextView livello;
    private ImageView photo;
    private ImageView leftHeaderButton;
    private ImageView carrelloButton;

    /**
     * The leader travels in the intent as a Serializable under LEADER and is read back in onCreate
     * with the same key.
     */
    public static Intent open(Context context, Leader leader){
        return new Intent(context, DettagliLeaderActivity.class).putExtra(LEADER, leader);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettagli_leader);
        leader = (Leader) getIntent().getExtras().getSerializable(LEADER);
        // Finishing before bind() means no view is touched when there is no leader to show.
        if(leader == null){
            finish();
            return;
        }
        bind();
        setBack();
        headerTitle.setText(getString(R.string.dettagli_leader));
        carrelloButton.setVisibility(View.GONE);
        setContent();
    }

    private void setContent() {
        name.setText(leader.getNomeECognome());
        livello.setText(leader.getTitoloEPaese());
        // Glide shows the placeholder until the image loads, then cross-fades to it.
        Glide.with(photo.getContext())
                .load(leader.getImgurl())
                .placeholder(R.drawable.placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photo);
        description.setText(Utils.htmlString(leader.getBio()));
    }

    private void bind() {
        description = findViewById(R.id.leaderDescription);
        name = findViewById(R.id.name);
        livello = findViewById(R.id.livello);
        photo = findViewById(R.id.photo);

        headerTitle = findViewById(R.id.headerTitle);
        leftHeaderButton = findViewById(R.id.leftIcon);
        carrelloButton = findViewById(R.id.carrello);
    }

    protected void setBack() {
        leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs ActivityBase's back handling from inside the anonymous listener.
                DettagliLeaderActivity.super.onBackPressed();
            }
        });
    }
}
