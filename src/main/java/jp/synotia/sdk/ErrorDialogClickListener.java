/*
 * Connects the error dialog fragment back to the widget activity that shows it: on click, the host
 * activity sends its result and then starts the close animation.
 */
package jp.synotia.sdk;

import android.app.DialogFragment;
import android.content.DialogInterface;

/** The error dialog's OK closes the widget with the cancel result. */
final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    private final DialogFragment dialogFragment;

    ErrorDialogClickListener(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The host is read at click time, not at construction, and the cast requires the dialog to
        // sit on a NoahWidgetActivity.
        NoahWidgetActivity activity = (NoahWidgetActivity) dialogFragment.getActivity();
        activity.sendResult();
        NoahWidgetActivity.startCloseAnimation(activity);
    }
}
