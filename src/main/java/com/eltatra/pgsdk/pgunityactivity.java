/*
 * Static bridge called from Unity. init stores the game, key and session settings once, and
 * logLogin and logGameOver then build signed GET URLs from them. Each log call sends its URL
 * through a new pgnetutility task and only debug-logs the reply. Other helpers read device data
 * from Android system services, open a share chooser, show toasts, send OpenUrl messages back to
 * the named Unity object, or launch a group-join link. init must run before the log calls, which
 * otherwise only log an error, and before joinQQGroup and unityOpenUrl, which use the stored
 * context and object name.
 */
package com.eltatra.pgsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Unityの定義
 */
public class pgunityactivity extends UnityPlayerActivity {
    // Unity上の通知先ゲームオブジェクト名
    private static String unityGoName;

    // QQグループ起動用Context
    private static Context appContext;

    // SDKの初期化フラグ
    public static boolean sSDKInitialized = false;

    // 加密用
    private static final String ALGORITHM = "MD5";

    // ゲームID
    private static String gameId;

    // APPキー
    public static String appKey;


    // SSID
    private static String ssId;

    // ゲーム版本
    private static String gameVersion;

    // 客户端类型
    private static String clientType;

    /**
     * Request URLs take the form head plus endpoint name plus ".php?", followed by the query
     * string from makeUrl.
     */
    private static final String requestHead = "http://analysis.pgsdk.example/api/";
    private static final String requestEnd = ".php?";

    private static pgnetutility mTask;

    /**
     * 初期設定
     * @param savedInstanceState バンドル
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * ポーズ
     */
    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * アクティビテーション
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * DEBUG状態にする
     */
    public static void DebugOn()
    {
        pgdebugutility.DebugOn();
    }

    /**
     * リリース状態にする
     */
    public static void DebugOff()
    {
        pgdebugutility.DebugOff();
    }

    /**
     * Init
     * @param unityContext Unity用のContext
     * @param sendAppKey sendAppKey
     * @param sendGameId sendGameId
     * @param sendGameVersion sendGameVersion
     * @param sendSsId sendSsId
     * @param sendClientType sendClientType
     * @param sdkGoName sdkGoName
     */
    public static void init(final Context unityContext, String sendAppKey, String sendGameId, String sendGameVersion, String sendSsId, String sendClientType, String sdkGoName) {
        // Only the first call stores its arguments, and later calls change nothing because the
        // flag is already set.
        if (!sSDKInitialized) {
            appKey = sendAppKey;
            gameId = sendGameId;
            gameVersion = sendGameVersion;
            ssId = sendSsId;
            clientType = sendClientType;
            // Keeps the application context rather than the caller's, and joinQQGroup later starts
            // its Intent from it.
            appContext = unityContext.getApplicationContext();
            unityGoName = sdkGoName;
        }
        sSDKInitialized = true;
    }

