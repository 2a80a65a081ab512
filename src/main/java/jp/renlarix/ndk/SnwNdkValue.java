/*
 * Holds one process-wide instance that gives the rest of the app its push settings and stored
 * token. init must run before any other call: every method reads through the kept context, so a
 * call made before init fails with NullPointerException. The token and the versionCode it was
 * stored under share one private SharedPreferences file.
 */
package jp.renlarix.ndk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * The push settings, read from the app's resources by name, and the registration ID kept with the
 * app version it was got for. A missing setting throws Resources.NotFoundException.
 */
public class SnwNdkValue {
	private static final String PREFS = "jp.renlarix.ndk.push";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_APP_VERSION = "app_version";
	private static final SnwNdkValue INSTANCE = new SnwNdkValue();

	private Context context;

	public static SnwNdkValue getInstance() {
		return INSTANCE;
	}

	public static void init(Context ctx) {
		// The application context is kept, not the Activity passed in, so the singleton holds no
		// Activity; a second init replaces the first.
		INSTANCE.context = ctx.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private int resource(String name, String type) {
		// getIdentifier returns 0 for an unknown name, and the getters pass that 0 on, which is
		// how a missing setting ends in Resources.NotFoundException.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public String getRegistrationId() {
		// Empty string when nothing has been stored yet.
		return prefs().getString(KEY_REGISTRATION_ID, "");
	}

	/** Integer.MIN_VALUE while no ID has been kept, so the first start counts as a version change. */
	public int getStoredAppVersion() {
		return prefs().getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
	}

	public void storeRegistrationId(String registrationId) {
		// Token and current versionCode go in one synchronous commit, so the stored version is the
		// one the stored token was saved under.
		prefs().edit().putString(KEY_REGISTRATION_ID, registrationId)
				.putInt(KEY_APP_VERSION, getCurrentAppVersion()).commit();
	}

	public int getCurrentAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Wraps the checked exception so that callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	public String getSenderId() throws Resources.NotFoundException {
		return context.getString(resource("gcm_sender_id", "string"));
	}

	public boolean getIgnorePushSetting() throws Resources.NotFoundException {
		return context.getResources().getBoolean(resource("ignore_push_notification", "bool"));
	}

	public String getNotificationChannelId() throws Resources.NotFoundException {
		return context.getString(resource("notification_channel_id", "string"));
	}

	public String getNotificationChannelName() throws Resources.NotFoundException {
		return context.getString(resource("notification_channel_name", "string"));
	}

	public String getAppName() {
		// Loads the label from the application info and turns it into a plain String.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
