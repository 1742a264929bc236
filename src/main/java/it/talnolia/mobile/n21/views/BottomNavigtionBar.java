/*
 * Bottom navigation bar with five icon buttons and a news badge, inflated from bottom_nav_bar.
 * Each tap is turned into a BottomNavBar value and passed to the registered listener, while
 * setSection tints the selected icon. The host must call setListener, setSection and setNewsBadge
 * itself, because the view never changes its own selection or badge. Views are bound once after
 * inflation, either in the constructor or in onFinishInflate.
 */
package it.talnolia.mobile.n21.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import it.talnolia.mobile.n21.R;

public class BottomNavigtionBar extends ConstraintLayout implements View.OnClickListener {
    /**
     * May be null; taps are then ignored.
     */
    private BottomNavigtionBarListener listener;

    public BottomNavigtionBarListener getListener() {
        return listener;
    }

    public void setListener(BottomNavigtionBarListener listener) {
        this.listener = listener;
    }

    /**
     * Link a bottone centrale home
     */
    private ImageView home;
    /**
     * Link a bottone Tickets
     */
    private ImageView tickets;
    /**
     * Link a bottone Profilo
     */
    private ImageView profilo;
    /**
     * Link a bottone Libreria
     */
    private ImageView libreria;

    /**
     * Link a bottone News
     */
    private ImageView news;


    /**
     * Link a badge News
     */
    private TextView newsBadge;

    /**
     * A code-created instance gets no XML callback afterwards, so it sets up straight away.
     */
    public BottomNavigtionBar(Context context) {
        super(context);
        init(false);
    }

    public BottomNavigtionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setUp();
    }

    /**
     * Inflation must come before setUp, because bindView looks up the inflated children and
     * setListeners would fail on null views.
     */
    private void init(boolean inflatedFromXml) {
        inflate(getContext(), R.layout.bottom_nav_bar, this);
        // views inflated from XML are set up in onFinishInflate
        if (!inflatedFromXml) {
            setUp();
        }
    }

    private void setUp() {
        bindView();
        setListeners();
    }

    private void setListeners() {
        news.setOnClickListener(this);
        profilo.setOnClickListener(this);
        tickets.setOnClickListener(this);
        libreria.setOnClickListener(this);
        home.setOnClickListener(this);
    }

    private void bindView() {
        news = findViewById(R.id.news);
        home = findViewById(R.id.home);
        tickets = findViewById(R.id.ticket);
        profilo = findViewById(R.id.profilo);
        libreria = findViewById(R.id.libreria);
        newsBadge = findViewById(R.id.newsBadge);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        // Maps the clicked view's id to its section; an id not listed sends nothing.
        switch (v.getId()) {
            case R.id.news:
                listener.onBottomBarAction(BottomNavBar.NEWS);
                break;
            case R.id.home:
                listener.onBottomBarAction(BottomNavBar.HOME);
                break;
            case R.id.ticket:
                listener.onBottomBarAction(BottomNavBar.TICKETS);
                break;
            case R.id.profilo:
                listener.onBottomBarAction(BottomNavBar.PROFILO);
                break;
            case R.id.libreria:
                listener.onBottomBarAction(BottomNavBar.LIBRERIA);
                break;
        }
    }

    /**
     * Tints the icon for bb with dark_blueapp and the other four with gray_app; a null bb leaves
     * all five gray. The views must already be bound.
     */
    @SuppressLint("ResourceType")
    public void setSection(BottomNavBar bb) {
        home.setColorFilter(ContextCompat.getColor(getContext(), bb == BottomNavBar.HOME ? R.color.dark_blueapp : R.color.gray_app));
        profilo.setColorFilter(ContextCompat.getColor(getContext(), bb == BottomNavBar.PROFILO ? R.color.dark_blueapp : R.color.gray_app));
        tickets.setColorFilter(ContextCompat.getColor(getContext(), bb == BottomNavBar.TICKETS ? R.color.dark_blueapp : R.color.gray_app));
        libreria.setColorFilter(ContextCompat.getColor(getContext(), bb == BottomNavBar.LIBRERIA ? R.color.dark_blueapp : R.color.gray_app));
        news.setColorFilter(ContextCompat.getColor(getContext(), bb == BottomNavBar.NEWS ? R.color.dark_blueapp : R.color.gray_app));
    }

    /**
     * A null count is shown as 0. Zero hides the badge with INVISIBLE, which keeps its layout
     * space, but the text is always updated; e.g. 3 makes the badge visible with "3".
     */
    public void setNewsBadge(@Nullable Integer count) {
        count = count==null?0:count;


        if (count==0) {
            newsBadge.setVisibility(INVISIBLE);
        } else {
            newsBadge.setVisibility(VISIBLE);
        }

        newsBadge.setText(""+count);
    }

    /**
     * Called once per tap with the section that was tapped.
     */
    public interface BottomNavigtionBarListener {
        void onBottomBarAction(BottomNavBar parameter);
    }

    public enum BottomNavBar {
        HOME,
        LIBRERIA,
        TICKETS,
        NEWS,
        PROFILO
    }
}