    /**
     * デバイスIDを取得
     * @param unityContext Unity用のContext
     */
    public static String getDeviceId(Context unityContext) {
        TelephonyManager tm = (TelephonyManager) unityContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * MACアドレスを取得
     * @param unityContext Unity用のContext
     */
    public static String getMacAddress(Context unityContext) {
        String macAddress = "";
        // If any exception is thrown, it is logged and the method returns the empty string.
        try {
            WifiManager wifi = (WifiManager) unityContext
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch (Exception e) {
            pgdebugutility.d("MacAddress Error", e.getMessage());
        }

        return macAddress;
    }

    /**
     * ログイン状態をサーバー送って保存
     * @param device_id device_id
     * @param mac mac
     * @param model model
     * @param resolution resolution
     * @param os_version os_version
     * @param network network
     */
    public static void logLogin(String device_id,String mac,String model,String resolution,String os_version,String network) {
        String logUrl;
        if (!sSDKInitialized) {
            pgdebugutility.e("PGSdk", "Sdk not initialized!");
        } else {
            // For example, the endpoint "log_login" gives the head followed by "log_login.php?".
            logUrl = requestHead + "log_login" + requestEnd;
            if (device_id == null) device_id = "";
            // The flag is the lowercase hex MD5 of gameId, appKey, ssId, the device id and
            // clientType joined with no separator. device_id is defaulted first, so a null id adds
            // nothing instead of the text "null".
            String flagStr = md5Encode(gameId + appKey + ssId + device_id + clientType);
            String macAddress;
            if(mac == null)
            {
                macAddress = "";
            }
            else
            {
                macAddress = mac;
            }
            // Hashtable throws NullPointerException on a null value, so model, os_version, network
            // and resolution must not be null. device_id and mac are defaulted above.
            Dictionary kvList = new Hashtable();
            kvList.put("device_id", device_id);
            kvList.put("mac", macAddress);
            kvList.put("model", model);
            kvList.put("os_version", os_version);
            kvList.put("network", network);
            kvList.put("resolution", resolution);
            kvList.put("flag", flagStr);
            // Also adds game_id, ssid, game_version and client_type from init, so those must be
            // non-null as well.
            addNormalKv(kvList);
            String requestUrl = makeUrl(logUrl, kvList);
            mTask = new pgnetutility();
            // The mode is not "load_bitmap", so the task reads only the first line of the reply
            // and logs it.
            mTask.execute("request_url",requestUrl);

        }
    }


    /**
     * 外部SNSに送る
     * @param context Context
     * @param activityTitle activityTitle
     * @param msgTitle msgTitle
     * @param msgText msgText
     * @param imgPath imgPath
     */
    public static void shareMsg(Context context, String activityTitle,
                                String msgTitle, String msgText, String imgPath) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        // A path naming an existing file is attached as an image stream. A non-empty path that is
        // not a file leaves the type unset, and only text is sent.
        if (imgPath != null && !imgPath.equals("")) {
            File f = new File(imgPath);
            if (f != null && f.exists() && f.isFile()) {
                intent.setType("image/jpg");
                Uri u = Uri.fromFile(f);
                intent.putExtra(Intent.EXTRA_STREAM, u);
            }
        } else {
            intent.setType("text/plain");
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // NEW_TASK is needed to start an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, activityTitle));

    }

    /**
     * ゲームオーバー
     * @param device_id device_id
     * @param score score
     * @param max_score max_score
     * @param process process
     * @param game_data game_data
     */
    public static void logGameOver(String device_id,String score,String max_score,String process,String game_data) {
        String logUrl;
        if (!sSDKInitialized) {
            pgdebugutility.e("PGSdk", "Sdk not initialized!");
        } else {
            logUrl = requestHead + "log_gameover" + requestEnd;
            if (device_id == null) device_id = "";
            // Unlike logLogin, this flag leaves out clientType. score and the other values are not
            // hashed, but they must be non-null for the Hashtable.
            String flagStr = md5Encode(gameId + appKey + ssId + device_id);

            Dictionary kvList = new Hashtable();
            kvList.put("device_id", device_id);
            kvList.put("flag", flagStr);
            kvList.put("score",score);
            kvList.put("max_score", max_score);
            kvList.put("process", process);
            kvList.put("game_data", game_data);

            addNormalKv(kvList);
            String requestUrl = makeUrl(logUrl, kvList);
            mTask = new pgnetutility();
            mTask.execute("request_url",requestUrl);

        }
    }

    public static void unityOpenUrl(String url)
    {
        pgdebugutility.e("in Open Url",url);
        // Sends url to the OpenUrl method of the Unity object named at init, and that name is null
        // if init never ran.
        UnityPlayer.UnitySendMessage(unityGoName, "OpenUrl", url);
    }


    public static void showToastMsg(Context showContext, String showMsg)
    {
        // A null message shows nothing.
        if(showMsg != null)
        {
            Toast toast=Toast.makeText(showContext,showMsg,Toast.LENGTH_SHORT); //这里Toast.LENGTH_SHORT是显示时间，还有一个是Toast.LENGTH_LONG。
            toast.show();

        }
    }

    /**
     * 国コードを取得
     * @param unityContext unityContext
     */
    public static String getCountryCode(Context unityContext) {
        TelephonyManager telManager=(TelephonyManager)unityContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the ISO country code of the SIM provider as reported by TelephonyManager.
        return telManager.getSimCountryIso();
    }

    /**
     * QQグループ参加
     * @param key グループキー
     */
    public static void joinQQGroup(String key) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // key is appended as given, without URL encoding.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            // Fails with an exception, caught below, when no app handles the link. If init never
            // ran, appContext is null and that exception is caught and logged too.
            appContext.startActivity(intent);
        } catch (Exception e) {
            Log.e("joinGroupErr", e.toString());
            Log.e("QQGroup" , "QQ\u672a\u5b89\u88c5\uff0c\u6216\u8005\u7248\u672c\u4e0d\u652f\u6301");
        }
    }

    private static void addNormalKv(Dictionary kvList)
    {
        // These go into the same table, so a caller's entry with one of these names is
        // overwritten.
        kvList.put("game_id", gameId);
        kvList.put("ssid", ssId);
        kvList.put("game_version", gameVersion);
        kvList.put("client_type",clientType);
    }

    private static String makeUrl(String logUrl,Dictionary kvList)
    {
        Enumeration keys;
        Enumeration elements;
        keys = kvList.keys();
        elements = kvList.elements();
        String reqUrl = logUrl;
        int k = 0;
        // Keys and elements are read in step, pairing each key with the value at the same
        // enumeration position. Parameter order follows the table's hash order, not insertion
        // order.
        while(keys.hasMoreElements()){
            String key = keys.nextElement().toString();
            String ele = elements.nextElement().toString();
            String eleTemp = "";
            try{
                // URLEncoder turns a space into "+" and "&" into "%26", so values cannot break the
                // query.
                eleTemp = URLEncoder.encode(ele, "UTF-8");
            }catch(UnsupportedEncodingException e)
            {
            }
            // Only the first pair has no "&". For pairs a=1 and b="x y" the result is logUrl +
            // "a=1&b=x+y".
            if(k == 0)
            {
                reqUrl = reqUrl + key + "=" + eleTemp;
            }
            else
            {
                reqUrl = reqUrl + "&" + key + "=" + eleTemp;
            }
            k++;
        }
        return reqUrl;
    }

    private static String md5Encode(String strFrom) {
        // The fallback text is returned only when MD5 is unavailable.
        String encodeStr = "md5 check error!";
        try {
            MessageDigest mgDigest = MessageDigest.getInstance(ALGORITHM);
            // getBytes uses the platform default charset.
            mgDigest.update(strFrom.getBytes());
            byte[] bytes = mgDigest.digest();
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                int val = bytes[i] & 0xff;
                // Single-digit bytes are padded. 0x0a gives val 10, written as "0a", so each of
                // the 16 digest bytes takes two digits and the result has 32.
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            encodeStr = hexValue.toString();
        } catch (NoSuchAlgorithmException nae) {
        }
        return encodeStr;
    }
}
