/*
 * Converts dp sizes to pixels for the current display.
 */
package com.brivono.ocrlib.util;

import android.content.Context;

public class DisplayUtils {

    /**
     * Converts dp to pixels by the display density; a negative dp gives negative pixels.
     */
    public static int dpToPx(Context context, int dp) {
        // Math.round of a float gives an int, so at density 2.75, 10 dp is 27.5 and rounds to 28
        // px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
