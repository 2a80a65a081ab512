/*
 * Classifies the running device as a tablet from the screen-size bits of its current
 * configuration.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.content.res.Configuration;

final class DeviceUtil {
    private DeviceUtil() {
    }

    /** Large screens and up count as tablets. */
    static boolean isTablet(Activity activity) {
        // The mask keeps only the size field, so XLARGE passes the check as well as LARGE.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
