/*
 * Converts dp to pixels with the given Resources' display density; for example, 8 dp at density
 * 2.0 gives 16 px.
 */
package it.talnolia.mobile.n21.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtils {

    public static float fromDpToPx(int dp, Resources r) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
