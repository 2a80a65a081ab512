package jp.synotia.sdk;

import android.view.View;

/** The close button closes the widget with the cancel result. */
final class CloseButtonClickListener implements View.OnClickListener {
    private final NoahWidgetActivity activity;

    CloseButtonClickListener(NoahWidgetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.sendResult();
        NoahWidgetActivity.startCloseAnimation(activity);
    }
}
