package it.talnolia.mobile.n21.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.gcm.MessagingService;
import it.talnolia.mobile.n21.network.NetworkManager;
import okhttp3.OkHttpClient;

/** What the events tests share: delivering a push, finding a dialog, a list row, a started screen. */
abstract class EventsTestBase extends AppTestCase {

    /** The host delivers a push with these key/value pairs to the app's messaging service. */
    static void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("n21@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2)
            message.addData(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(message.build());
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /** The showing dialog whose texts include text, once it shows. */
    static AlertDialog alert(String text) {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && visibleTexts(d.getWindow().getDecorView()).contains(text))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether a showing dialog has this text. */
    static boolean shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && visibleTexts(d.getWindow().getDecorView()).contains(text))
                return true;
        return false;
    }

    /** The row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The next intent the activity starts. */
    static Intent started(Activity from) {
        Intent[] intent = new Intent[1];
        waitUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return intent[0];
    }
}
