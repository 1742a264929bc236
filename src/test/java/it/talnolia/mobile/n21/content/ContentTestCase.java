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
