package com.lorrevio.sdk;

import android.util.Log;

import com.lorrevio.xutils.exception.HttpException;
import com.lorrevio.xutils.http.ResponseInfo;
import com.lorrevio.xutils.http.callback.RequestCallBack;

/**
 * The SDK's base callback of its requests: logs the answer, and a failure with the reason.
 */
public class RequestCallBackInfo extends RequestCallBack<String> {

	private static final String TAG = "sendlog";

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		// The answer is logged only while the LorrevioSDK tag is loggable.
		DebugUtil.dev(TAG, "response: " + responseInfo.result);
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		// The failure is logged only while the LorrevioSDK tag is loggable.
		DebugUtil.dev(TAG, "request failed: " + msg);
	}

	/**
	 * Unlike the two callbacks, this always logs, at warning level and with the exception's stack
	 * trace.
	 */
	public void log(String label, HttpException error, String msg) {
		Log.w(TAG, label + ": " + msg, error);
	}
}
