/*
 * Closes the widget activity after its close animation has run. It flags the result as returned,
 * sends the activity's stored message through a new WidgetManager.ResultHandler, and then
 * finishes.
 */
package jp.synotia.sdk;

import android.view.animation.Animation;

/** Once the close animation has ended, sends the result and finishes the activity. */
final class WidgetCloseAnimationListener implements Animation.AnimationListener {
    private final NoahWidgetActivity activity;

    WidgetCloseAnimationListener(NoahWidgetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        NoahWidgetActivity.setResultReturned(activity);
        // The handler gets the application context, which lives on after finish(), so it can still
        // open a link.
        activity.messageSender = new WidgetManager.ResultHandler(activity.getApplicationContext());
        activity.messageSender.sendMessage(activity.message);
        activity.finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
