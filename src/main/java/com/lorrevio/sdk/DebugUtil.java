package com.lorrevio.sdk;

import android.util.Log;

/**
 * Debug output of the SDK, switched on with Android's own setting: setprop log.tag.LorrevioSDK DEBUG.
 */
public class DebugUtil {

	private static final String TAG = "LorrevioSDK";

	/**
	 * This always checks the LorrevioSDK tag, not the tag given to dev, so one setting switches
	 * all SDK debug output.
	 */
	public static boolean isDebugLog() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void dev(String tag, String msg) {
		if (isDebugLog()) {
			Log.d(tag, msg);
		}
	}
}
