/*
 * Thin static wrappers over android.util.Log that write under one fixed tag; the two-argument d
 * lets the caller pick the tag.
 */
package jp.renlarix.ndk.common;

import android.util.Log;

public final class SnwNdkLog {
	private static final String TAG = "SnwNdk";

	private SnwNdkLog() {
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
