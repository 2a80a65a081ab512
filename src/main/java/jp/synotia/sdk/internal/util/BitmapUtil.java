/*
 * Scales a bitmap with filtering; the float sizes are truncated, so 99.9 becomes 99.
 */
package jp.synotia.sdk.internal.util;

import android.graphics.Bitmap;

public final class BitmapUtil {
    private BitmapUtil() {
    }

    public static Bitmap scale(Bitmap bitmap, float width, float height) {
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }
}
