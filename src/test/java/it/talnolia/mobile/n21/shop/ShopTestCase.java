package it.talnolia.mobile.n21.shop;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.activities.CarrelloActivity;
import it.talnolia.mobile.n21.activities.HomeActivity;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

/** Shop helpers: rows of a list as a person sees them, and the app's alert dialogs. */
@Config(qualifiers = "w360dp-h2000dp")
abstract class ShopTestCase extends AppTestCase {

    /** The view of row i once the list has been laid out on a phone-sized screen. */
    static View row(RecyclerView list, int i) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > i
                && list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String alertMessage() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE/NEGATIVE) of the alert dialog on screen. */
    static void press(int which) {
        alert().getButton(which).performClick();
        idle();
    }

    static boolean noDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing();
    }

    /** The app's own REST client, for reading what the server now holds. */
    static NetworkInterface api() {
        return NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Everything the screen shows, in layout order. */
    static String screen(Activity a) {
        return visibleTexts(a.getWindow().getDecorView()).toString();
    }

    /** Loads the shop data, logs the user in and opens Home, which stores the taxonomies. */
    static HomeActivity home(String email) {
        loadData("data/shop.json");
        storeUser(email, "Segreta1");
        HomeActivity home = open(HomeActivity.class);
        waitUntil(() -> !SharedPreferencesManager.getInstance().getTaxonomyByType(app(), 0).isEmpty());
        return home;
    }

    /** The cart screen of the stored user, once its lines have loaded. */
    static CarrelloActivity cart(int lines) {
        CarrelloActivity carrello = open(CarrelloActivity.class);
        waitUntil(() -> ((RecyclerView) carrello.findViewById(R.id.carrelloRecyclerView)).getAdapter().getItemCount() == lines);
        return carrello;
    }
}
