/*
 * Carries the image loader's success back to the main thread; the message's content is ignored,
 * and any message lays out the activity this handler was built for.
 */
package jp.synotia.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Lays the widget out once its images are loaded. */
final class WidgetImageLoadedHandler extends Handler {
    private final NoahWidgetActivity activity;

    WidgetImageLoadedHandler(NoahWidgetActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        NoahWidgetActivity.setupWidgetView(activity);
    }
}
