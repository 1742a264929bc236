package it.talnolia.mobile.n21.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.network.NetworkManager;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** Helpers shared by the content-area tests (news, Open, forms, files, videos, about, leaders). */
abstract class ContentTestCase extends AppTestCase {

    /** Anna as data/content.json has her, for data sets built in a test. */
    static final String ANNA = "{\"id\": 1, \"ntsrole\": \"incaricato\", \"amwaylevel\": \"argento\", \"email\": \"anna@example.com\","
            + " \"password\": \"7a8853f9c2128a9ed719b204ab00a6dc\", \"apitoken\": \"tok-anna\"}";

    /** Loads data/content.json and logs Anna in (incaricato, level argento). */
    static void loginAnna() {
        loadData("data/content.json");
        storeUser("anna@example.com", "Segreta1");
    }

    /** Loads Anna and the given collections (JSON members, may be empty) and logs her in. */
    static void loginAnnaWith(String collections) {
        server.load("{\"users\": [" + ANNA + "]" + (collections.isEmpty() ? "" : ", " + collections) + "}");
        storeUser("anna@example.com", "Segreta1");
    }

    /** Waits until the app's HTTP calls have ended; their answers wait on the main looper, not yet delivered. */
    static void awaitAnswers() {
        Dispatcher d = ((OkHttpClient) NetworkManager.getInstance().getRetrofit().callFactory()).dispatcher();
        long end = System.currentTimeMillis() + 20000;
        while (d.runningCallsCount() > 0 || d.queuedCallsCount() > 0) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("calls still running");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts the list shows once it has n rows. */
    static List<String> rowsOnce(RecyclerView list, int n) {
        waitUntil(() -> list.getAdapter().getItemCount() == n);
        return visibleTexts(list);
    }

    /** The row at position i, scrolled into view. */
    static View row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String message(AlertDialog dialog) {
        return String.join("\n", visibleTexts(dialog.getWindow().getDecorView()));
    }

    /** The next activity the app asked the system to start, or null. */
    static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
