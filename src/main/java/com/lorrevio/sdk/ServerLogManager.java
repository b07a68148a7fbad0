/*
 * Sends SDK log and event data to a remote server, logs in a guest account and polls payment
 * status. Every request begins with getCommonJson, which holds app, channel, device, timestamp and
 * stored account fields, and getEventRequestParams turns it into query or body parameters. sendLog
 * merges the caller's map with the earlier payload history kept in SharedPreferences, saves the
 * result, then schedules a TimerTask that posts it at most three times, 20 seconds apart; a reply
 * with code "0" stops the task and clears the stored history. guestLogin stores the open_id and
 * login_key that later requests read back and merges pending order lists. searchStatusTimer polls
 * payment results, and notifyStatus removes acknowledged orders from the stored list.
 */
package com.lorrevio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.lorrevio.xutils.HttpUtils;
import com.lorrevio.xutils.exception.HttpException;
import com.lorrevio.xutils.http.RequestParams;
import com.lorrevio.xutils.http.ResponseInfo;
import com.lorrevio.xutils.http.client.HttpRequest;
import com.zalrilin.sdk.FileUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerLogManager {
	private static String TAG = "sendlog";
	/**
	 * Base address that each endpoint path is appended to; sendLog does nothing at all while this
	 * is empty.
	 */
	private static String SERVER = "https://sdk.example/";
	// 打开游戏
	public static String NAME_OPEN_GAME = "open_game_log";
	// 游戏内运行错误
	public static String NAME_APP_ERROR = "app_error_log";
	// 游戏内登陆日志
	public static String NAME_ROLE_LOGIN = "role_login_log";
	// 游戏内创角日志
	public static String NAME_ROLE_CREATE = "role_create_log";
	// 游戏内升级日志
	public static String NAME_ROLE_UPGRADE = "role_upgrade_log";
	// 玩家在线
	public static String NAME_ONLINE = "online_log";
	// 事件日志key值
	private static String EVENT_LOG_FIELD = "logData";
	public static String roleName = "";
	public static String roleLevel = "0";
	public static String msgId = "0";
	/**
	 * One timer shared by all online logs: each NAME_ONLINE call adds another five-minute
	 * repeating task to it, and nothing in this class cancels it.
	 */
	private static Timer onlineTimer = new Timer();
	/**
	 * Holds the current payment-polling timer; searchStatusTimer replaces it, and the polling task
	 * or a code "0" search reply cancels it.
	 */
	public static Timer payTimer;

	/**
	 * 向各个日志池写入 log数据起始方法
	 * @param context
	 * @param name 数据指定放到哪个文件池
	 * @param data
	 */
	public static void sendLog(Context context, String name, HashMap<String, String> data) {
		Log.i(TAG, "log sendLog");
		// Returns silently when there is no context or no log name.
		if (context == null || TextUtil.isEmpty(name)) return;
		if (TextUtil.isNotEmpty(SERVER)) {// 服务器地址不为空
			JSONObject json = getCommonJson(context);
			// A new timer is made for each call. Branches that schedule nothing on it cancel it so
			// that its thread ends.
			Timer timer = new Timer();
			JSONObject sendJson = null;
			// An "err" entry becomes the newest timestamped entry in the "info" history. parseMap
			// below also copies it as a top-level field, because the map is only cleared there.
			if (data.containsKey("err")) {
				String inData = data.get("err");
				sendJson = appendSaveLog(context, json, name, inData);
			} else sendJson = appendSaveLog(context, json, name, "");// 从本地读取上次失败日志数据添加到末尾
			
			// Caller entries are written as top-level fields and replace any common field with the
			// same key; the caller's map is empty afterwards.
			parseMap(data, sendJson);//数据处理
			// The payload is saved before sending so the history survives if no send succeeds; the
			// next call for this name reads it back through appendSaveLog.
			saveLog(context, sendJson, name);//数据存储到本地
			String logType = null;
			// eq ignores case. Each of the first five branches posts to sdk/log/<name>/ at once
			// and then every 20000 ms until LogTimerTask or a success reply cancels the timer.
			if(eq(name, NAME_OPEN_GAME)) {
				logType = RecordData.NAME_OPEN_GAME;
				String sendUrl = SERVER+"sdk/log/open_game_log/";
				timer.schedule(new LogTimerTask(context ,sendJson, sendUrl, name, timer), 0, 20000);
			} else if(eq(name, NAME_APP_ERROR)) {
				logType = RecordData.NAME_APP_ERROR;
				String sendUrl = SERVER+"sdk/log/app_error_log/";
				timer.schedule(new LogTimerTask(context ,sendJson, sendUrl, name, timer), 0, 20000);
			} else if(eq(name, NAME_ROLE_LOGIN)) {
				logType = RecordData.NAME_ROLE_LOGIN;
				String sendUrl = SERVER+"sdk/log/role_login_log/";
				timer.schedule(new LogTimerTask(context ,sendJson, sendUrl, name, timer), 0, 20000);
			} else if(eq(name, NAME_ROLE_CREATE)) {
				logType = RecordData.NAME_ROLE_CREATE;
				String sendUrl = SERVER+"sdk/log/role_create_log/";
				timer.schedule(new LogTimerTask(context ,sendJson, sendUrl, name, timer), 0, 20000);
			} else if(eq(name, NAME_ROLE_UPGRADE)) {
				// The open-game reply can set isNeedUpgradeLog to "0". The payload was already
				// saved above, so it stays in the stored history.
				if("0".equals(isNeedUpgradeLog)) { timer.cancel(); return; }
				logType = RecordData.NAME_ROLE_UPGRADE;
				String sendUrl = SERVER+"sdk/log/role_upgrade_log/";
				timer.schedule(new LogTimerTask(context ,sendJson, sendUrl, name, timer), 0, 20000);
			} else if(eq(name, NAME_ONLINE)) {
				if("0".equals(isNeedOnlineLog)) { timer.cancel(); return; }
				logType = RecordData.NAME_ONLINE;
				String sendUrl = SERVER+"sdk/log/online_log/";
				// Online logs run on the shared onlineTimer every 5*60*1000 = 300000 ms, so the
				// per-call timer is not needed and is cancelled.
				onlineTimer.schedule(new OnLineLogTimerTask(context ,sendJson, sendUrl, name, onlineTimer), 0, 5*60*1000);
				timer.cancel();
			} else timer.cancel();
			// json and sendJson are the same object, because appendSaveLog returns its argument,
			// so the debug record includes "info" and the caller's fields.
			if(DebugUtil.isDebugLog()&&TextUtil.isNotEmpty(logType))
				RecordData.saveData(logType, json);
		}
	}
	
	/**
	 * Copies each entry whose key and value are both non-null into json and then clears the map;
	 * an empty or null map is left as it is.
	 */
	private static void parseMap(HashMap<String, String> data, JSONObject json) {
		if (data != null && data.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = data.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				if (key != null && val != null) {
					try {
						json.put(key, val);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			data.clear();
		}
	}
	
	/**
	 * Each run increases the retry field, saves the payload and posts it. The same JSONObject is
	 * changed in place on every run.
	 */
	private static class LogTimerTask extends TimerTask {
		Timer timer = null;
		/**
		 * Countdown of runs: 3 becomes 2, 1 and then 0, so the task posts at 0, 20 and 40 seconds
		 * and cancels its timer after the third run.
		 */
		int reTry = 3;
		JSONObject sendJson;
		String sendUrl, sendName;
		Context context;
		LogTimerTask(Context context ,JSONObject sendJson, String sendUrl, String sendName, Timer timer) {
			this.context = context;
			this.sendJson = sendJson;
			this.sendUrl = sendUrl;
			this.sendName = sendName;
			this.timer = timer;
		}
		@Override
		public void run() {
				reTry --;
				// The retry field changes only when the caller's data already contains "retry". A
				// string such as "2" is read as a number by getInt and stored back as 3; a
				// non-numeric value throws, and the exception is caught and the field left
				// unchanged.
				JSONObject addRetryJson = modifyJsonWithRetry(sendJson, sendName);
				// Saving before the post keeps the stored history the same as what is being sent.
				saveLog(context, addRetryJson, sendName);
				sendLog(context, addRetryJson, sendUrl, sendName, timer);
			if (reTry <= 0 && timer != null)
				timer.cancel();
		}
	}
	
	/**
	 * Has no run limit. sendLog's success handling leaves out NAME_ONLINE, so a reply never stops
	 * this task or clears its stored history.
	 */
	private static class OnLineLogTimerTask extends TimerTask {
		Timer timer = null;
		JSONObject sendJson;
		String sendUrl, sendName;
		Context context;
		OnLineLogTimerTask(Context context ,JSONObject sendJson, String sendUrl, String sendName, Timer timer) {
			this.context = context;
			this.sendJson = sendJson;
			this.sendUrl = sendUrl;
			this.sendName = sendName;
			this.timer = timer;
			
		}
		@Override
		public void run() {
			// The flag is read on every run, so an open-game reply that sets it to "0" pauses
			// posting without cancelling, and a later "1" resumes it.
			if(!"0".equals(isNeedOnlineLog)) {
				saveLog(context, sendJson, sendName);
				sendLog(context, sendJson, sendUrl, sendName, timer);
			}
		}
	}
	
	/**
	 * Both default to "1" (enabled). Only a successful open-game reply changes them.
	 */
	private static String isNeedOnlineLog = "1", isNeedUpgradeLog = "1";

	/**
	 * Returns the same object, changed in place; it is unchanged when "retry" is missing or null.
	 */
	private static JSONObject modifyJsonWithRetry(JSONObject dataJsonObject, String nodeId) {
		try {
			if(!dataJsonObject.isNull("retry")) dataJsonObject.put("retry", dataJsonObject.getInt("retry")+1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataJsonObject;
	}

	/**
	 * SharedPreferences file holding one history string per log name, under the key
	 * EVENT_LOG_FIELD + "_" + name.
	 */
	private static String EVENT_LOG_FILE = "statistics_log_base";
	
	//事件上报记录数据处理
	public static RequestParams getEventLogParams(Context context, String eventInfo) {
		// Adds eventInfo as the "event" field on top of the common fields.
		JSONObject json = getCommonJson(context);
		try {
			json.put("event", eventInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getEventRequestParams(json);
	}
	
	/**
	 * Each value is read with getString. A null or empty json gives empty params, and an exception
	 * part way through leaves only the parameters added so far.
	 */
	private static RequestParams getEventRequestParams(JSONObject json) {
		RequestParams params = new RequestParams();
		if (json != null && json.length() > 0) {
			try {
				Iterator<String> mIterator = json.keys();
				while (mIterator.hasNext()) {
					String mkey = mIterator.next();
					String mValue = json.getString(mkey);
					// A value of 127 characters goes into the query string, and one of 128 or more
					// goes into the body; the nested "info" history often ends up in the body.
					if(mValue.length()<128){
						params.addQueryStringParameter(mkey, mValue);
					  }else{
						  params.addBodyParameter(mkey,mValue);
						  LogUtil.i("", mValue);
					  }
				}
				return params;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return params;
	}

	//发送log接口信息
	private static void sendLog(Context context, JSONObject json, String url, final String name,
			final Timer timer) {
		// Used by the log timer tasks. The timer passed in is cancelled only by a code "0" reply
		// for one of the five names checked below.
		RequestParams params = getEventRequestParams(json);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBackInfo() {
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				Log.i(TAG,"log finish: ["+ name + "]responseInfo:" + responseInfo.result);
				// NAME_ONLINE is not in this list, so online replies never cancel onlineTimer or
				// clear the online history.
				if (eq(name, NAME_OPEN_GAME) 
						|| eq(name, NAME_APP_ERROR) 
						|| eq(name, NAME_ROLE_LOGIN) 
						|| eq(name, NAME_ROLE_CREATE) 
						|| eq(name, NAME_ROLE_UPGRADE)){
					try {
						if (responseInfo.result != null && !("").equals(responseInfo.result)) {
							JSONObject jback = new JSONObject(responseInfo.result);
							if (!jback.isNull("code")) {
								String code = jback.getString("code");
								if ("0".equals(code)) {
									// The timer is cancelled before msg is parsed. If msg lacks
									// either flag key, the JSONException skips clearEventLog, and
									// the history stays stored without any further retry.
									if (timer != null)
										timer.cancel();
									if (eq(name, NAME_OPEN_GAME)) {
										String msg = jback.getString("msg");
										if(!("").equals(msg)) {
											JSONObject msgJson = new JSONObject(msg);
											// msg is itself JSON text that carries the two feature
											// flags.
											isNeedOnlineLog = msgJson.getString("isNeedOnlineLog");
											isNeedUpgradeLog = msgJson.getString("isNeedUpgradeLog");
										}
									}
									// Writes an empty string, so the next appendSaveLog for this
									// name starts a new history.
									clearEventLog(context, name);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				super.onFailure(error, msg);
				log("log fail", error, msg);
			}

		});
	}
	
	/**
	 * Signs only the query-string parameters; body parameters, which are values of 128 or more
	 * characters, are left out, so it must run after every query parameter has been added.
	 */
	private static void makeSign(RequestParams params) {
		if(params != null) {
			List<NameValuePair> paramsList = params.getQueryStringParams();
			int len = paramsList.size();
			String[] strPars = new String[len];
			for(int i=0; i<len; i++) {
				NameValuePair pair = paramsList.get(i);
				strPars[i] = pair.getName()+"="+pair.getValue();
			}
			// The whole "name=value" strings are sorted, which orders them by name and then by
			// value; for example b=2 and a=1 give "a=1&b=2&" followed by the app key.
			Arrays.sort(strPars);
			String strSign = "";
			for(String param : strPars)
				if(param.split("=").length>0) strSign += param+"&";
			String sign = md5(strSign+LorrevioSDK.appKey);
			params.addQueryStringParameter("sign", sign);
		}
	}
	
	/**
	 * md5加签
	 * @param string
	 * @return
	 */
	private static String md5(String string) {
        // Returns the digest as lowercase hex with two characters per byte, so the 16-byte MD5
        // gives 32 characters; any exception returns null.
        char hexDigits[] = { '0', '1', '2', '3', '4', '5',  
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e','f' };
        char str[] ;
        try {  
        	// getBytes uses the platform default charset.
        	byte[] bytes = string.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");  
            messageDigest.update(bytes);  
            byte[] updateBytes = messageDigest.digest();  
            int len = updateBytes.length;  
             str= new char[len * 2]; 
            int k=0;  
            for(int i=0; i<len; i++){  
                byte byte0=updateBytes[i];  
                // The byte is widened to int with sign extension, so the mask keeps just the high
                // nibble: byte 0xA3 gives 'a' and then '3'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];  
                str[k++] = hexDigits[byte0 & 0xf];  
            }  
            return new String(str);
        } catch (Exception e) {
            return null;
        }  
    }  
	
	
	/**
	 * 游客注册登陆方法
	 * @param context
	 * @param callback
	 */
	public static void guestLogin(final Context context, final LorrevioGuestCallback callback) {
		RequestParams params = getEventRequestParams(getCommonJson(context));
		// Must follow getEventRequestParams, since the signature covers the query parameters
		// present at this moment.
		makeSign(params);
		HttpUtils http = new HttpUtils();
		final String loginUrl = SERVER+"sdk/guest_register_login/";
		http.send(HttpRequest.HttpMethod.POST, loginUrl, params, new RequestCallBackInfo() {
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			DebugUtil.dev(TAG,"log finish: ["+loginUrl + "]responseInfo:" + responseInfo.result);
			try {
				if (responseInfo.result != null && !("").equals(responseInfo.result)) {
					JSONObject jback = new JSONObject(responseInfo.result);
					// When the result is empty or has no code, neither callback is called.
					if (!jback.isNull("code")) {
						String code = jback.getString("code");
						if ("0".equals(code)) {
							String msg = jback.getString("msg");
							if(!("").equals(msg)) {
								JSONObject msgJson = new JSONObject(msg);
								LorrevioGuest guest = new LorrevioGuest();
								guest.setOpen_id(msgJson.getString("open_id"));
								guest.setToken(msgJson.getString("token"));
								guest.setLogin_key(msgJson.getString("login_key"));
								guest.setIs_need_check_order(msgJson.getString("is_need_check_order"));
								guest.setTimestamp(msgJson.getString("timestamp"));
								guest.setOrder_list(msgJson.getString("order_list"));
								guest.setNickname(msgJson.getString("nickname"));
								guest.setGame_user_id(msgJson.getString("game_user_id"));
								// Only open_id and login_key are written to the account file under
								// the files directory.
								String accountData = "{\"open_id\":\""+guest.getOpen_id()+"\",\"login_key\":\""+guest.getLogin_key()+"\"}";
								new FileUtils().write2FileFromString(new File(context.getFilesDir(), LorrevioSDK.sdkType+"/account.sdk"), accountData);//写入本地账户信息
								// The callback runs before the preferences are committed, so a
								// request it starts through getCommonJson still reads the previous
								// open_id and login_key.
								callback.onSuccess(guest);
								SharedPreferences preferences = context.getSharedPreferences("zalrilin_sdk", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("open_id", guest.getOpen_id());
								editor.putString("login_key", guest.getLogin_key());
								LorrevioSDK.is_need_check_order = guest.getIs_need_check_order();
								// Order lists are merged only when the server asks for order
								// checking with "1".
								if("1".equals(LorrevioSDK.is_need_check_order)) {
									String saveorderlist = preferences.getString("order_list", "");//第一次进入游戏记录由本地和服务器生成
									DebugUtil.dev(TAG,"log guestLogin1 saveorderlist:["+saveorderlist+"] Order_list["+guest.getOrder_list()+"]");
									// With no stored list, the server list is stored and reported
									// as it is; when both lists are empty, onPayOrderList is not
									// called.
									if(("").equals(saveorderlist)) {
										if(!("").equals(guest.getOrder_list())) {
											saveorderlist = guest.getOrder_list();
											editor.putString("order_list", saveorderlist);
											callback.onPayOrderList(guest.getOrder_list());
										}
									} else {
										if(!("").equals(guest.getOrder_list())) {
											// The lists are separated by "|". Each server id not
											// yet found in the stored list is appended, so stored
											// "a|b" and server "b|c" give "a|b|c". The check is a
											// substring test on the whole stored string.
											String[] orderLists = guest.getOrder_list().split("\\|");//判断服务器执行订单是否包含本地状态
											for(int i=0;i<orderLists.length;i++) {
												if(!("").equals(orderLists[i])) {
													if(!saveorderlist.contains(orderLists[i])) {
														saveorderlist = saveorderlist+"|"+orderLists[i];
													}
												}
											}
											editor.putString("order_list", saveorderlist);
											callback.onPayOrderList(saveorderlist);
										} else {
											callback.onPayOrderList(saveorderlist);
										}
									}
									DebugUtil.dev(TAG,"log guestLogin2 saveorderlist:["+saveorderlist+"] Order_list["+guest.getOrder_list()+"]");
								}
								// A single commit stores open_id, login_key and any order_list.
								editor.commit();
							} else {
								callback.onfail(msg);
							}
						} else {
							// A code other than "0" is reported as a failure; a code "0" with an
							// empty msg reports msg itself.
							callback.onfail("登陆失败");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onfail("登陆失败");
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			super.onFailure(error, msg);
			log("log fail", error, msg);
			callback.onfail(msg);
		}
	});
	}
	
	/**
	 * 计时定时循环器
	 * @param context
	 * @param callbackInfo
	 * @param lorrevioPayCallback
	 */
	public static void searchStatusTimer(Context context, String callbackInfo, LorrevioPayCallback lorrevioPayCallback) {
		// Cancelling the previous timer keeps only one payment poll running at a time.
		if(payTimer != null)
			payTimer.cancel();
		payTimer = new Timer();
		payTimer.schedule(new PayOrderSearchTimerTask(context, callbackInfo, lorrevioPayCallback), 
				20*1000, 40*1000);//设置20秒后执行定时操作，每隔40秒发送一次请求
	}
	
	private static class PayOrderSearchTimerTask extends TimerTask {
		
		/**
		 * The timer is cancelled once tryCount exceeds 10, which is after the 11th run, so runs
		 * happen at 20, 60, and so on up to 20+40*10 = 420 seconds.
		 */
		int tryCount = 0;
		Context context;
		String callbackInfo;
		LorrevioPayCallback callback;
		
		PayOrderSearchTimerTask(Context context, String callbackInfo, LorrevioPayCallback callback) {
			this.context = context;
			this.callbackInfo = callbackInfo;
			this.callback = callback;
		}
		
		@Override
		public void run() {
			searchStatus(context, callbackInfo, callback);
			tryCount++;
			if(tryCount>10)
				if(payTimer != null)
					payTimer.cancel();
		}
		
	}
	//检测是否支付完成
	private static void searchStatus(final Context context, final String callbackInfo, final LorrevioPayCallback lorrevioPayCallback) {
		// Common fields plus the "callback" query parameter; no sign is added here.
		RequestParams params = getEventRequestParams(getCommonJson(context));
		params.addQueryStringParameter("callback", callbackInfo);
		HttpUtils http = new HttpUtils();
		final String loginUrl = SERVER+"sdk/pay/search_status/";
		http.send(HttpRequest.HttpMethod.POST, loginUrl, params,
				new RequestCallBackInfo() {
					public void onSuccess(ResponseInfo<String> responseInfo) {
						super.onSuccess(responseInfo);
						try {
							if (responseInfo.result != null && !("").equals(responseInfo.result)) {
								JSONObject jback = new JSONObject(responseInfo.result);
								if (!jback.isNull("code")) {
									String code = jback.getString("code");
									if ("0".equals(code)) {
										String msg = jback.getString("msg");
										if(!("").equals(msg)) {
											// msg is a JSON array of objects with "result" and
											// "callback", and only objects with result "1" are
											// collected.
											JSONArray arrayJson = new JSONArray(msg);
											StringBuilder sb = new StringBuilder();
											for(int i=0;i<arrayJson.length();i++) {
												JSONObject ob = arrayJson.getJSONObject(i);
												if("1".equals(ob.getString("result"))) {
													sb.append(ob.getString("callback"));
													// A separator follows an entry unless it is the last
													// array element, so results "1" for A and "0" for B
													// give "A|".
													if(i<arrayJson.length()-1) {
														sb.append("|");
													}
												}
											}
											DebugUtil.dev(TAG,"log searchStatus onPayOderList:" + sb.toString());
											if(!"".equals(sb.toString()))//返回游戏
												lorrevioPayCallback.onPayOderList(sb.toString());
										}
										// Any code "0" reply ends polling, even when no order had
										// result "1".
										if(payTimer != null)
											payTimer.cancel();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						super.onFailure(error, msg);
					}
				});
		
	}
	
	/**
	 * 配合searchStatus（探测是否支付）地接口通知服务器，该订单游戏已经做出反应
	 * @param context
	 * @param orderList
	 */
	public static void notifyStatus(final Context context, final String orderList) {
		// Returns at once for a null or empty order list.
		if(orderList == null)
			return;
		else if("".equals(orderList))
			return;
		RequestParams params = getEventRequestParams(getCommonJson(context));
		params.addQueryStringParameter("callback", orderList);
		HttpUtils http = new HttpUtils();
		final String notifyUrl = SERVER+"sdk/pay/notify_status/";
		http.send(HttpRequest.HttpMethod.POST, notifyUrl, params,
				new RequestCallBackInfo() {
					public void onSuccess(ResponseInfo<String> responseInfo) {
						super.onSuccess(responseInfo);
						DebugUtil.dev(TAG,"log notifyStatus: ["+notifyUrl+"]:="+responseInfo.result);
						try {
							// An empty result fails to parse; the JSONException is caught and the
							// stored list is left unchanged.
							JSONObject jback = new JSONObject(responseInfo.result);
							if (!jback.isNull("code")) {
								String code = jback.getString("code");
								if ("0".equals(code)) {//游戏通知成功，清除本地已经结束的orderlist
									SharedPreferences preferences = context.getSharedPreferences("zalrilin_sdk", Context.MODE_PRIVATE);
									String saveorderlist = preferences.getString("order_list", "");
									DebugUtil.dev(TAG,"log notifyStatus: orderList["+orderList+"] saveorderlist:["+saveorderlist+"]");
									String[] sorder;
									if(!("").equals(saveorderlist)) {
										String[] orderLists = orderList.split("\\|");//判断服务器执行订单是否包含本地状态
										for(int i=0;i<orderLists.length;i++) {
											if(!("").equals(orderLists[i])) {
												if(saveorderlist.contains(orderLists[i])) {
													DebugUtil.dev(TAG,"log notifyStatus1: saveorderlist["+saveorderlist+"]"+orderLists[i]);
													// replace removes every occurrence of the id as a
													// substring, so stored "a|b|c" with notified "b"
													// becomes "a||c".
													saveorderlist = saveorderlist.replace(orderLists[i], "");
													DebugUtil.dev(TAG,"log notifyStatus2: saveorderlist["+saveorderlist+"]");
												}
											}
										}
									}
									StringBuilder sb = new StringBuilder();
									// Rebuilding drops empty parts, so "a||c" becomes "a|c", and
									// "a|" becomes "a" because split drops trailing empty strings.
									sorder = saveorderlist.split("\\|");
									for(int i=0;i<sorder.length;i++) {
										if(!"".equals(sorder[i])) {
											sb.append(sorder[i]);
											if(i<sorder.length-1)
												sb.append("|");
										}
									}
									DebugUtil.dev(TAG,"log notifyStatus: sb["+sb.toString()+"]");
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("order_list", sb.toString());
									editor.commit();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						super.onFailure(error, msg);
					}
				});
	}

	/**
	 * 获取手机属性
	 * @param context
	 * @return
	 */
	private static String getMobileKey(Context context) {
		// The key is the model with whitespace replaced by "_", the screen width_height and the
		// device id, joined by "|". Without phone-state permission the SecurityException is caught
		// and "null" is appended, giving for example "Model_X|1080_2340|null".
		String mobile_info = Build.MODEL;
		mobile_info = mobile_info.replaceAll("\\s+", "_");// 替换空格
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager window = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		window.getDefaultDisplay().getMetrics(dm);
		mobile_info = mobile_info + "|" + dm.widthPixels + "_"
				+ dm.heightPixels;// 分辨率
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		try {
			deviceId = tm.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		mobile_info = mobile_info + "|" + deviceId;
		return mobile_info;
	}

	/**
	 * open_id and login_key come from the values guestLogin stored and are empty before the first
	 * login. The timestamp is in Unix seconds.
	 */
	private static JSONObject getCommonJson(Context context) {// 得到设备信息的json
		JSONObject jpara = new JSONObject();
		SharedPreferences preferences 
		= context.getSharedPreferences("zalrilin_sdk", Context.MODE_PRIVATE);
		String last_open_id = preferences.getString("open_id", "");
		String last_login_key = preferences.getString("login_key", "");
		try {
			if (jpara != null) {
				jpara.put("app_id", LorrevioSDK.appId);// 应用分配的appid
				jpara.put("channel_id", LorrevioSDK.channelId);// 渠道号
				jpara.put("mk", getMobileKey(context));//获取手机设备号信息
				jpara.put("os_version", Build.VERSION.RELEASE == null ? ""
						: Build.VERSION.RELEASE);//手机设备版本
				jpara.put("timestamp", String.valueOf((System.currentTimeMillis() / 1000L)));//请求时间戳
				jpara.put("sdk_version", LorrevioSDK.sdkVersion);//当前sdk版本
				jpara.put("app_version", LorrevioSDK.appVersion);//游戏版本号
				jpara.put("open_id", last_open_id);//分配的游戏用户登陆id
				jpara.put("login_key", last_login_key);//密钥
				jpara.put("server_id", LorrevioSDK.serverId);//分区id
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jpara;
	}

	/**
	 * 有时上报的数据可能失败，下次一起处理
	 * @param context
	 * @param sendJson
	 * @param nodeId
	 * @param err
	 * @return
	 */
    public static JSONObject appendSaveLog(Context context, JSONObject sendJson, String nodeId, String err){
        // The history is a JSON object keyed by Unix seconds with err as the value, so two calls
        // for the same name within one second overwrite each other's entry.
        try {
            JSONObject saveLogJson = null;
            String saveLog = readEventLog(context, nodeId);
            if (saveLog == null || "".equals(saveLog)) {
                saveLogJson = new JSONObject();
                String time = String.valueOf(System.currentTimeMillis()/1000L);
                saveLogJson.put(time, err);
            } else {
                try {
                    saveLogJson = new JSONObject(saveLog);
                    String time = String.valueOf(System.currentTimeMillis()/1000L);
                    saveLogJson.put(time, err);
                } catch (Exception e) {
                    // An unparseable history is cleared and saveLogJson stays null. Putting null
                    // leaves no "info" field, so saveLog writes nothing for this call.
                    clearEventLog(context, nodeId);
                    e.printStackTrace();
                }
            }
            // The whole history is nested under "info" and later sent as one JSON text value.
            sendJson.put("info", saveLogJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendJson;
    }

    /**
     * Writes an empty string instead of removing the key, and readEventLog treats that as no
     * history.
     */
    private static void clearEventLog(Context context, String field) {
        SharedPreferences sp = context.getSharedPreferences(EVENT_LOG_FILE, Context.MODE_PRIVATE);
        sp.edit().putString(EVENT_LOG_FIELD+"_"+field, "").commit();
    }

    private static String readEventLog(Context context, String field) {
        SharedPreferences sp = context.getSharedPreferences(EVENT_LOG_FILE, Context.MODE_PRIVATE);
        return sp.getString(EVENT_LOG_FIELD+"_"+field, "");
    }

	/**
	 * Stores only the "info" history, replacing the previous value. When "info" is missing, the
	 * old stored value is kept.
	 */
	private static void saveLog(Context context, JSONObject jsonObject, String field) {
		SharedPreferences sp = context.getSharedPreferences(EVENT_LOG_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (!jsonObject.isNull("info")) {
			try {
				String mValue = jsonObject.getString("info");
				editor.putString(EVENT_LOG_FIELD+"_"+field, mValue);
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first argument must not be null; the comparison ignores case.
	 */
	private static boolean eq(String a, String b) {
		return a.equalsIgnoreCase(b);
	}

	private static JSONObject getDataJsonCommon(Context context) {
		return new JSONObject();
	}
	
	private static JSONObject getDataJsonEvent(Context context) {
		return new JSONObject();
	}
	
	//数据存储到本地
	private static void saveOnline(Context context, String key, String val) {
		// Does nothing without a context, and any exception is caught.
		if (context == null)
			return;
		try {
			context.getSharedPreferences(ONLINE_FILE, Context.MODE_PRIVATE).edit().putString(key, val).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//数据从本地提出
	private static String readOnline(Context context, String key) {
		// Returns "" when there is no context, no stored value, or an exception.
		String ret = "";
		if (context == null) return ret;
		try {
			ret = context.getSharedPreferences(ONLINE_FILE, Context.MODE_PRIVATE).getString(key, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/****************************************** 在线时长逻辑 *******************************************/
	private static final String ONLINE_FILE = "data_ol";
	private static final String ONLINE_KEY_DATA = "data";
	private static final String ONLINE_KEY_DATA2 = "data2";

}
