/*
 * Shows an about screen inside the base navigation layout. It binds the views, sets the back
 * action and header title, lists the AboutOprion constants in a vertical RecyclerView and shows
 * the build version name. Tapping a row opens that constant's URL through openUrl. The adapter and
 * the click handler both index AboutOprion.values() by position, so rows appear in the order the
 * constants are declared.
 */
package it.talnolia.mobile.n21.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.BuildConfig;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.application.ApplicationController;

public class AboutActivity extends NavBaseActivity {

    private AppCompatTextView appversion;
    private ImageView backgroundImg;
    private RecyclerView aboutRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before bindViews, because findViewById only finds views once this layout is
        // attached to the inherited container.
        getLayoutInflater().inflate(R.layout.activity_about, container);

        bindViews();
        setBack();
        headerTitle.setText(getString(R.string.about_title));
        setRecyclerView();
        // A version name of "1.2" is shown as "V. 1.2".
        appversion.setText("V. " + BuildConfig.VERSION_NAME);

    }

    private void setRecyclerView() {
        aboutRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false));
        aboutRecyclerView.setAdapter(new AboutAdapter());
    }

    private void bindViews() {
        appversion=findViewById(R.id.appVersion);
        backgroundImg= findViewById(R.id.backgroundImg);
        aboutRecyclerView = findViewById(R.id.aboutRecyclerView);
        // Size the background image relative to the screen height
        float factor =  getResources().getDisplayMetrics().heightPixels * 0.389f;
        // With a 2000 px tall screen the factor is 778.0, so the height is 778 and the width is
        // (int) 781.03, which is 781.
        backgroundImg.getLayoutParams().height=(int)factor;
        backgroundImg.getLayoutParams().width=(int) (factor*1.0039f);
    }

    private class AboutAdapter extends RecyclerView.Adapter<AboutAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout's root must be an AppCompatTextView, because ViewHolder casts
            // itemView to it.
            return new ViewHolder(getLayoutInflater().inflate(R.layout.about_row,parent,false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.titolo.setText(AboutOprion.values()[position].getTitolo());
        }

        @Override
        public int getItemCount() {
            // One row per constant, so four rows.
            return AboutOprion.values().length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private AppCompatTextView titolo;

            public ViewHolder(View itemView) {
                super(itemView);
                titolo = (AppCompatTextView) itemView;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resolves the tapped row with the same position-to-constant mapping that
                        // onBindViewHolder used for its title.
                        AboutOprion opzione = AboutOprion.values()[getAdapterPosition()];
                        openUrl(opzione.getUrl(),false);
                    }
                });
            }
        }
    }

    public enum AboutOprion {

        /**
         * This URL comes from a string resource and is read once, when the enum class is first
         * initialized.
         */
        TERMINI_CONDIZIONI("Termini e condizioni", ApplicationController.getInstance().getString(R.string.tec_url)),
        INFORMATIVA_PRIVACY("Informativa Privacy", "https://static.app.example/informativa.html"),
        CHI_SIAMO("Chi siamo", "https://static.app.example/chi-siamo.html"),
        SITO("Vai al sito", "https://app.example/#!/");

        private String titolo;
        private String url;

        AboutOprion(String titolo, String url) {
            this.titolo = titolo;
            this.url = url;
        }

        public String getTitolo() {
            return titolo;
        }

        public String getUrl() {
            return url;
        }

    }

}
