/*
 * Reads two facts about the current display from the context's resources.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLandscape(Context context) {
        // Any orientation other than landscape, undefined included, gives false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static int getScreenWidth(Context context) {
        // Width in raw pixels, not dp.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
