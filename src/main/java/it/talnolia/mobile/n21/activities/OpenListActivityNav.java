/*
 * Shows two OpenFragment lists, one set to OFFLINE and one to ONLINE, under a tab bar, and picks
 * which to show from counters fetched from the server. onCreate inflates the layout into the base
 * container, wires the listeners, tags both fragments, hides the online one and then requests the
 * counters. When the counters arrive, the tab bar is visible only if both kinds exist, a tab is
 * selected and the matching fragment is asked for getOpens(0); with no data, an empty label
 * replaces both fragments. The openCounters field is shared by the response callback and the tab
 * listener. Search text always goes to the fragment mapped to the selected tab: position 0 is
 * offline, any other position is online.
 */
package it.talnolia.mobile.n21.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.fragments.OpenFragment;
import it.talnolia.mobile.n21.network.NetWorkErrorInterface;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.network.response.OpenCounters;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpenListActivityNav extends NavBaseActivity {

    private AppCompatEditText searchEditText;
    private TabLayout tabbar;
    private TabItem dalVivoTab;
    private TabItem onlineTab;
    private OpenFragment openOnlineFragment;
    private OpenFragment openOfflineFragment;
    /**
     * Stays null until a successful response; both the callback and the tab listener treat null
     * the same as no data available.
     */
    private OpenCounters openCounters;
    private AppCompatTextView emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_open_list, container);
        bind();
        setBack();
        headerTitle.setText(getString(R.string.open_calendar));
        leftHeaderButton.setEnabled(true);

        openOfflineFragment = (OpenFragment) getSupportFragmentManager().findFragmentById(R.id.offlineFragment);
        openOnlineFragment = (OpenFragment) getSupportFragmentManager().findFragmentById(R.id.onlineFragment);

        openOfflineFragment.setTipo(OpenFragment.OFFLINE);
        openOnlineFragment.setTipo(OpenFragment.ONLINE);
        // Only the offline fragment starts visible, which matches tab position 0 and the default
        // result of getTabPositionByCounterExisting.
        getSupportFragmentManager().beginTransaction().hide(openOnlineFragment).commit();

        // Runs after the fragments are looked up and tagged, because the response callback uses
        // them.
        getOpenCounters();
    }

    private void showTabByCountersResponse() {
        // Null counters also hide the tab bar, so the user can only switch tabs when both kinds of
        // content exist.
        tabbar.setVisibility((openCounters != null && openCounters.hasBoth()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns 1, the online tab, only when the counters exist, do not have both kinds, and have
     * online but not live; for example hasLive false and hasOnline true gives 1. Every other case
     * gives 0, including null counters.
     */
    private int getTabPositionByCounterExisting() {

        if (openCounters != null && !openCounters.hasBoth()) {
            if (!openCounters.hasLive() && openCounters.hasOnline()) {
                return 1;
            } else {
                return 0;
            }
        }
        return 0;
    }

    private void getOpenCounters() {
        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        Call<OpenCounters> call = networkInterface.getOpenCounters();
        showProgressHud();
        call.enqueue(new Callback<OpenCounters>() {
            @Override
            public void onResponse(Call<OpenCounters> call, Response<OpenCounters> response) {
                // The callback can arrive after the activity is closing, so all UI work is skipped
                // in that case.
                if (isDestroyed() || isFinishing()) return;
                dismissProgressHud();
                if (response.isSuccessful()) {
                    openCounters = response.body();
                    showTabByCountersResponse();
                    if (openCounters == null || openCounters.noDataAvailable()) {
                        hideAll();
                    } else {
                        // A change of selected tab goes through onTabSelected and showViewFor,
                        // which swaps the visible fragment and hides the empty label. Reselecting
                        // the current tab goes to onTabReselected, which does nothing here.
                        tabbar.getTabAt(getTabPositionByCounterExisting()).select();
                        // Calls getOpens(0) on the fragment for the tab selected on the line
                        // above.
                        getOpenFragmentByTab().getOpens(0);
                    }
                } else {
                    // A non-success status is passed to the shared handler, which gives back an
                    // error object to show.
                    NetworkErrorHandler.getInstance().errorHandler(response, new NetWorkErrorInterface() {
                        @Override
                        public void decodeNetWorkErrorListener(Integer errorCode, ErrorObject errorObject) {
                            showResponseError(errorObject, null);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<OpenCounters> call, Throwable t) {
                if (isDestroyed() || isFinishing()) return;
                dismissProgressHud();
                showResponseFailure(null);

            }
        });
    }


    /**
     * The same position-to-fragment mapping as showViewFor, so the search listener and the loads
     * target the visible list.
     */
    private OpenFragment getOpenFragmentByTab() {
        return tabbar.getSelectedTabPosition() == 0 ? openOfflineFragment : openOnlineFragment;
    }

    private void bind() {
        searchEditText = findViewById(R.id.searchEditText);
        tabbar = findViewById(R.id.tabBar);
        dalVivoTab = findViewById(R.id.dalVivoTab);
        onlineTab = findViewById(R.id.onlineTab);
        emptyLayout = findViewById(R.id.emptyLayout);

        tabbar.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // With no usable counters, every tab selection keeps both lists hidden and the
                // empty label shown.
                if (openCounters == null || openCounters.noDataAvailable()) {
                    hideAll();
                } else {
                    showViewFor(tab);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text goes back to the unfiltered getOpens(0). Any other text sends
                // the whole current string to getOpensFiltrati on each change.
                if(s.toString().isEmpty()){
                    getOpenFragmentByTab().getOpens(0);
                }else{
                    getOpenFragmentByTab().getOpensFiltrati(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The keyboard is hidden when the field loses focus.
                    hideKeyboardFrom(getBaseContext(), searchEditText);
                }
            }
        });
    }


    /**
     * Hides one fragment and shows the other in a single transaction. A fragment is only asked to
     * load when hasData is false, so switching back to a filled tab triggers no request.
     */
    private void showViewFor(TabLayout.Tab tab) {
        getSupportFragmentManager().beginTransaction()
                .hide(tab.getPosition() == 0 ? openOnlineFragment : openOfflineFragment)
                .show(tab.getPosition() == 0 ? openOfflineFragment : openOnlineFragment)
                .commit();
        if(!getOpenFragmentByTab().hasData()){
            getOpenFragmentByTab().getOpens(0);
        }
        emptyLayout.setVisibility(View.GONE);
    }


    /**
     * Used when the counters are null or report no data. Both fragments are hidden whatever the
     * selected tab.
     */
    private void hideAll() {
        getSupportFragmentManager().beginTransaction()
                .hide(openOnlineFragment)
                .hide(openOfflineFragment)
                .commit();
        emptyLayout.setVisibility(View.VISIBLE);
    }
}
