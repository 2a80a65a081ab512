/*
 * Reacts only to the end of the widget's open animation. It sets the activity's ready flag first
 * and then asks the activity to show the WebView, so the show check sees the flag already set.
 */
package jp.synotia.sdk;

import android.view.animation.Animation;

/** Shows the WebView once the open animation has ended. */
final class WidgetOpenAnimationListener implements Animation.AnimationListener {
    private final NoahWidgetActivity activity;

    WidgetOpenAnimationListener(NoahWidgetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        NoahWidgetActivity.setWebViewReady(activity);
        NoahWidgetActivity.showWebViewIfReady(activity);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
