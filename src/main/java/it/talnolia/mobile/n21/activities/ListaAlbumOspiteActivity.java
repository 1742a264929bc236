/*
 * Lists the albums of a guest share session, starting from the Share object saved in shared
 * preferences. The code logs in again with the share code on every resume and on pull-to-refresh
 * to reload the albums. On a successful login it reads the guest back from preferences instead of
 * using the callback's UtenteLoggato argument, then refills the adapter and toggles the empty
 * label against the album list. Tapping an album opens the guest playlist screen for it, and the
 * header's right-hand icon is turned into a logout button.
 */
package it.talnolia.mobile.n21.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.talnolia.mobile.n21.MediaInterface;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.AlbumAdapter;
import it.talnolia.mobile.n21.adapters.BaseRicyclerViewListener;
import it.talnolia.mobile.n21.dao.CollectionN21;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.network.request.ShareLoginRequest;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.utils.LoginListener;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.UtenteLoggato;

import java.util.List;

public class ListaAlbumOspiteActivity extends ActivityBase {

    private RecyclerView albumRecyclerView;
    private AlbumAdapter albumAdapter;
    /**
     * Loaded in onCreate and replaced with the copy from preferences after each successful
     * refresh; its share code is the key for every refresh.
     */
    private Share userShare;
    /**
     * These header and state views are bound from this screen's own layout in bindViews.
     */
    protected TextView headerTitle;
    protected ImageView leftHeaderButton;
    protected ImageView logoutButton;
    protected TextView offLineLabel;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected TextView emptyAlbumLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_album_ospite);

        bindViews();

        userShare = SharedPreferencesManager.getInstance().getOspiteLogged(getBaseContext());

        headerTitle.setText(getString(R.string.libreria));
        leftHeaderButton.setVisibility(View.GONE);
        setRecyclerViewBrani();
        setSwipeRefresh();
        setLogout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The refresh runs in onResume, so it happens when the screen first appears and on each
        // return to it. Until the first refresh finishes, the list shows the albums stored in
        // preferences.
        refreshAlbums(userShare.getSharecode());
    }

    private void setSwipeRefresh(){

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Uses the share code of the current userShare, which may already have been
                // replaced by an earlier refresh.
                refreshAlbums(userShare.getSharecode());
            }
        });
    }

    private void setLogout() {
        // The view with id carrello becomes the logout button here, with its own icon and click
        // action.
        logoutButton.setImageResource(R.drawable.logout_icon);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAction();
            }
        });
    }

    private void setRecyclerViewBrani(){
        albumAdapter = new AlbumAdapter(new BaseRicyclerViewListener<MediaInterface>() {
            @Override
            public void onRowClick(MediaInterface item, int position) {
                // The rows come from userShare.getAlbums(), so each item is cast back to
                // CollectionN21 to open its playlist.
                startActivity(PlayListOspiteActivity.openPlayListOspite(getBaseContext(), (CollectionN21) item));
            }
        }, false, true);
        DividerItemDecoration itemDecor = new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL);
        albumRecyclerView.addItemDecoration(itemDecor);
        // The raw List cast lets the album list go to an adapter typed for MediaInterface. The
        // empty label is not updated here, only after a refresh.
        albumAdapter.setLista((List) userShare.getAlbums());
        albumRecyclerView.setAdapter(albumAdapter);
    }

    private void bindViews() {
        albumRecyclerView = findViewById(R.id.albumRecyclerView);
        headerTitle       = findViewById(R.id.headerTitle);
        leftHeaderButton  = findViewById(R.id.leftIcon);
        logoutButton      = findViewById(R.id.carrello);
        swipeRefreshLayout= findViewById(R.id.swipeRefreshLayout);
        emptyAlbumLabel   =findViewById(R.id.emptyAlbumLabel);
    }

    private void refreshAlbums(final String sharecode){
        ShareLoginRequest loginRequest = new ShareLoginRequest(sharecode);
        postLoginComeOspite(getString(R.string.updateting_ospite_albums_hud), loginRequest, new LoginListener() {
            @Override
            public void onLoginSuccess(UtenteLoggato userLoggato) {
                // Each of the three outcomes stops the swipe spinner, so it never stays on
                // whichever way the login ends.
                swipeRefreshLayout.setRefreshing(false);
                userShare = SharedPreferencesManager.getInstance().getOspiteLogged(getBaseContext());
                // If the adapter does not exist yet, setRecyclerViewBrani builds it from the new
                // userShare; that path does not update the empty label or the list's visibility.
                if(albumAdapter != null) {
                    albumAdapter.setLista((List) userShare.getAlbums());
                    // For example, a null or empty album list shows the label and hides the list,
                    // while one or more albums do the opposite.
                    boolean isAlbumSiNonVuoti = userShare.getAlbums() != null && !userShare.getAlbums().isEmpty();
                    emptyAlbumLabel.setVisibility(isAlbumSiNonVuoti ? View.GONE : View.VISIBLE);
                    albumRecyclerView.setVisibility(isAlbumSiNonVuoti ? View.VISIBLE : View.GONE);
                }else{
                    setRecyclerViewBrani();
                }
            }

            @Override
            public void onLoginFail(ErrorObject errorObject) {
                swipeRefreshLayout.setRefreshing(false);
                showResponseError(errorObject, null);
            }

            @Override
            public void networkFail() {
                swipeRefreshLayout.setRefreshing(false);
                showResponseFailure(null);
            }
        });
    }
}
