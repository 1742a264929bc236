/*
 * Shows the tracks of one album for a guest share session stored in SharedPreferences. It extends
 * ActivityBase and binds its own header, logout and swipe views. Each onResume and each
 * swipe-to-refresh repeats the share login with the stored share code. On success it reads the
 * stored Share again, finds the intent's album in that Share's list with indexOf, and rebuilds the
 * track list from the fresh copy. If the album is no longer listed, it shows a dialog and then
 * finishes. Tapping a track hands all of the album's valid seeks to MusicLibrary and opens
 * MusicPlayerOspiteActivity.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.adapters.PlayListAdapter;
import it.talnolia.mobile.n21.adapters.PlayListAdapterListener;
import it.talnolia.mobile.n21.dao.CollectionN21;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.mediaplayer.MusicLibrary;
import it.talnolia.mobile.n21.network.request.ShareLoginRequest;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.utils.LoginListener;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.UtenteLoggato;

public class PlayListOspiteActivity extends ActivityBase {

    protected TextView headerTitle;

    protected ImageView leftHeaderButton;

    protected ImageView logoutButton;

    protected TextView offLineLabel;
    protected SwipeRefreshLayout swipeRefreshLayout;

    private PlayListAdapter playListAdapter;

    private RecyclerView traccieAlbumRecyclerView;
    private Share userShare;

    /**
     * The extra key "album" must match the key read back in refreshAlbums.
     */
    public static Intent openPlayListOspite(Context context, CollectionN21 item) {
        return new Intent(context, PlayListOspiteActivity.class)
                .putExtra("album", (Parcelable) item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_list_ospite);
        bindViews();
        headerTitle.setText(getString(R.string.libreria));
        setLogout();
        setBack();
        setSwipeRefresh();
        // This must be set here, because onResume runs after onCreate and reads its share code.
        userShare = SharedPreferencesManager.getInstance().getOspiteLogged(getBaseContext());
    }

    private void setBack() {
        leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setLogout() {

        logoutButton.setImageResource(R.drawable.logout_icon);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAction();
            }
        });
    }

    private void setRecyclerViewBrani(CollectionN21 albumN21) {
        // A null album finishes the activity instead of building an empty list.
        if (albumN21 == null) {
            finish();
            return;
        }
        // No image URL is passed to the adapter, and the final true flag differs from the call in
        // PlayListActivityNav; the tapped seek's own imgUrl is used below.
        playListAdapter = new PlayListAdapter(albumN21.getValidSeeks(), null, albumN21.getTitle(), new PlayListAdapterListener() {
            @Override
            public void onClick(Trackseek trackSeek, String imgUrl) {
                // The whole list of valid seeks is loaded, not only the tapped track.
                MusicLibrary.getInstance().loadOspitePlaylist(albumN21.getValidSeeks());
                startActivity(MusicPlayerOspiteActivity.createIntentPlayActivity(getBaseContext(), trackSeek, imgUrl));
            }
        },true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getBaseContext(),RecyclerView.VERTICAL);
        // This method runs again on every refresh, so the count check stops dividers from stacking
        // up.
        if (traccieAlbumRecyclerView.getItemDecorationCount() == 0)
            traccieAlbumRecyclerView.addItemDecoration(dividerItemDecoration);
        traccieAlbumRecyclerView.setAdapter(playListAdapter);
    }

    private void bindViews() {
        traccieAlbumRecyclerView = findViewById(R.id.traccieAlbumRecyclerView);
        headerTitle = findViewById(R.id.headerTitle);
        leftHeaderButton = findViewById(R.id.leftIcon);
        // The logout action is bound to the header view with id carrello; setLogout changes its
        // icon.
        logoutButton = findViewById(R.id.carrello);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
    }

    private void setSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe uses the same refresh path as onResume, with the share code from the
                // latest stored Share.
                refreshAlbums(userShare.getSharecode());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The album list is refreshed each time the activity comes to the front, including the
        // first time after onCreate.
        refreshAlbums(userShare.getSharecode());
    }

    private void refreshAlbums(String shareCode) {
        ShareLoginRequest shareLoginRequest = new ShareLoginRequest(shareCode);
        postLoginComeOspite(getString(R.string.updateting_ospite_albums_hud), shareLoginRequest, new LoginListener() {
            @Override
            public void onLoginSuccess(UtenteLoggato utenteLoggato) {
                // Every callback stops the spinner, whether the refresh came from a swipe or from
                // onResume.
                swipeRefreshLayout.setRefreshing(false);
                // Read again from SharedPreferences after login, so the list searched below is the
                // one stored now.
                userShare = SharedPreferencesManager.getInstance().getOspiteLogged(getBaseContext());
                CollectionN21 album = getIntent().getExtras().getParcelable("album");
                // indexOf matches by CollectionN21 equals; -1 means the intent's album is no
                // longer among the share's albums.
                int index = userShare.getAlbums().indexOf(album);
                if (index != -1) {
                    setRecyclerViewBrani(userShare.getAlbums().get(index));
                } else {
                    // The activity finishes only after the user closes the dialog.
                    showInfoDialog(getString(R.string.warning), getString(R.string.album_scaduto), getString(R.string.chiudi), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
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
