/*
 * Classifies the device's active connection and SIM operator into integer constants and display
 * names, turns network exception text into numeric error codes and user-facing messages, and
 * converts request parameters to and from URL query strings. getNetType is the one connectivity
 * probe behind getNetworkName, hasNet, getNetworkTypeCache and the error-message helpers, while
 * getMnoType feeds getMno. Every method is static and takes the Context it needs on each call. The
 * only mutable state is the pair of static fields used by getNetworkTypeCache.
 */
package com.zalrilin.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.lorrevio.xutils.http.RequestParams;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;

public class NetUtil {

    public static final int NET_TYPE_UNKNOWN = 0;
    public static final int NET_TYPE_WIFI = 1;
    public static final int NET_TYPE_2G = 2;
    public static final int NET_TYPE_3G = 4;
    public static final int NET_TYPE_4G = 8;
    public static final int NET_TYPE_NO_NET = -1;
    /**
     * Time of the last refresh and the type it stored; getNetworkTypeCache is the only code that
     * reads or writes these two fields.
     */
    private static long lastGetNetworkTypeTime = System.currentTimeMillis();
    private static int cacheNetworkType = NET_TYPE_UNKNOWN;

    /**
     * Requires isConnected, whereas getNetType only checks isAvailable, so the two methods can
     * disagree while a Wi-Fi link is coming up.
     */
    public static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetInfo.isConnected())
        {
            return true;
        }
        return false;
    }

    public static final String NET_NAME_UNKNOWN = "UNKNOWN";
    public static final String NET_NAME_WIFI = "WIFI";
    public static final String NET_NAME_2G = "2G";
    public static final String NET_NAME_3G = "3G";
    public static final String NET_NAME_4G = "4G";
    public static final String NET_NAME_NO_NET = "NO_NET";

    /**
     * Any value outside the five listed constants, including NET_TYPE_UNKNOWN itself, falls
     * through to NET_NAME_UNKNOWN.
     */
    public static String networkTypeToName(int type) {
        String netName = NET_NAME_UNKNOWN;
        switch (type) {
            case NET_TYPE_WIFI:
                netName = NET_NAME_WIFI;
                break;
            case NET_TYPE_2G:
                netName = NET_NAME_2G;
                break;
            case NET_TYPE_3G:
                netName = NET_NAME_3G;
                break;
            case NET_TYPE_4G:
                netName = NET_NAME_4G;
                break;
            case NET_TYPE_NO_NET:
                netName = NET_NAME_NO_NET;
                break;
            default:
                netName = NET_NAME_UNKNOWN;
                break;
        }
        return netName;
    }

    public static String getNetworkName(Context context){
        return networkTypeToName(getNetType(context));
    }

    /**
     * Re-queries only when strictly more than cacheMs milliseconds have passed since the last
     * refresh. With cacheMs 5000 and a refresh at t=0, a call at t=3000 returns the stored type
     * and a call at t=6000 probes again and restarts the window.
     */
    public static int getNetworkTypeCache(Context context, int cacheMs) {
        if(System.currentTimeMillis() - lastGetNetworkTypeTime > cacheMs) {
            cacheNetworkType = getNetType(context);
            lastGetNetworkTypeTime = System.currentTimeMillis();
        }
        return cacheNetworkType;
    }

    /**
     * NET_TYPE_UNKNOWN counts as having a network, so a probe that failed with an exception still
     * reports true.
     */
    public static boolean hasNet(Context context) {
        return getNetType(context) != NET_TYPE_NO_NET;
    }

    /**
     * Returns NET_TYPE_NO_NET when there is no available active network, NET_TYPE_WIFI for Wi-Fi,
     * a generation constant for mobile, and NET_TYPE_UNKNOWN for everything else.
     */
    public static int getNetType(Context context) {
        int ret = NET_TYPE_UNKNOWN;
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                int netType = networkInfo.getType();
                // Active networks that are neither Wi-Fi nor mobile match neither branch and keep
                // the initial NET_TYPE_UNKNOWN.
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    ret = NET_TYPE_WIFI;
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager t = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // Buckets the radio technology reported by TelephonyManager into the three
                    // generation constants; any subtype not listed here maps to NET_TYPE_UNKNOWN.
                    switch (t.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            ret = NET_TYPE_3G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            ret = NET_TYPE_2G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            ret = NET_TYPE_4G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            ret = NET_TYPE_UNKNOWN;
                            break;
                    }
                }
            } else {
                ret = NET_TYPE_NO_NET;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = NET_TYPE_UNKNOWN;
        }
        return ret;
    }

    public static final int MNO_TYPE_UNKNOWN = 0;
    public static final int MNO_TYPE_YIDONG = 1;
    public static final int MNO_TYPE_LIANTONG = 2;
    public static final int MNO_TYPE_DIANXIN = 3;
    public static final int MNO_TYPE_TIETONG = 4;
    public static final String MNO_NAME_UNKNOWN = "未知";
    public static final String MNO_NAME_YIDONG = "中国移动";
    public static final String MNO_NAME_LIANTONG = "中国联通";
    public static final String MNO_NAME_DIANXIN = "中国电信";
    public static final String MNO_NAME_TIETONG = "中国铁通";

    /**
     * The switch has no default, so values it does not list keep the initial MNO_NAME_UNKNOWN.
     */
    public static String mnoTypeToName(int type) {
        String ret = MNO_NAME_UNKNOWN;
        switch (type) {
            case MNO_TYPE_UNKNOWN:
                ret = MNO_NAME_UNKNOWN;
                break;
            case MNO_TYPE_DIANXIN:
                ret = MNO_NAME_DIANXIN;
                break;
            case MNO_TYPE_LIANTONG:
                ret = MNO_NAME_LIANTONG;
                break;
            case MNO_TYPE_YIDONG:
                ret = MNO_NAME_YIDONG;
                break;
            case MNO_TYPE_TIETONG:
                ret = MNO_NAME_TIETONG;
                break;
        }
        return ret;
    }

    /**
     * Tries the subscriber ID prefix table first and falls back to matching keywords in the SIM
     * operator name only when no prefix matched.
     */
    public static int getMnoType(Context context) {
        int ret = MNO_TYPE_UNKNOWN;
        TelephonyManager tel = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);

        try {
            // getSubscriberId can throw a SecurityException when the app lacks phone-state
            // permission; the catch below swallows it and leaves ret unknown, so the name fallback
            // runs.
            String IMSI = tel.getSubscriberId();
            if (IMSI != null) {
                if (IMSI.startsWith("46000")) {
                    ret = MNO_TYPE_YIDONG;
                } else if (IMSI.startsWith("46001")) {
                    ret = MNO_TYPE_LIANTONG;
                } else if (IMSI.startsWith("46002")) {
                    ret = MNO_TYPE_YIDONG;
                } else if (IMSI.startsWith("46003")) {
                    ret = MNO_TYPE_DIANXIN;
                } else if (IMSI.startsWith("46005")) {
                    ret = MNO_TYPE_DIANXIN;
                } else if (IMSI.startsWith("46006")) {
                    ret = MNO_TYPE_LIANTONG;
                } else if (IMSI.startsWith("46007")) {
                    ret = MNO_TYPE_YIDONG;
                } else if (IMSI.startsWith("46020")) {
                    ret = MNO_TYPE_TIETONG;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == MNO_TYPE_UNKNOWN) {
            //从名字获取运营商
            String str = tel.getSimOperatorName();
            if (str != null && !"".equals(str)) {
                // Upper-casing lets lowercase ASCII codes such as cmcc match; the Chinese keywords
                // are unaffected. The first keyword found decides the result.
                str = str.toUpperCase();
                if (str.contains("移动")) {
                    ret = MNO_TYPE_YIDONG;
                } else if (str.contains("CMCC")) {
                    ret = MNO_TYPE_YIDONG;
                } else if (str.contains("联通")) {
                    ret = MNO_TYPE_LIANTONG;
                } else if (str.contains("CUCC")) {
                    ret = MNO_TYPE_LIANTONG;
                } else if (str.contains("电信")) {
                    ret = MNO_TYPE_DIANXIN;
                } else if (str.contains("CTCC")) {
                    ret = MNO_TYPE_DIANXIN;
                } else if (str.contains("铁通")) {
                    ret = MNO_TYPE_TIETONG;
                }
            }
        }
        return ret;
    }

    public static String getMno(Context activity) {
        return mnoTypeToName(getMnoType(activity));
    }

    /**
     * The concatenation turns a null msg into the text "null", which matches nothing and yields 0.
     * Checks run in order and the first hit wins: "java.net.UnknownHostException: host" gives
     * 1001, and a text containing both "socketexception" and "not found" gives 1006.
     */
    public static int getErrorCodeForNet(String msg) {
        msg = "" + msg;
        msg = msg.toLowerCase();
        int ret = 0;
        if (msg.contains("UnknownHostException".toLowerCase())) {
            ret = 1001;
        } else if (msg.contains("Bad Request".toLowerCase())) {
            ret = 1002;
        } else if (msg.contains("HttpHostConnectException".toLowerCase())) {
            ret = 1003;
        } else if (msg.contains("javax.net.ssl.SSLException".toLowerCase())) {
            ret = 1004;
        } else if (msg.contains("NoHttpResponseException".toLowerCase())) {
            ret = 1005;
        } else if (msg.contains("SocketException".toLowerCase())) {
            ret = 1006;
        } else if (msg.contains("ClientProtocolException".toLowerCase())) {
            ret = 1007;
        } else if (msg.contains("SSLHandshakeException".toLowerCase())) {
            ret = 1008;
        } else if (msg.contains("InterruptedIOException".toLowerCase())) {
            ret = 1009;
        } else if (msg.contains("Internal Server Error".toLowerCase())) {
            ret = 1010;
        } else if (msg.contains("Not Found".toLowerCase())) {
            ret = 1011;
        }
        return ret;
    }

    /**
     * A message that maps to code 0 returns an empty string without querying connectivity.
     */
    public static String getErrorMsgForNet(Context context, String msg) {
        String ret = "";
        int code = getErrorCodeForNet(msg);
        if (code > 0) {
            ret = getErrorMsgForNet(context, code);
        }
        return ret;
    }

    /**
     * Lack of connectivity overrides the code's own text; otherwise codes 1004, 1009, 1010 and
     * 1011 get specific text and all other codes keep the generic prefix.
     */
    public static String getErrorMsgForNet(Context context, int code) {
        String prefix = "您的网络不给力哦，请重新 打开网络或 换个网络试试！";
        if (!hasNet(context)) {
            prefix = "网络无连接，请重新 打开网络或 换个网络试试！";
        } else {
            switch (code) {
                case 1004: {
                    prefix = "网络认证失败，请重新 打开网络或 换个网络试试！";
                    Calendar calendar = Calendar.getInstance();
                    // For SSL failures a device clock set before the hard-coded year is reported
                    // first, since a wrong date can make certificate checks fail; otherwise a
                    // Wi-Fi connection gets a hint to check Wi-Fi authentication.
                    if (calendar.get(Calendar.YEAR) < 2015) {
                        prefix = "网络认证失败，请确认手机时间正确。";
                    } else if (getNetType(context) == NET_TYPE_WIFI) {
                        prefix = "网络认证失败，请检查 Wifi是否认证。";
                    }
                    break;
                }
                case 1009:
                    prefix = "网络请求超时。您可以请重新 打开网络或 换个网络试试！";
                    break;
                case 1010:
                    prefix = "服务器500错误 ";
                    break;
                case 1011:
                    prefix = "服务器404错误 ";
                    break;
            }
        }
        // The numeric code is appended to every message, including the no-connection one, so the
        // result always ends with the code in parentheses.
        return prefix + " (错误码: " + code + ")";
    }

    /**
     * Joins the query parameters as name=value pairs with '&', encoding both sides with the
     * single-argument URLEncoder.encode, which uses the platform default charset; e.g. (a, "x y")
     * and (b, "1") give "a=x+y&b=1".
     */
    public static String encodeUrl(RequestParams parameters) {
        if (null == parameters) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        List<NameValuePair> nvps = parameters.getQueryStringParams();
        for(int i=0;i<nvps.size();i++)
        {
            if (i != 0) {
                sb.append("&");
            }

            NameValuePair kv = nvps.get(i);
            // Pairs with a null or blank name or a null value are left out of the output.
            if((kv.getName() != null) && (kv.getName().trim().length()>0)&&(kv.getValue() != null))
                sb.append(URLEncoder.encode(kv.getName()) + "=" + URLEncoder.encode(kv.getValue()));
        }
            return sb.toString();
    }

    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            int q = s.indexOf("?");
            if(q >= 0) {
                s = s.substring(q + 1);
            }
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                // The loop stops at the first piece without a value, so "a=1&c&b=2" yields only a,
                // and an empty string yields an empty bundle.
                if(v.length < 2) {
                    break;
                }
                // Only the first two '='-separated parts are used, so "a=b=c" stores a="b".
                params.putString(URLDecoder.decode(v[0]), URLDecoder
                        .decode(v[1]));
            }
        }
        return params;
    }
}
