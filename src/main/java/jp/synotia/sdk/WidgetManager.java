package jp.synotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.synotia.sdk.internal.util.Logger;

/**
 * Receives the widget's results. Offer links go out only in the Message: the offer list is not part
 * of this program.
 */
public final class WidgetManager {
    private WidgetManager() {
    }

    static void onWidgetClosing() {
        Logger.log(false, "widget closing");
    }

    /**
     * Logs each result and, given a context, opens a browser or store link once the widget has
     * closed on it.
     */
    public static class ResultHandler extends Handler {
        private final Context context;

        public ResultHandler() {
            this(null);
        }

        ResultHandler(Context context) {
            super(Looper.getMainLooper());
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String link = data.getString("link", "");
            Logger.log(false, "widget result what=" + msg.what + " result=" + data.getInt("result") + " link=" + link);
            String target = null;
            if (link.startsWith("open-browser:")) {
                target = link.substring("open-browser:".length());
            } else if (link.startsWith("market:") || link.startsWith("http://market.android.com")
                    || link.startsWith("https://play.google.com")) {
                target = link;
            }
            if (target != null && context != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
