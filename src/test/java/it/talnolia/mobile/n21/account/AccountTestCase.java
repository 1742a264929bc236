/*
 * Account-screen tests share these helpers on top of AppTestCase: one password for every user they
 * log in, a way to lay out a list so one of its rows can be read, the drawable an image was made
 * from, and a test resource read as text.
 */
package it.talnolia.mobile.n21.account;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import it.talnolia.mobile.n21.AppTestCase;

/** Helpers for the account screens' tests. */
public abstract class AccountTestCase extends AppTestCase {

    protected static final String PASSWORD = "Segreta1";

    /** The row at position, laid out as a person would see it after scrolling to it. */
    protected static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Runs pending main-looper work first, so adapter changes already posted are in the list
        // before it scrolls.
        idle();
        list.scrollToPosition(position);
        // Measures and lays out the list at its current size on the spot, so the scroll takes
        // effect and the row at that position gets a bound holder;
        // findViewHolderForAdapterPosition returns null for a row not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The drawable resource an ImageView shows. */
    protected static int imageOf(View image) {
        // The Robolectric shadow records the resource id the drawable was loaded from, so tests
        // can compare it with R.drawable constants.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    protected static String resource(String name) {
        // The name is taken from the root of the test classpath.
        try (InputStream in = AccountTestCase.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
