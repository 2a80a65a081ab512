/*
 * Receives GCM downstream messages and shows each message's "message" text as a system
 * notification. Tapping the notification brings the app's launcher activity to the front.
 * getMainActivityName picks that activity by matching launcher-category activities against the
 * ones declared in this package. sendNotification builds the notification from the app icon, an
 * app name and channel id read from SnwNdkValue, and a random notification id.
 */
package jp.renlarix.platform.android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.common.SnwNdkLog;

public class MyGcmListenerService extends GcmListenerService {

	private static final String TAG = "MyGcmListenerService";

	/**
	 * Returns the first launcher activity, in query order, that is also declared in this package,
	 * or null when none matches.
	 */
	private String getMainActivityName() {

		// インストールされているアプリケーションに含まれるアクティビティ一覧を取得
		PackageManager packageManager = getPackageManager();
		ActivityInfo[] infoArray = null;
		try {
			PackageInfo info = packageManager.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES);
			infoArray = info.activities;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (infoArray.length < 1) {
			return null;
		}

		// アプリケーションアイコンをタップしたときに最初に起動されるアクティビティクラスを取得し、配列に保持
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// This query covers launcher activities of every installed app, which is why each result
		// is checked against this package's own activity list.
		List<ResolveInfo> launcherInfoArray = packageManager
				.queryIntentActivities(mainIntent, PackageManager.GET_RESOLVED_FILTER);
		String mainActivityClassName = null;
		for (int idx1 = 0; idx1 < launcherInfoArray.size(); idx1++) {
			mainActivityClassName = launcherInfoArray.get(idx1).activityInfo.name;
			for (int idx2 = 0; idx2 < infoArray.length; idx2++) {
				String activityClassName = infoArray[idx2].name;
				if (mainActivityClassName.equals(activityClassName)) {
					return activityClassName;
				}
			}
		}

		return null;

	}

	private void sendNotification(String message) {

		Context context = getApplicationContext();

		// 通知をタップして遷移するためのIntent. タスクのトップにアプリを起動する.
		Intent intent = new Intent();
		intent.setClassName(context, getMainActivityName());
		// Reorders an existing instance of the activity to the top of its task instead of starting
		// a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent for every
		// notification.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// 通知に表示するアイコン.
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		// The application icon resource serves as the small icon and is also decoded into the
		// large-icon bitmap.
		final int smallIcon = appInfo.icon;
		Resources res = context.getResources();
		Bitmap largeIcon = BitmapFactory.decodeResource(res, smallIcon);

		SnwNdkValue.init(context);
		// Must match the channel id GcmRegister.registration() creates on API 26 and above, since
		// both read it from SnwNdkValue.
		String channelId = SnwNdkValue.getInstance().getNotificationChannelId();
		SnwNdkLog.d(TAG, "channelId: " + channelId);

		// 通知オプションを設定.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
				.setContentTitle(SnwNdkValue.getInstance().getAppName())
				.setContentText(message).setSmallIcon(smallIcon);
		notificationBuilder.setContentIntent(pending);
		notificationBuilder.setTicker(message);
		notificationBuilder.setLargeIcon(largeIcon);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setPriority(NotificationManager.IMPORTANCE_DEFAULT);
		// Lights stay on for 2000 ms and off for 2000 ms in a cycle.
		notificationBuilder.setLights(0xff0000ff, 2000, 2000);
		notificationBuilder.setAutoCancel(true);

		// 通知IDを生成（1～10000までの乱数）
		int notificationId = (int)(Math.random() * 10000) + 1;

		// 通知を実行する.
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, notificationBuilder.build());

	}

	@Override
	public void onMessageReceived(String from, Bundle data) {
		// getString returns null when the bundle has no "message" key, and that value is passed
		// through to the notification unchanged.
		String message = data.getString("message");
		SnwNdkLog.d(TAG, "From: " + from);
		SnwNdkLog.d(TAG, "Message: " + message);

		// Topic and direct messages follow the same path, since both branches are empty.
		if (from.startsWith("/topics/")) {
			// message received from some topic.
		} else {
			// normal downstream message.
		}

		sendNotification(message);
	}
}
