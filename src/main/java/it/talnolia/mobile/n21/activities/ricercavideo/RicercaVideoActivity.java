/*
 * Video search screen made of a text field, a category spinner and a result list. On creation it
 * loads the category names from the server into the spinner, with the localized "tutte" entry
 * first. search() runs when a spinner entry is chosen or when typing pauses for 400 ms. It sends
 * the current term, the logged user's id and the chosen category together, then shows the returned
 * videos or the empty message. The two inputs share state through currentTerm and
 * taxonomySelected, so each search uses the latest value of both.
 */
package it.talnolia.mobile.n21.activities.ricercavideo;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.ActivityBase;
import it.talnolia.mobile.n21.activities.NavBaseActivity;
import it.talnolia.mobile.n21.activities.RiproduttoreVideoActivity;
import it.talnolia.mobile.n21.adapters.VideoAdapter;
import it.talnolia.mobile.n21.dao.Video;
import it.talnolia.mobile.n21.dao.VideoTaxonomy;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.VideoSearchRequest;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RicercaVideoActivity extends NavBaseActivity {

    private RecyclerView recyclerView;
    private VideoAdapter videoAdapter;
    private AppCompatEditText searchEditText;
    private AppCompatTextView emptyLayout;
    private AppCompatSpinner taxonomySpinner;
    private ArrayAdapter<String> videoTaxonomyAdapert;
    /**
     * Text of the chosen spinner entry; null until the spinner reports a selection, and search()
     * sends a null category for it.
     */
    private String taxonomySelected = null;
    /**
     * Last accepted search term; null means the request carries no term, either before any typing
     * or after the field is emptied.
     */
    private String currentTerm = null;
    /**
     * Read once in onCreate from the logged user and sent with every search request.
     */
    private Integer uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into the base class's container, so bindViews must run after this or its
        // lookups find nothing.
        getLayoutInflater().inflate(R.layout.activity_lista_video, container);
        uid = userLogged.getId();
        bindViews();
        setBack();
        setSearch();
        // Must run before getVideoTaxonomies, whose callback fills videoTaxonomyAdapert.
        setTaxonomy();
        headerTitle.setText(getString(R.string.video));
        leftHeaderButton.setEnabled(true);
        // search() callbacks write to videoAdapter, so it is created here before the category load
        // that can lead to the first search.
        setRecyclerView();
        // onCreate makes no direct search call; the first search comes from the spinner selection
        // callback or from the throttle.
        getVideoTaxonomies();
    }

    private void setTaxonomy() {
        videoTaxonomyAdapert = new ArrayAdapter<>(getBaseContext(), R.layout.simple_spinner_dropdown_item, new ArrayList<>());
        taxonomySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the shown text, including the "tutte" entry; search() turns that entry
                // back into no category filter.
                taxonomySelected = parent.getAdapter().getItem(position).toString();
                search();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        taxonomySpinner.setAdapter(videoTaxonomyAdapert);
    }

    private void setSearch() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restarting on every edit means the timer only finishes once the text has stayed
                // unchanged for 400 ms.
                throttle.cancel();
                throttle.start();
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard as soon as the field loses focus.
                if (!hasFocus) {
                    ActivityBase.hideKeyboardFrom(getBaseContext(),
                            searchEditText);

                }
            }
        });
    }

    private void getVideoTaxonomies() {
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getVideotaxonomy().enqueue(new Callback<List<VideoTaxonomy>>() {
            @Override
            public void onResponse(Call<List<VideoTaxonomy>> call, Response<List<VideoTaxonomy>> response) {
                // Skips the response once the activity is going away, so no view or adapter of a
                // closing screen is touched.
                if (isDestroyed() || isFinishing())
                    return;
                if (response.isSuccessful()) {
                    // Clearing first keeps a repeated load from appending the same categories
                    // twice.
                    videoTaxonomyAdapert.clear();
                    List<String> taxonomies = new ArrayList<>();
                    // The "all" entry always comes first, so position 0 never filters by category.
                    taxonomies.add(getString(R.string.tutte));
                    if (response.body() != null) {
                        for (VideoTaxonomy t : response.body()) {
                            taxonomies.add(t.getTaxonomy());
                        }
                    }
                    videoTaxonomyAdapert.addAll(taxonomies);
                    // The empty message appears when the server sends no categories, even though
                    // the spinner still holds the "tutte" entry.
                    showEmptyLayout(response.body() == null || response.body().isEmpty());
                } else {
                    // Non-success responses are passed to the shared error handler, which hands
                    // back the error to show.
                    NetworkErrorHandler.getInstance().errorHandler(response, (code, error) -> showResponseError(error, null));
                }
            }

            @Override
            public void onFailure(Call<List<VideoTaxonomy>> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;
                showResponseFailure(null);
            }
        });
    }


    private void bindViews()
    {
        searchEditText = findViewById(R.id.searchEditText);
        emptyLayout = findViewById(R.id.emptyLayout);
        recyclerView = findViewById(R.id.recyclerView);
        taxonomySpinner = findViewById(R.id.taxonomySpinner);

    }

    @Override
    protected void setBack() {
        // The header's left button goes back through the superclass's onBackPressed.
        leftHeaderButton.setOnClickListener(
                view -> RicercaVideoActivity.super.onBackPressed()
        );
    }

    /**
     * Finishes 400 ms after start; the 300 ms tick interval has no effect because onTick is empty.
     */
    private CountDownTimer throttle = new CountDownTimer(400,300) {
        @Override
        public void onTick(long millisUntilFinished) { }

        @Override
        public void onFinish() {
            // Three or more characters become the term, an empty field clears it, and one or two
            // characters do nothing. For example, "ab" leaves the previous results, "abc" searches
            // for "abc", and deleting everything searches with no term.
            if(searchEditText.getText().toString().length() > 2)
            {
                currentTerm = searchEditText.getText().toString();
                search();
            }
            else if(searchEditText.getText().toString().isEmpty())
            {
                currentTerm = null;
                search();
            }

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending search from firing while the screen is paused; after resuming, a new
        // edit is needed to start it again.
        throttle.cancel();
    }

    private void setRecyclerView()
    {
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL));
        videoAdapter = new VideoAdapter(new VideoAdapter.VideoListener() {
            @Override
            public void onVideoClick(Video video) {
                    // Tapping a row opens the player with the video's getVimeoembed value.
                    startActivity(RiproduttoreVideoActivity.openRiproduttoreVideo(RicercaVideoActivity.this,
                    video.getVimeoembed()));
            }

            @Override
            public void onShareVideoClick(Video video) {
                openShareLink(video.createUrlShare());
            }
        });
        recyclerView.setAdapter(videoAdapter);
    }

    private void search()
    {
        // Maps the "tutte" entry, compared without case, and the no-selection state to a null
        // category. Selecting "Tutte" therefore sends null, while any other name is sent as shown.
        String t = taxonomySelected == null || taxonomySelected.equalsIgnoreCase(getString(R.string.tutte)) ? null : taxonomySelected;
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).searchVideo(new VideoSearchRequest(currentTerm,uid,t)).enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Call<List<Video>> call, Response<List<Video>> response) {
                if (isDestroyed() || isFinishing())
                    return;
                if (response.isSuccessful()) {
                    // The body goes to the adapter as returned; emptiness, including a null body,
                    // is judged separately on the next line.
                    videoAdapter.submitList(response.body());
                    showEmptyLayout(response.body() == null || response.body().isEmpty());
                } else {
                    NetworkErrorHandler.getInstance().errorHandler(response, (code, error) -> showResponseError(error, null));
                }
            }

            @Override
            public void onFailure(Call<List<Video>> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;
                showResponseFailure(null);
            }
        });
    }

    private void showEmptyLayout(boolean show)
    {
        // INVISIBLE hides the message but keeps its space in the layout.
        emptyLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
