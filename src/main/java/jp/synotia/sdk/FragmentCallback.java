package jp.synotia.sdk;

import android.app.Fragment;
import android.content.Intent;

/** Implemented by the activity hosting a fragment that can close itself. */
public interface FragmentCallback {
    /**
     * @param intent the result to return, or null for none
     */
    void requestCloseFragment(Fragment fragment, Intent intent);
}
