/*
 * Runs on the main looper, so WidgetImageLoader can post a failure from its worker thread and the
 * dialog is still built on the UI thread.
 */
package jp.synotia.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.synotia.sdk.internal.util.Logger;

/** Logs why the images failed to load and shows the error dialog. */
final class WidgetErrorHandler extends Handler {
    private final NoahWidgetActivity activity;

    WidgetErrorHandler(NoahWidgetActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // The reason sits in the message's data bundle under errMessageKey.
        Logger.log(true, "widget image load failed: " + msg.getData().getString(NoahWidgetActivity.errMessageKey));
        new NoahWidgetActivity.ErrorDialogFragment().show(activity.getFragmentManager(), "error");
    }
}
