/*
 * Receives instance-ID token refresh callbacks and only logs them, so no re-registration happens
 * here.
 */
package jp.renlarix.platform.android.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

import jp.renlarix.ndk.common.SnwNdkLog;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

	private static final String TAG = "MyInstanceIDLS";

	@Override
	public void onTokenRefresh() {
		SnwNdkLog.d("onTokenRefresh()");
	}
}
