/*
 * Fetches two bitmaps one after the other and writes them straight into the activity's fields,
 * then reports the outcome through one of two main-looper handlers. If the close image fails,
 * backImageBitmap has already been set while the error path runs.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the widget's background and close images from their URLs (http or file) off the main
 * thread, then messages the loaded handler, or the error handler with the reason.
 */
final class WidgetImageLoader implements Runnable {
    private final NoahWidgetActivity activity;
    private final String backImageUrl;
    private final Handler loadedHandler;
    private final String closeImageUrl;
    private final Handler errorHandler;

    WidgetImageLoader(NoahWidgetActivity activity, Context context, String backImageUrl, Handler loadedHandler,
            String closeImageUrl, Handler errorHandler) {
        this.activity = activity;
        this.backImageUrl = backImageUrl;
        this.loadedHandler = loadedHandler;
        this.closeImageUrl = closeImageUrl;
        this.errorHandler = errorHandler;
    }

    private static Bitmap load(String url) throws IOException {
        // try-with-resources closes the stream both on return and on throw.
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode; turning that into an
            // IOException sends it down the same error path.
            if (bitmap == null) {
                throw new IOException("not an image: " + url);
            }
            return bitmap;
        }
    }

    @Override
    public void run() {
        try {
            // Back image first, then close; the loaded message goes out only after both fields are
            // set.
            activity.backImageBitmap = load(backImageUrl);
            activity.closeImageBitmap = load(closeImageUrl);
            loadedHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            Message message = errorHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString(NoahWidgetActivity.errMessageKey, e.toString());
            message.setData(data);
            errorHandler.sendMessage(message);
        }
    }
}
