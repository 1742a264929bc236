package it.talnolia.mobile.n21;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.talnolia.mobile.n21.application.ApplicationController;
import it.talnolia.mobile.n21.dao.User;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.request.LoginRequest;
import it.talnolia.mobile.n21.utils.SharedPreferencesManager;
import it.talnolia.mobile.n21.utils.Utils;
import n21server.Server;

/**
 * Runs the app's own screens under Robolectric against the replacement server, started once per JVM
 * on a free port; each test loads its own data set into it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static Server server;

    /** The bottom bar's words, the last texts of a screen that has the bar. */
    protected static final String BOTTOM_BAR = "Home, Libreria, Ticket, News, Profilo";

    static {
        server = Server.start(0, "{}");
        // The one setting the app reads its server address from (NetworkManager.BASE_URL).
        System.setProperty("n21.server", server.baseUrl());
    }

    @Before
    public void resetServer() {
        server.setBillingPaid(false);
    }

    /** A call left in flight would answer on the next test's main looper, to a screen that test never made. */
    @After
    public void awaitLastAnswers() {
        awaitAnswers();
    }

    /** Loads a data set from src/test/resources into the server. */
    protected static void loadData(String resource) {
        try (InputStream in = AppTestCase.class.getResourceAsStream("/" + resource)) {
            server.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static ApplicationController app() {
        return (ApplicationController) RuntimeEnvironment.getApplication();
    }

    /** Logs in through the app's own network call and stores the user, as LoginActivityNav does. */
    protected static User storeUser(String email, String password) {
        LoginRequest request = new LoginRequest();
        request.setEmail(email);
        request.setPassword(Utils.digestMD5(password));
        try {
            User user = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).postLogin(request).execute().body();
            SharedPreferencesManager.getInstance().saveUser(app(), user);
            return user;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    protected static <T extends Activity> T open(Class<T> activity) {
        return open(activity, new Intent(app(), activity));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks a spinner's entry as a person does: the spinner tells its listener on its next layout.
     * (Robolectric's own spinner would also tell it at once, a second time.)
     */
    protected static void select(Spinner spinner, int position) {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            spinner.setSelection(position);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        idle();
    }

    /** Row {@code position} bound in a holder of no list, as while rows change: its adapter position is NO_POSITION. */
    @SuppressWarnings("unchecked")
    protected static View unplacedRow(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /** Waits for the activity to start another one and opens that one, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                || (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(started[0].getComponent().getClassName()))
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        return open(expected, started[0]);
    }

    /** The app's alert dialog on screen, once one shows (the progress HUD is a plain Dialog and is skipped). */
    protected static AlertDialog alert() {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--)
                if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing())
                    return (found[0] = (AlertDialog) shown.get(i)) != null;
            return false;
        });
        return found[0];
    }

    /** Waits until the app's HTTP calls have ended; their answers wait on the main looper, not yet delivered. */
    protected static void awaitAnswers() {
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

    /** Lets every request in flight answer and its callback run. */
    protected static void settle() {
        Dispatcher dispatcher = ((OkHttpClient) NetworkManager.getInstance().getRetrofit().callFactory()).dispatcher();
        waitUntil(() -> dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0);
        idle();
    }

    /** The dialog on screen, once one shows. */
    protected static Dialog dialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a person sees in a window, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
