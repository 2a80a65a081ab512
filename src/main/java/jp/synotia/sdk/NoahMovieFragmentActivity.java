/*
 * Shows a video screen by placing a single fragment in a frame and routing its closing back to the
 * caller. onCreate copies the launching intent's extras into an argument Bundle and puts the
 * fragment into the movie frame under the VIDEO tag. The back key is not handled by the activity
 * itself: it is forwarded to close() on the fragment found under that tag. The fragment later
 * calls requestCloseFragment, which can set result code 1001, removes the fragment and finishes
 * the activity.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class NoahMovieFragmentActivity extends Activity implements FragmentCallback {

    /**
     * Tags under which fragments are registered; onBackPressed looks up VIDEO, so a fragment added
     * under any other tag would not receive back presses.
     */
    public enum FragmentTag {
        VIDEO("NoahVideoFragment"),
        VIDEO_RESULT("NoahVideoResultFragment");

        private final String tag;

        private FragmentTag(String tag) {
            this.tag = tag;
        }

        public final String getString() {
            return tag;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts and ids are resolved by name at runtime, so the host app's resources must define
        // these names; an unknown name makes getIdentifier return 0.
        setContentView(getResources().getIdentifier("jp_synotia_sdk_fragment_movie_frame", "layout", getPackageName()));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        Fragment fragment = new VideoFragment().fragment();
        Bundle args = new Bundle();
        Intent intent = getIntent();
        // Each extra is forwarded under the same key; missing string extras become null in the
        // Bundle, and the two int extras default to 0.
        args.putString("video_id", intent.getStringExtra("video_id"));
        args.putString("title", intent.getStringExtra("title"));
        args.putString("video_url", intent.getStringExtra("video_url"));
        args.putString("notice", intent.getStringExtra("notice"));
        args.putInt("orientation", intent.getIntExtra("orientation", 0));
        args.putString("uid", intent.getStringExtra("uid"));
        args.putInt("game_orientation", intent.getIntExtra("game_orientation", 0));
        fragment.setArguments(args);

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The transaction is recorded on the back stack even though it is the first fragment
        // shown.
        transaction.addToBackStack(null);
        transaction.replace(getResources().getIdentifier("jp_synotia_sdk_movie_frame", "id", getPackageName()),
                fragment, FragmentTag.VIDEO.getString());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key alone never finishes the activity; if
        // no VideoFragment is registered under the VIDEO tag, the key does nothing.
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FragmentTag.VIDEO.getString());
        if(null != fragment && fragment instanceof VideoFragment) {
            ((VideoFragment)fragment).close();
        }
    }

    public void requestChangeScene(Fragment fragment, Bundle args) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.addToBackStack(null);
        // Only a VideoFragment is placed in the frame; for any other fragment the transaction is
        // committed with nothing but the back-stack entry.
        if (fragment instanceof VideoFragment) {
            transaction.replace(getResources().getIdentifier("jp_synotia_sdk_movie_frame", "id", getPackageName()),
                    fragment, FragmentTag.VIDEO.getString());
        }
        transaction.commit();
    }

    @Override
    public void requestCloseFragment(Fragment fragment, Intent intent) {
        // A result is set only for a VideoFragment with a non-null intent; otherwise the activity
        // finishes without setting one.
        if (fragment instanceof VideoFragment && null != intent) {
            setResult(1001, intent);
        }
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
        // The activity is finished right after the removal is committed, ending the video screen
        // whatever fragment asked to close.
        finish();
    }

}
