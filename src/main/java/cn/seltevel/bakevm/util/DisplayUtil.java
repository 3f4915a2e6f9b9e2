/*
 * Converts dp to pixels with the system density, rounded.
 */
package cn.seltevel.bakevm.util;

import android.content.res.Resources;

public class DisplayUtil {

    public static int dpTopx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
