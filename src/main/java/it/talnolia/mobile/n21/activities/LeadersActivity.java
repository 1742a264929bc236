/*
 * Shows leaders fetched from the server in a vertical list with dividers; a pull-to-refresh
 * reloads the list, and tapping a row opens that leader's detail screen. The request in flight is
 * kept in a field so onStop can cancel it when the activity is finishing. When a call is
 * cancelled, onFailure shows no error. The empty-state label appears when a successful response
 * has a null or empty body.
 */
package it.talnolia.mobile.n21.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.BaseRicyclerViewListener;
import it.talnolia.mobile.n21.adapters.LeaderAdapter;
import it.talnolia.mobile.n21.dao.Leader;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LeadersActivity extends NavBaseActivity {

    private LeaderAdapter leadersAdapter;
    private RecyclerView leadersRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noLeadersTextView;
    /**
     * Holds only the latest request: each call to getLeadersFromServer overwrites it, so onStop
     * can cancel only the most recent one.
     */
    private Call<List<Leader>> call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_leaders, container);

        bindViews();
        setListeners();
        setRecyclerView();
        setBack();
        headerTitle.setText(getString(R.string.leaders));
        getLeadersFromServer();
    }

    @Override
    protected void setBack() {
        // The back arrow runs the parent class's back handling.
        leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeadersActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The call is cancelled only when the activity is finishing; a stop from moving to the
        // background leaves the request running, and its result still fills the list.
        if(call != null && isFinishing()){
            call.cancel();
        }
    }

    private void setListeners() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because the progress HUD shown by
                // getLeadersFromServer marks the loading instead.
                swipeRefreshLayout.setRefreshing(false);
                getLeadersFromServer();
            }
        });
    }

    private void getLeadersFromServer() {
        showProgressHud();
        call = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getLeaders();
        call.enqueue(new Callback<List<Leader>>() {
            @Override
            public void onResponse(Call<List<Leader>> call, Response<List<Leader>> response) {
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful()) {
                        // The body goes to the adapter as it is, even when it is null or empty;
                        // the next line handles the empty case.
                        leadersAdapter.submitList(response.body());
                        // INVISIBLE rather than GONE, so the label keeps its space in the layout
                        // whether or not it is shown.
                        noLeadersTextView.setVisibility(response.body() == null || response.body().isEmpty() ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        showResponseError(response, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Leader>> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    // A call cancelled in onStop also ends up here, and cancelled calls show no
                    // failure message.
                    if (!call.isCanceled()) {
                        showResponseFailure(null);
                    }
                }
            }
        });
    }

    private void setRecyclerView(){
        leadersRecyclerView.addItemDecoration(new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL));
        leadersAdapter = new LeaderAdapter(new BaseRicyclerViewListener<Leader>() {
            @Override
            public void onRowClick(Leader item, int position) {
                // The intent is built with the application context and started from this activity.
                startActivity(DettagliLeaderActivity.open(getApplicationContext(), item));
            }
        });
        leadersRecyclerView.setAdapter(leadersAdapter);
    }

    private void bindViews() {
        leadersRecyclerView = findViewById(R.id.leadersRecyclerView);
        swipeRefreshLayout  = findViewById(R.id.swiperefresh);
        noLeadersTextView   = findViewById(R.id.noLeadersTextView);
    }

}
