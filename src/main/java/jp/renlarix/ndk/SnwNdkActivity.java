package jp.renlarix.ndk;

import android.app.Activity;
import android.os.Bundle;

import jp.renlarix.ndk.common.SnwNdkLog;
import jp.renlarix.platform.android.gcm.GcmRegister;
import jp.renlarix.platform.android.gcm.GcmRegistrationHandler;

/**
 * The launcher activity: sets the value store up and registers for push, keeping a new token with
 * the app version it was got for.
 */
public class SnwNdkActivity extends Activity implements GcmRegistrationHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SnwNdkValue.init(this);
		new GcmRegister(this).registration();
	}

	@Override
	public Activity getCurrentActivity() {
		return this;
	}

	@Override
	public void onSuccess(String registrationId) {
		if (registrationId.isEmpty()) {
			SnwNdkLog.i("push registration: nothing new");
			return;
		}
		SnwNdkValue.getInstance().storeRegistrationId(registrationId);
		SnwNdkLog.i("push registration: token kept");
	}

	@Override
	public void onError(int statusCode, String message) {
		SnwNdkLog.e("push registration failed (" + statusCode + "): " + message);
	}

	@Override
	public void disablePushNotification() {
		SnwNdkLog.i("push notification disabled");
	}
}
