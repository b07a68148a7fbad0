/*
 * Holds package-private display-mode codes and screen size ratios, and reads the server URL, CDN
 * server URL and SDK type from the sdkconf.ini configuration through ZalrilinSdkUtil.
 */
package com.lorrevio.sdk;

import android.content.Context;

import com.zalrilin.util.ZalrilinSdkUtil;

public class Constant {


	static final int FULL_SCREEN = 0;

	static final int LARGE_SCREEN = 1;

	static final int SHOW_BAR = 2;

	static final double LANDSCAPE_HEIGHT = 0.73;

	static final double LANDSCAPE_WIDTH = 1.48;

	static final double PORTRAIT_WIDTH = 0.82;

	static final double PORTRAIT_HEIGHT = 0.9;

	static final double HEIGHT_SCALE = 0.86;

	public static String getServerUrl(Context ct) {
		return ZalrilinSdkUtil.getConfigValueByName(ct, "SERVER_URL",
				"sdkconf.ini");
	}
	
	public static String getCdnServerUrl(Context ct) {
		return ZalrilinSdkUtil.getConfigValueByName(ct, "CDN_SERVER_URL",
				"sdkconf.ini");
	}
	
	public static String getSDKType(Context ct) {
		String sdkType = ZalrilinSdkUtil.getConfigValueByName(ct, "SDK_TYPE",
				"sdkconf.ini");
		// A null lookup result is replaced with the fixed default, so this getter never returns
		// null, while the two URL getters pass the lookup result through unchanged.
		if(sdkType == null){
			sdkType = "9133";
		}
		return sdkType;
	}
}
