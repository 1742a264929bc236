/*
 * Base screen for the app's navigation activities: it loads a shared layout with a header, cart
 * button, offline label, bottom bar and a side drawer list, and subclasses inflate their own
 * content into container after calling onCreate. onCreate reads the logged user from shared
 * preferences and, if it is missing or has no id, clears the session and goes to login before any
 * listener is set. The bottom bar and drawer rows start activities, and instanceof checks on the
 * current subclass decide which tab is highlighted and which screens are not reopened. The offline
 * label is refreshed on create, on resume and on each connectivity broadcast, while the cart badge
 * reads the static ApplicationController.itemInCart counter.
 */
package it.talnolia.mobile.n21.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.BuildConfig;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.Ntsorder;
import it.talnolia.mobile.n21.dao.Taxonomy;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.Trackseek;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.Utils;
import it.talnolia.mobile.n21.views.BottomNavigtionBar;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NavBaseActivity extends ActivityBase {
    /**
     * Row indexes in the side drawer, passed to openActivity as adapter position minus one, so the
     * order of the drawer string arrays must follow these values: adapter position 1 gives 0,
     * which is PROFILO.
     */
    public static final int PROFILO = 0;
    public static final int CARTE = 1;
    public static final int PROSSIMI_EVENTI = 2;
    public static final int LIBRERIA = 3;
    public static final int TICKET = 4;
    public static final int OPEN = 5;
    public static final int NEWS = 6;
    public static final int ACQUISTA = 7;
    public static final int SEGNI_VITALI = 8;
    public static final int LEADERS = 9;


    protected TextView offLineLabel;
    protected RecyclerView sideBarRecycleView;
    protected RelativeLayout container;
    protected ImageView leftHeaderButton;
    protected BottomNavigtionBar bottomNavigationBar;
    /**
     * Set in onCreate before the drawer adapter is built, because the adapter reads it when it is
     * created to pick its rows.
     */
    protected User userLogged;
    protected BroadcastReceiver mConnectionReceiver;
    protected TextView headerTitle;
    protected AppCompatTextView badgeCarrello;
    protected ImageView carrelloButton;
    protected RelativeLayout headerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_layout);
        bind();

        // bind() has already run at this point, so the layout fields are set even when the early
        // return below is taken.
        userLogged = SharedPreferencesManager.getInstance().getUserLogged(getBaseContext());
        // A user with no id counts as not logged in; the return skips all the listener and drawer
        // setup below.
        if (userLogged == null || userLogged.getId() == null) {
            SharedPreferencesManager.getInstance().logout(getBaseContext());
            goToLogin();
            return;
        }

        // The second value of the connectivity pair is read as "connected": true hides the offline
        // label, false shows it.
        offLineLabel.setVisibility(Utils.NetworkUtil.getConnectivityStatus(getBaseContext()).second ? View.GONE : View.VISIBLE);
        bottomNavigationBar.setListener(new BottomNavigtionBar.BottomNavigtionBarListener() {
            @Override
            public void onBottomBarAction(BottomNavigtionBar.BottomNavBar action) {
                switch (action){
                    case HOME:
                        // The two checks are independent: from the music player, Home is started
                        // and then the player finishes, so it does not stay behind the new screen;
                        // from any other screen the current activity stays in the back stack.
                        if(!(NavBaseActivity.this instanceof HomeActivity))
                            startActivity(new Intent(NavBaseActivity.this, HomeActivity.class));
                        if(NavBaseActivity.this instanceof MusicPlayerActivity)
                            NavBaseActivity.this.finish();
                        break;
                    case PROFILO:
                        if(!(NavBaseActivity.this instanceof ProfiloActivityNav))
                            startActivity(new Intent(NavBaseActivity.this, ProfiloActivityNav.class));
                        if(NavBaseActivity.this instanceof MusicPlayerActivity)
                            NavBaseActivity.this.finish();
                        break;
                    case TICKETS:
                        if(!(NavBaseActivity.this instanceof EventiActivityNav))
                            startActivity(new Intent(NavBaseActivity.this, EventiActivityNav.class));
                        if(NavBaseActivity.this instanceof MusicPlayerActivity)
                            NavBaseActivity.this.finish();
                        break;
                    case LIBRERIA:

                        // A saved track position opens the player to resume it; with none the song
                        // list opens instead. This case never finishes the current screen, and on
                        // the player with a saved track, or on the list with none, nothing
                        // happens.
                        Trackseek trackseek=SharedPreferencesManager.getInstance().readTrackSeek(NavBaseActivity.this.getBaseContext());
                        if(trackseek!=null){
                            if(!(NavBaseActivity.this instanceof MusicPlayerActivity))
                                startActivity(MusicPlayerActivity.createIntentPlayActivity(getApplicationContext(),trackseek,""));
                        }else{
                            if(!(NavBaseActivity.this instanceof ListaBraniActivityNav))
                                startActivity(new Intent(NavBaseActivity.this, ListaBraniActivityNav.class));
                        }
                        break;
                    case NEWS:
                        if(!(NavBaseActivity.this instanceof NewsActivityNav))
                            startActivity(new Intent(NavBaseActivity.this, NewsActivityNav.class));
                        if(NavBaseActivity.this instanceof MusicPlayerActivity)
                            NavBaseActivity.this.finish();
                        break;

                }
            }
        });
        // Only the five subclasses tested in setNavBarState get a highlighted tab; for any other
        // screen this code sets no section.
        setNavBarState();
        setCarrelloListener();
        sideBarRecycleView.setAdapter(new SideBarAdapter());
    }

    private void setCarrelloListener() {
        carrelloButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // REORDER_TO_FRONT brings an existing cart activity forward instead of stacking a
                // new one on top.
                startActivity(new Intent(NavBaseActivity.this,CarrelloActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
    }

    private void setNavBarState() {
        if(this instanceof HomeActivity)
            bottomNavigationBar.setSection(BottomNavigtionBar.BottomNavBar.HOME);
        else if(this instanceof ProfiloActivityNav)
            bottomNavigationBar.setSection(BottomNavigtionBar.BottomNavBar.PROFILO);
        else if(this instanceof EventiActivityNav)
            bottomNavigationBar.setSection(BottomNavigtionBar.BottomNavBar.TICKETS);
        else if(this instanceof ListaBraniActivityNav)
            bottomNavigationBar.setSection(BottomNavigtionBar.BottomNavBar.LIBRERIA);
        else if(this instanceof NewsActivityNav)
            bottomNavigationBar.setSection(BottomNavigtionBar.BottomNavBar.NEWS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every screen shows the last count saved by getCarrelloForBadge when it becomes visible,
        // without a network call.
        setCarrelloBadge(ApplicationController.itemInCart);
        // Paired with the unregister in onStop; each start creates a new receiver, so the field
        // always holds the one currently registered.
        registerConnectionActionReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        offLineLabel.setVisibility(Utils.NetworkUtil.getConnectivityStatus(getBaseContext()).second ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on onStart having registered mConnectionReceiver.
        unregisterReceiver(mConnectionReceiver);
        super.onStop();
    }

    private void registerConnectionActionReceiver() {
        // The receiver ignores the intent content and queries the current connectivity status
        // again on each broadcast.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
         mConnectionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                offLineLabel.setVisibility(Utils.NetworkUtil.getConnectivityStatus(getBaseContext()).second ? View.GONE : View.VISIBLE);
            }
        };
        registerReceiver(mConnectionReceiver, intentFilter);
    }

    /**
     * Must run after setContentView, since every id here belongs to activity_basic_layout, and
     * before any use of these fields.
     */
    private void bind() {
        container = findViewById(R.id.mainContentLayout);
        headerTitle = findViewById(R.id.headerTitle);
        leftHeaderButton = findViewById(R.id.leftIcon);
        carrelloButton = findViewById(R.id.carrello);
        offLineLabel = findViewById(R.id.offLineLabel);
        bottomNavigationBar = findViewById(R.id.bottomNavigationBar);
        badgeCarrello = findViewById(R.id.badgeCarrello);
        headerLayout = findViewById(R.id.header);
        sideBarRecycleView = findViewById(R.id.sideBarRecycleView);
    }

    protected void setBack() {
        leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NavBaseActivity.super calls the parent class's onBackPressed directly, so an
                // onBackPressed override in a subclass is not run by this button.
                NavBaseActivity.super.onBackPressed();
            }
        });
    }

    //SIDEBAR


    private class SideBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Field initializer, evaluated when the adapter is created in onCreate: client users get
         * the cliente rows and everyone else the collaboratore rows.
         */
        String[] rows = getResources().getStringArray(userLogged != null && userLogged.isCliente() ? R.array.cliente_row_nav_drawer : R.array.collaboratore_row_nav_drawer);
        /**
         * Item layout: position 0 is the header, positions 1 to rows.length are rows, and the last
         * position is the footer.
         */
        public static final int HEADER = 0, ROW = 1, FOOTER = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than HEADER or ROW gets the footer layout.
            if (viewType == HEADER) {
                return new SideBarHeaderHolder(getLayoutInflater().inflate(R.layout.sidebar_header_layout, parent, false));
            } else if (viewType == ROW) {
                return new SideBarRowHolder(getLayoutInflater().inflate(R.layout.sidebar_row_layout, parent, false));
            } else {
                return new SideBarFooterHolder(getLayoutInflater().inflate(R.layout.sidebar_footer_layout, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            // The footer needs no binding here; its logout listener is set once in the holder
            // constructor.
            if (itemType == HEADER)
                setHeaderContent((SideBarHeaderHolder) holder);
            else if (itemType == ROW) {
                setRowContent((SideBarRowHolder) holder, position);
            }
        }

        private void setHeaderContent(SideBarHeaderHolder holder) {
            holder.vapp.setText(BuildConfig.VERSION_NAME);
            holder.nomeCognome.setText(userLogged == null ? "" : userLogged.getFullname());
            holder.email.setText(userLogged == null ? "" : userLogged.getEmail());
            holder.ruolo.setText(userLogged == null ? "" : String.format("%s(%s)", userLogged.getNtsrole(), userLogged.getAmwaylevel()));
            holder.codice.setText(userLogged == null ? "" : userLogged.getCode());
        }

        private void setRowContent(SideBarRowHolder holder, int position) {
            // Shifted by one because the header takes position 0: position 1 shows rows[0].
            holder.label.setText(rows[position - 1]);
        }

        @Override
        public int getItemCount() {
            // One header plus one footer around the rows: 5 rows give 7 items.
            return rows.length + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With 5 rows the count is 7: position 0 is HEADER, positions 1 to 5 are ROW, and
            // position 6 is FOOTER.
            return position == 0 ? HEADER : position >= getItemCount() - 1 ? FOOTER : ROW;
        }

        public class SideBarFooterHolder extends RecyclerView.ViewHolder {
            private Button logout;

            public SideBarFooterHolder(View itemView) {
                super(itemView);
                logout = itemView.findViewById(R.id.logout);
                logout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the confirm button clears the stored session and goes to login; the
                        // close button's listener does nothing.
                        showConfirmDialog(getString(R.string.logout), getString(R.string.logout_msg), getString(R.string.conferma), getString(R.string.chiudi),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferencesManager.getInstance().logout(getBaseContext());
                                        goToLogin();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                    }
                });
            }
        }

        public class SideBarRowHolder extends RecyclerView.ViewHolder {
            private TextView label;
            private RelativeLayout row;

            public SideBarRowHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.label);
                row = itemView.findViewById(R.id.row);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns -1 when the holder is not bound to a
                        // position, which gives -2 here; no case in openActivity matches, so
                        // nothing opens.
                        openActivity(getAdapterPosition() - 1);
                    }
                });
            }
        }

        public class SideBarHeaderHolder extends RecyclerView.ViewHolder {
            private TextView codice, ruolo, nomeCognome, email, vapp;
            private ImageView logo, sfondo;

            public SideBarHeaderHolder(View itemView) {
                super(itemView);
                codice = itemView.findViewById(R.id.userCode);
                ruolo = itemView.findViewById(R.id.ruolo);
                nomeCognome = itemView.findViewById(R.id.nomeCognome);
                email = itemView.findViewById(R.id.email);
                vapp = itemView.findViewById(R.id.appVersion);
                logo = itemView.findViewById(R.id.logo);
                sfondo = itemView.findViewById(R.id.sfondo);
            }
        }
    }

    /**
     * Maps a drawer row index to a screen; indexes with no case do nothing. Unlike the bottom bar,
     * there is no instanceof check, so choosing the current screen starts another instance of it.
     */
    private void openActivity(int position) {
        switch (position) {
            case SEGNI_VITALI:
                startActivity(new Intent(NavBaseActivity.this,MainActivityNav.class));
                break;
            case PROFILO:
                startActivity(new Intent(NavBaseActivity.this, ProfiloActivityNav.class));
                break;
            case CARTE:
                startActivity(new Intent(NavBaseActivity.this, CarteActivity.class));
                break;
            case PROSSIMI_EVENTI:
                startActivity(new Intent(NavBaseActivity.this, ProssimiEventiActivity.class));
                break;
            case LIBRERIA:
                startActivity(new Intent(NavBaseActivity.this, ListaBraniActivityNav.class));
                break;
            case TICKET:
                startActivity(new Intent(NavBaseActivity.this, EventiActivityNav.class));
                break;
            case OPEN:
                startActivity(new Intent(NavBaseActivity.this, OpenListActivityNav.class));
                break;
            case NEWS:
                startActivity(new Intent(NavBaseActivity.this, NewsActivityNav.class));
                break;
            case ACQUISTA:
                // The purchase screen builds its own start intent instead of a plain Intent for
                // its class.
                startActivity(CategorieAcquistiActivity.openCategoriaAcquisti(getBaseContext()));
                break;
            case LEADERS:
                startActivity(new Intent(NavBaseActivity.this, LeadersActivity.class));
                break;
        }
    }


    /**
     * Shows the progress HUD and fetches the taxonomy list; a successful list is stored in shared
     * preferences for later reads, while a failure stores nothing.
     */
    protected void getTaxonomies() {
        showProgressHud();
        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getTaxonomy().enqueue(new Callback<List<Taxonomy>>() {
            @Override
            public void onResponse(Call<List<Taxonomy>> call, Response<List<Taxonomy>> response) {
                // The callback can arrive after the screen has closed; returning here skips the UI
                // work on an activity that is going away.
                if (isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                // An error answer has no list: the taxonomies stored before stay.
                if (response.isSuccessful())
                    SharedPreferencesManager.getInstance().saveTaxonomies(getBaseContext(), response.body());
            }

            @Override
            public void onFailure(Call<List<Taxonomy>> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
            }
        });
    }

    /**
     * With a null userId nothing is fetched and the badge is left as it is. A successful response
     * updates the shared counter that onStart reads on every screen. A non-successful one shows 0
     * on this badge but leaves the shared counter unchanged. A network failure changes nothing.
     */
    protected void getCarrelloForBadge(Integer userId) {
        if (userId == null)
            return;

        NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getCarrello(userId).enqueue(new Callback<Ntsorder>() {
            @Override
            public void onResponse(Call<Ntsorder> call, Response<Ntsorder> response) {
                if (response.isSuccessful()) {
                    // The count is written to the shared static first, so screens started later
                    // show it from onStart.
                    ApplicationController.itemInCart = response.body().getItemsCounter();
                    setCarrelloBadge(ApplicationController.itemInCart);
                } else {
                    setCarrelloBadge(0);
                }
            }

            @Override
            public void onFailure(Call<Ntsorder> call, Throwable t) {
            }
        });
    }

    /**
     * The text is always set, but the badge is visible only for a positive count: 0 sets "0" and
     * hides it, and 3 shows "3". INVISIBLE keeps the badge's space in the header layout.
     */
    protected void setCarrelloBadge(int itemCounter) {
        badgeCarrello.setText(itemCounter + "");
        badgeCarrello.setVisibility(itemCounter>0?View.VISIBLE:View.INVISIBLE);
    }
}
