package com.lorrevio.sdk;

import com.zalrilin.sdk.FileUtils;

import org.json.JSONObject;

/**
 * Debug record of the event logs: the last log of each kind, in
 * &lt;sdkType&gt;/record/&lt;kind&gt;.json on external storage.
 */
public class RecordData {

	public static final String NAME_OPEN_GAME = "open_game_log";
	public static final String NAME_APP_ERROR = "app_error_log";
	public static final String NAME_ROLE_LOGIN = "role_login_log";
	public static final String NAME_ROLE_CREATE = "role_create_log";
	public static final String NAME_ROLE_UPGRADE = "role_upgrade_log";
	public static final String NAME_ONLINE = "online_log";

	/**
	 * Each save overwrites that kind's file, so only the last log of a kind is kept. If sdkType is
	 * unset, the folder is named "null".
	 */
	public static void saveData(String kind, JSONObject json) {
		new FileUtils().write2SDFromString(LorrevioSDK.sdkType + "/record/" + kind + ".json", json.toString());
	}
}
