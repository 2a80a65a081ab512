/*
 * Robolectric tests for NoahMovieFragmentActivity, which hosts a VideoFragment under the tag
 * NoahVideoFragment. start() launches it with a full set of extras and drains the main looper so
 * the fragment transaction has committed. Tests then read the fragment's code-built view by child
 * index: 0 is the title, 1 the video, 2 the notice. They cover completion, back before the end,
 * and swapping in a new fragment.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NoahMovieFragmentActivityTest {

    private static NoahMovieFragmentActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoahMovieFragmentActivity.class)
                .putExtra("video_id", "v1").putExtra("title", "Trailer").putExtra("video_url", "/sdcard/trailer.mp4")
                .putExtra("notice", "Watch to the end").putExtra("orientation", 1).putExtra("uid", "u9")
                .putExtra("game_orientation", 0);
        NoahMovieFragmentActivity activity = Robolectric.buildActivity(NoahMovieFragmentActivity.class, intent).setup().get();
        // Idling commits the pending fragment transaction, so shown() can find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static VideoFragment shown(Activity activity) {
        return (VideoFragment) activity.getFragmentManager().findFragmentByTag("NoahVideoFragment");
    }

    @Test
    public void completedVideoFinishesWithItsIdAndUid() {
        NoahMovieFragmentActivity activity = start();
        ViewGroup views = (ViewGroup) shown(activity).getView();
        assertEquals("Trailer", ((TextView) views.getChildAt(0)).getText().toString());
        assertEquals("Watch to the end", ((TextView) views.getChildAt(2)).getText().toString());
        VideoView video = (VideoView) views.getChildAt(1);
        // The video_url extra reaches VideoView unchanged as its URI string.
        assertEquals("/sdcard/trailer.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        // Fires completion by hand through the listener VideoFragment set; VideoFragment never
        // reads the MediaPlayer, so null is enough.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // The activity finishes with result code 1001 and the fragment's result intent holding
        // video_id and uid.
        assertEquals(1001, shadow.getResultCode());
        assertEquals("v1", shadow.getResultIntent().getStringExtra("video_id"));
        assertEquals("u9", shadow.getResultIntent().getStringExtra("uid"));
    }

    @Test
    public void backBeforeTheEndFinishesWithNoResult() {
        NoahMovieFragmentActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Back before completion leaves no result intent at all.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void changeScenePutsTheNewVideoInTheFrame() {
        NoahMovieFragmentActivity activity = start();
        VideoFragment next = new VideoFragment();
        Bundle args = new Bundle();
        args.putString("video_url", "http://127.0.0.1/next.mp4");
        next.setArguments(args);
        // The new fragment carries its arguments both through setArguments and the bundle passed
        // to the call.
        activity.requestChangeScene(next, args);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(next, shown(activity));
        View frame = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_movie_frame", "id", activity.getPackageName()));
        // The new fragment's view sits directly inside the movie frame layout.
        assertSame(frame, next.getView().getParent());
    }
}
