package com.lorrevio.sdk;

/**
 * The game's settings for the SDK; the game sets them before it calls ServerLogManager.
 */
public class LorrevioSDK {

	/**
	 * These fields are process-wide statics and stay null until the game assigns them. Later calls
	 * see whatever was set last.
	 */
	public static String appId;

	public static String appKey;

	public static String channelId;

	public static String serverId;

	public static String sdkVersion;

	public static String appVersion;

	public static String sdkType;

	/**
	 * "1" when the pending orders are to be checked; guestLogin sets it from the server's answer.
	 */
	public static String is_need_check_order;
}
