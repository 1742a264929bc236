/*
 * Shows a paged list of items of one of two kinds, chosen by tipo, and lets the user open a route,
 * a link, a description or a flyer for each. setTipo must run before any load or reset, because it
 * builds the scroll listener and adapter that getOpens, getOpensFiltrati and resetState use.
 * Scrolling to the end requests the next page of 20 through getOpens, which adds results to
 * openList until a short page stops pagination. getOpensFiltrati instead replaces what is shown
 * with search results. Callbacks stop early once the fragment is going away, and the host activity
 * is cast to ActivityBase for dialogs, progress and links.
 */
package it.talnolia.mobile.n21.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.ActivityBase;
import it.talnolia.mobile.n21.adapters.OpenAdapter;
import it.talnolia.mobile.n21.dao.Open;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetWorkErrorInterface;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.SearchRequest;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.utils.EndlessRecyclerViewScrollListener;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment che mostra online e live
 *
 */
public class OpenFragment extends Fragment {
    /**
     * Argument key under which newInstance stores tipo.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * OFFLINE maps to the "live" type and to map navigation; any other value of tipo is treated as
     * online.
     */
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;

    /**
     * Page size, and also the threshold below which a returned page ends pagination.
     */
    public static final int PAGINAZIONE = 20;

    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;
    /**
     * Set after each successful getOpens response and checked in onLoadMore to skip further
     * requests.
     */
    private boolean stopPagination =false;
    /**
     * Last page requested by scrolling; resetState puts it back to 0.
     */
    private int pagina = 0;

    private int tipo;

    /**
     * Pages accumulate here; it is cleared when a page 0 response arrives.
     */
    private List<Open> openList = new ArrayList<>();
    private RecyclerView opensRecyclerView;
    private OpenAdapter opensAdapter;
    private AppCompatTextView emptyLayout;

    /**
     * Last query passed to getOpensFiltrati.
     */
    public String searchString;

    /**
     * Read once in onCreate and passed to canShowDetails to decide between details and disclaimer.
     */
    private User userLogged;

    /**
     * tipo goes into the arguments Bundle so the fragment gets it back in onCreate after being
     * recreated.
     */
    public static OpenFragment newInstance(int tipo) {
        OpenFragment fragment = new OpenFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, tipo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments tipo stays 0, which is OFFLINE.
            tipo = getArguments().getInt(ARG_PARAM1);
        }
        userLogged = SharedPreferencesManager.getInstance().getUserLogged(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_open, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindviews(view);
    }


    /**
     * Type sent to the server: tipo 0 gives "live", tipo 1 (or any other value) gives "online".
     */
    private String getTypeAsString(){
        if (tipo==OFFLINE)
            return "live";
        return "online";
    }

    private void bindviews(@NonNull View view) {
        opensRecyclerView = view.findViewById(R.id.opensRecyclerView);
        emptyLayout = view.findViewById(R.id.emptyLayout);

    }

