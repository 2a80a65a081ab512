package jp.renlarix.platform.android.gcm;

import android.app.Activity;

/**
 * Receives the outcome of GcmRegister.registration(). onSuccess("") means there is nothing new.
 */
public interface GcmRegistrationHandler {
	Activity getCurrentActivity();

	void onSuccess(String registrationId);

	void onError(int statusCode, String message);

	void disablePushNotification();
}
