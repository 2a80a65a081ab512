/*
 * Runs push-notification registration and reports the outcome through a GcmRegistrationHandler.
 * registration() first honours an ignore setting and, on API 26 and above, creates the
 * notification channel. Then, only when the stored and current app versions differ, it checks
 * Google Play services and starts a background token fetch. Results go back as onSuccess with a
 * new token or an empty string, onError, or disablePushNotification. SnwNdkValue's singleton
 * supplies the stored settings, ids and versions.
 */
package jp.renlarix.platform.android.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.common.SnwNdkLog;

public class GcmRegister {
	/**
	 * Status code passed to onError when fetching the token throws IOException.
	 */
	private static final int ERROR_STATUS_CODE_UNKNOWN = 999;
	GcmRegistrationHandler handler;
	/**
	 * Kept in a field so the Runnable posted to the UI thread can execute it.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	public GcmRegister(GcmRegistrationHandler h) {
		handler = h;
	}

	public static String getRegistrationId(Context ctx) {
		String registrationId = SnwNdkValue.getInstance().getRegistrationId();
		// Null and empty stored ids both come back as "", so callers can call equals on the result
		// directly.
		if (registrationId == null || registrationId.equals("")) {
			SnwNdkLog.i("レジストレーションIDが見つかりません");
			return "";
		}
		return registrationId;
	}

	private boolean isAppUpdated(Context ctx) {
		SnwNdkValue n = SnwNdkValue.getInstance();

		if (n.getStoredAppVersion() != n.getCurrentAppVersion()) {
			SnwNdkLog.d("アプリケーションバージョンが変更されています");
			return true;
		}

		return false;
	}

	/**
	 * Returns 0 when services are available, 1 for a user-resolvable error (an update dialog is
	 * posted to the UI thread), and -1 when the device cannot be supported.
	 */
	private int isGooglePlayServicesAvailable() {
		final Activity activityTemp = handler.getCurrentActivity();
		final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		final int resultCode = googleApi.isGooglePlayServicesAvailable(activityTemp);
		if (resultCode != 0) {
			if (googleApi.isUserResolvableError(resultCode)) {
				SnwNdkLog.d("New Google Play Service required.");
				activityTemp.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 更新ダイアログを表示する。
						Dialog dialog = googleApi.getErrorDialog(activityTemp, resultCode, 0);
						if (dialog == null) {
							return;
						}
						// The first dialog is only checked for existence; this second one carries
						// a cancel listener so dismissing it disables push.
						Dialog dialog2 = googleApi.getErrorDialog(activityTemp, resultCode, 1,
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface cancelledDialog) {
										handler.disablePushNotification();
									}
						});
						dialog2.show();
					}
				});
				return 1;
			} else {
				SnwNdkLog.d("This device is not supported.");
				return -1;
			}
		}
		return 0;
	}

	public void registerTask() {
		final Activity activityTemp = handler.getCurrentActivity();
		mRegisterTask = new AsyncTask<Void, Void, Void> () {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					SnwNdkValue n = SnwNdkValue.getInstance();
					String projectId = n.getSenderId();
					// getToken blocks on the network, which is why it runs in doInBackground.
					String token = InstanceID.getInstance(activityTemp).getToken(projectId, "GCM", null);

					SnwNdkLog.i("送信対象のレジストレーションID: " + token);
					// A token equal to the stored id yields onSuccess(""), meaning nothing new to
					// send; a different token is handed to the handler.
					if (!GcmRegister.getRegistrationId(activityTemp).equals(token)) {
						SnwNdkLog.i("registration_id changed.");
						handler.onSuccess(token);
					} else {
						handler.onSuccess("");
					}
				} catch (IOException e) {
					handler.onError(ERROR_STATUS_CODE_UNKNOWN, "failed to receive registration_id from GCM.");
				}
				return null;
			}
		};

		// AsyncTask.execute has to be called on the main thread, so calls from other threads are
		// posted through runOnUiThread.
		if (Thread.currentThread().equals(activityTemp.getMainLooper().getThread())) {
			mRegisterTask.execute(null, null, null);
		} else {
			SnwNdkLog.d("context class : " + activityTemp.getClass().getName());
			activityTemp.runOnUiThread(new Runnable() {
				public void run() {
					mRegisterTask.execute(null, null, null);
				}
			});
		}
	}

	public void registration() {
		SnwNdkLog.i("PushNotification registration");

		try {
			if (SnwNdkValue.getInstance().getIgnorePushSetting() == true) {
				SnwNdkLog.d("push ignore setting found. this app ignores push notification.");
				handler.onSuccess("");
				return;
			}
		} catch (Resources.NotFoundException e) {
			SnwNdkLog.d("push ignore setting not found.");
		}

		Context context = handler.getCurrentActivity().getApplicationContext();
		if (Build.VERSION.SDK_INT >= 26) {
			try {
				String channelId = SnwNdkValue.getInstance().getNotificationChannelId();
				String channelName = SnwNdkValue.getInstance().getNotificationChannelName();
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Creating the channel only when absent keeps repeated registrations from
				// recreating it.
				if(notificationManager.getNotificationChannel(channelId) == null){
					NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
					channel.enableVibration(true);
					notificationManager.createNotificationChannel(channel);
				}
			} catch (Resources.NotFoundException e) {
				SnwNdkLog.d("push notification setting not found. this app ignores push notification.");
				handler.onSuccess("");
				return;
			}
		}
		// When the version is unchanged no token is fetched and the handler receives
		// onSuccess("").
		if (isAppUpdated(context)) {
			// Only case 0 starts the fetch and returns; cases 1 and -1 fall through to
			// disablePushNotification.
			switch (isGooglePlayServicesAvailable()) {
			case 0:
				SnwNdkLog.d("GooglePlayServices are available.");
				registerTask();
				return;
			case 1:
				SnwNdkLog.d("GooglePlayServices are not available.");
				break;
			case -1:
				SnwNdkLog.e("This device is not supported.");
				break;
			default:
				return;
			}
			handler.disablePushNotification();
		} else {
			SnwNdkLog.d("registration_id not updated.");
			handler.onSuccess("");
			return;
		}
	}
}
