package it.talnolia.mobile.n21.session;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.dao.Share;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.ShareLoginRequest;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;

/** Helpers of the session tests: the app's own alert dialogs, list rows, and a stored guest. */
abstract class SessionTestCase extends AppTestCase {

    /** Taps a button of the dialog and lets its listener run. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static List<String> texts(Dialog dialog) {
        return visibleTexts(dialog.getWindow().getDecorView());
    }

    /** True while no dialog at all (not even the progress HUD of a request) has been shown. */
    static boolean noDialogShown() {
        return ShadowDialog.getLatestDialog() == null;
    }

    /** Waits until no dialog shows, e.g. until the progress HUD of a refresh has gone. */
    static void settled() {
        waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lays the list out on a tall screen so that every row is bound. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    static List<String> rows(RecyclerView list) {
        return visibleTexts(laidOut(list));
    }

    static View row(RecyclerView list, int position) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Logs in as a guest through the app's own network call and stores the share, as the app does. */
    static Share storeGuest(String sharecode) {
        try {
            Share share = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class)
                    .postLoginOspite(new ShareLoginRequest(sharecode)).execute().body();
            SharedPreferencesManager.getInstance().saveOspite(app(), share);
            return share;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String resource(String name) {
        try (InputStream in = SessionTestCase.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