    private void setRecyclerView() {
        // The cast requires the RecyclerView to already have a LinearLayoutManager; otherwise it
        // throws ClassCastException.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager) opensRecyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        // Once a short page has arrived, further page numbers from the listener
                        // are ignored.
                        if (!stopPagination) {
                            pagina = page;
                            getOpens(pagina);
                        }
                    }
                };
        opensRecyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);

        opensAdapter = new OpenAdapter(new OpenAdapter.OpenListeners() {
            @Override
            public void openNavigatoreOLink(Open open) {
                if (tipo == OFFLINE) {
                    ((ActivityBase) getActivity()).openNavigatore(open.getVenue().getLat(),open.getVenue().getLng());
                } else {
                    // Online items the user may not see show their disclaimer in place of the
                    // link.
                    if (!open.canShowDetails(userLogged)) {
                        ((ActivityBase) getActivity()).showInfoDialog(getString(R.string.desclaimer),
                                open.getDisclaimer(),
                                getString(R.string.ok),
                                null);
                        return;
                    }
                    // An online item without a link does nothing.
                    if (open.getLink() != null)
                        ((ActivityBase) getActivity()).openUrl(open.getLink(), false);
                }
            }

            @Override
            public void openDettagli(Open open) {
                if (tipo == OFFLINE) {
                    ((ActivityBase) getActivity()).showInfoDialog(getString(R.string.descrizione),
                            open.getDescr(),
                            getString(R.string.ok),
                            null);
                } else {
                    // Same gate as for the link: a disclaimer is shown in place of the
                    // description.
                    if (!open.canShowDetails(userLogged)) {
                        ((ActivityBase) getActivity()).showInfoDialog(getString(R.string.desclaimer),
                                open.getDisclaimer(),
                                getString(R.string.ok),
                                null);
                        return;
                    }
                    ((ActivityBase) getActivity()).showInfoDialog(getString(R.string.descrizione),
                            open.getDescr(),
                            getString(R.string.ok),
                            null);
                }
            }

            // Flyers open the same way for both kinds.
            @Override
            public void openFlyer(Open open) {

                ((ActivityBase) getActivity()).openUrl(open.getFlyerUrl(),false);
            }

        });
        opensRecyclerView.setAdapter(opensAdapter);
    }


    /**
     * False until setTipo has created the adapter.
     */
    public boolean hasData() {
        return opensAdapter != null && opensAdapter.getItemCount() > 0;
    }


    //REQUEST PER LA PAGINAZIONE
    public void getOpens(Integer page) {
        // Example: page 1 asks for the range ini 20 to fin 40.
        int ini = page * PAGINAZIONE;
        int fin = (page + 1) * PAGINAZIONE;

        // A first-page request clears the adapter and scroll state before the call, so stale items
        // don't stay on screen.
        if (page == 0)
            resetState();

        Call<List<Open>> openPaginati = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getOpenPaginati(getTypeAsString(), ini, fin);
        ((ActivityBase) getActivity()).showProgressHud();

        openPaginati.enqueue(new Callback<List<Open>>() {
            @Override
            public void onResponse(Call<List<Open>> call, Response<List<Open>> response) {
                // Returns before touching views if the fragment or its activity is going away.
                if (getActivity() == null || isRemoving() || isDetached() || ((ActivityBase) getActivity()).isFinishing())
                    return;
                ((ActivityBase) getActivity()).dismissProgressHud();
                if (response.isSuccessful()) {
                    // The empty message is decided only from the first page.
                    if (page == 0) {
                        emptyLayout.setVisibility((response.body() != null && !response.body().isEmpty()) ? View.GONE : View.VISIBLE);
                        openList.clear();
                    }
                    openList.addAll(response.body());
                    ((OpenAdapter) opensRecyclerView.getAdapter()).submitList(openList);
                    // Example: a page of 20 keeps paging, while a page of 13 sets stopPagination.
                    stopPagination = response.body().size() < PAGINAZIONE;
                }  else {
                    // Non-2xx responses are decoded by the shared handler, which reports the error
                    // object to the activity.
                    NetworkErrorHandler.getInstance().errorHandler(response, new NetWorkErrorInterface() {
                        @Override
                        public void decodeNetWorkErrorListener(Integer errorCode, ErrorObject errorObject) {

                            ((ActivityBase) getActivity()).showResponseError(errorObject, null);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<List<Open>> call, Throwable t) {
                if (getActivity() == null || isRemoving() || isDetached() || ((ActivityBase) getActivity()).isFinishing())
                    return;
                ((ActivityBase) getActivity()).dismissProgressHud();
                ((ActivityBase) getActivity()).showResponseFailure( null);
            }
        });
    }

    //REQUEST PER LA RICERCA
    public void getOpensFiltrati(String searchString) {
        this.searchString = searchString;
        SearchRequest searchRequest = new SearchRequest(searchString);
        searchRequest.setType(getTypeAsString());

        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postOpensFiltrati(searchRequest).enqueue(new Callback<List<Open>>() {
            @Override
            public void onResponse(Call<List<Open>> call, Response<List<Open>> response) {
                // Search results bypass pagination and openList, and no progress indicator is
                // shown for this request.
                if (isRemoving() || isDetached() )
                    return;
                if (response.isSuccessful()) {
                    emptyLayout.setVisibility((response.body() != null && !response.body().isEmpty()) ? View.GONE : View.VISIBLE);
                    // The reset comes before the filtered list is submitted, so it clears only the
                    // previous contents.
                    resetState();
                    ((OpenAdapter) opensRecyclerView.getAdapter()).submitList(response.body());
                } else {
                    // Any unsuccessful search shows the empty message.
                    emptyLayout.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onFailure(Call<List<Open>> call, Throwable t) {
                if (getActivity() == null || isRemoving() || isDetached() || ((ActivityBase) getActivity()).isFinishing())
                    return;
                ((ActivityBase) getActivity()).showResponseFailure( null);
            }
        });
    }



    /**
     * Needs setTipo to have run first, since both the listener and the adapter are created there.
     */
    public void resetState() {
        endlessRecyclerViewScrollListener.resetState();
        opensAdapter.submitList(null);
        pagina=0;
    }

    public int getTipo() {
        return tipo;
    }

    /**
     * Rebuilds the adapter and scroll listener for the new kind and clears state; it loads
     * nothing, so a getOpens(0) call must follow.
     */
    public void setTipo(int tipo) {
        this.tipo = tipo;
        setRecyclerView();
        resetState();
    }
}
