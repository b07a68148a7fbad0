/*
 * Robolectric tests for NetUtil's static helpers. Each test sets up the device through the shadow
 * ConnectivityManager (the active network) and the shadow TelephonyManager (radio type, subscriber
 * ID, SIM operator name), then asserts what NetUtil reports. The helpers below replace the single
 * active network, so each assertion reads the state set most recently before it. The tests cover
 * network type and name, a time-bounded type cache, carrier lookup, error codes and their
 * network-dependent messages, and query-string encoding and decoding.
 */
package com.zalrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.lorrevio.xutils.http.RequestParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {

    private Application app;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is kept as a field because the mobile and carrier tests set the radio type,
        // subscriber ID and SIM name on this one shadow.
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Builds an available NetworkInfo with subtype 0 whose detailed state is the DetailedState
     * constant with the same name as state. A State with no such constant, such as UNKNOWN, would
     * make valueOf throw IllegalArgumentException.
     */
    private void network(int type, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void noNetwork() {
        // A null active network is how these tests model having no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Both steps are needed: the connectivity shadow reports a connected mobile network, and the
     * telephony shadow holds the radio type that decides between 2G, 3G and 4G.
     */
    private void mobile(int networkType) {
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        telephony.setNetworkType(networkType);
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(NetUtil.NET_TYPE_WIFI, NetUtil.getNetType(app));
        assertTrue(NetUtil.isWifi(app));
        assertEquals("WIFI", NetUtil.getNetworkName(app));

        // available but not yet connected: a network, but not Wi-Fi that counts
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
        assertEquals(NetUtil.NET_TYPE_WIFI, NetUtil.getNetType(app));
        assertFalse(NetUtil.isWifi(app));

        // Radio types are expected to map EDGE to 2G, HSPAP to 3G and LTE to 4G.
        mobile(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", NetUtil.getNetworkName(app));
        mobile(TelephonyManager.NETWORK_TYPE_HSPAP);
        assertEquals("3G", NetUtil.getNetworkName(app));
        mobile(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", NetUtil.getNetworkName(app));
        assertFalse(NetUtil.isWifi(app));
        // NR is expected to give an unknown type, yet hasNet still reports a network for the
        // connected mobile network.
        mobile(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals(NetUtil.NET_TYPE_UNKNOWN, NetUtil.getNetType(app));
        assertTrue(NetUtil.hasNet(app));

        noNetwork();
        assertEquals("NO_NET", NetUtil.getNetworkName(app));
        assertFalse(NetUtil.hasNet(app));
        assertFalse(NetUtil.isWifi(app));
    }

    @Test
    public void networkTypeCacheKeepsItsValueWithinCacheMs() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // The 5 ms sleep makes any earlier cached value older than the 1 ms allowed, so this call
        // has to read the live Wi-Fi state.
        Thread.sleep(5);
        assertEquals(NetUtil.NET_TYPE_WIFI, NetUtil.getNetworkTypeCache(app, 1));
        noNetwork();
        // Within a 60000 ms limit the cached Wi-Fi value is expected back, even though the network
        // is gone.
        assertEquals(NetUtil.NET_TYPE_WIFI, NetUtil.getNetworkTypeCache(app, 60000));
        Thread.sleep(5);
        // After another 5 ms the 1 ms limit has passed again, so the lost network shows as
        // NET_TYPE_NO_NET.
        assertEquals(NetUtil.NET_TYPE_NO_NET, NetUtil.getNetworkTypeCache(app, 1));
    }

    @Test
    public void carrierComesFromTheSubscriberIdFirstThenTheSimName() {
        telephony.setSubscriberId("460011234567890");
        telephony.setSimOperatorName("CMCC");
        // The subscriber ID is expected to win over a SIM name that points to a different carrier.
        assertEquals(NetUtil.MNO_TYPE_LIANTONG, NetUtil.getMnoType(app));
        telephony.setSubscriberId("460201234567890");
        assertEquals(NetUtil.MNO_NAME_TIETONG, NetUtil.getMno(app));

        // With no subscriber ID the SIM name decides, and here it is matched in lower case.
        telephony.setSubscriberId(null);
        telephony.setSimOperatorName("cmcc");
        assertEquals(NetUtil.MNO_TYPE_YIDONG, NetUtil.getMnoType(app));
        // A subscriber ID that matches no carrier also falls back to the SIM name.
        telephony.setSubscriberId("310260000000000");
        telephony.setSimOperatorName("中国电信");
        assertEquals(NetUtil.MNO_NAME_DIANXIN, NetUtil.getMno(app));
        telephony.setSimOperatorName("T-Mobile");
        // When neither the subscriber ID nor the SIM name matches, the type is unknown.
        assertEquals(NetUtil.MNO_TYPE_UNKNOWN, NetUtil.getMnoType(app));

        // Type values outside the known ones, both above and below them, map to the unknown name.
        assertEquals(NetUtil.MNO_NAME_UNKNOWN, NetUtil.mnoTypeToName(5));
        assertEquals(NetUtil.MNO_NAME_UNKNOWN, NetUtil.mnoTypeToName(-1));
    }

    @Test
    public void networkErrorsGetTheirCodeAndText() {
        String[] messages = {"java.net.UnknownHostException: h", "400 Bad Request", "HttpHostConnectException",
                "javax.net.ssl.SSLException: x", "NoHttpResponseException", "java.net.SocketException: reset",
                "ClientProtocolException", "SSLHandshakeException", "java.io.InterruptedIOException",
                "500 INTERNAL SERVER ERROR", "404 Not Found"};
        // The array order is the code table: message i expects code 1001 + i. So
        // "javax.net.ssl.SSLException: x" at index 3 expects 1004, and "404 Not Found" at index 10
        // expects 1011. Inserting an entry shifts every later code.
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], 1001 + i, NetUtil.getErrorCodeForNet(messages[i]));
        }
        // Both null and text with no known marker give 0.
        assertEquals(0, NetUtil.getErrorCodeForNet(null));
        assertEquals(0, NetUtil.getErrorCodeForNet("all fine"));

        // With no network, the InterruptedIOException case (1009) gets the no-connection text
        // instead of the timeout text asserted further down, so the message depends on the network
        // at call time.
        noNetwork();
        assertEquals("网络无连接，请重新 打开网络或 换个网络试试！ (错误码: 1009)",
                NetUtil.getErrorMsgForNet(app, "InterruptedIOException"));
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // The same code 1004 gets a Wi-Fi authentication hint on Wi-Fi and the generic retry hint
        // on mobile.
        assertEquals("网络认证失败，请检查 Wifi是否认证。 (错误码: 1004)", NetUtil.getErrorMsgForNet(app, 1004));
        mobile(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("网络认证失败，请重新 打开网络或 换个网络试试！ (错误码: 1004)", NetUtil.getErrorMsgForNet(app, 1004));
        assertEquals("网络请求超时。您可以请重新 打开网络或 换个网络试试！ (错误码: 1009)", NetUtil.getErrorMsgForNet(app, 1009));
        // Part of a table entry in different case still matches: "Internal Server Error" gives
        // 1010 just as "500 INTERNAL SERVER ERROR" does, and "Not Found" gives 1011.
        assertEquals("服务器500错误  (错误码: 1010)", NetUtil.getErrorMsgForNet(app, "Internal Server Error"));
        assertEquals("服务器404错误  (错误码: 1011)", NetUtil.getErrorMsgForNet(app, "Not Found"));
        assertEquals("您的网络不给力哦，请重新 打开网络或 换个网络试试！ (错误码: 1001)", NetUtil.getErrorMsgForNet(app, "UnknownHostException"));
        // A message with no code gives an empty string, not a generic error text.
        assertEquals("", NetUtil.getErrorMsgForNet(app, "all fine"));
    }

    @Test
    public void queryStringsEncodeAndDecode() {
        assertEquals("", NetUtil.encodeUrl(null));
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("name", "a b&c");
        params.addQueryStringParameter("skipped", null);
        params.addQueryStringParameter("lv", "3");
        // Values are form-encoded (space becomes +, & becomes %26). The null-valued parameter
        // leaves only its separator, hence the double &&.
        assertEquals("name=a+b%26c&&lv=3", NetUtil.encodeUrl(params));

        // A full URL is decoded from the part after the ?, and a value stops at its next =, so
        // expr=x=y yields x.
        Bundle full = NetUtil.decodeUrl("http://sdk.example/p?name=a+b%26c&lv=3&expr=x=y");
        assertEquals("a b&c", full.getString("name"));
        assertEquals("3", full.getString("lv"));
        assertEquals("x", full.getString("expr"));
        // Without a ? the whole string is read as the query. Only a=1 is expected to survive:
        // neither the bare flag nor the b=2 after it ends up in the bundle.
        Bundle bare = NetUtil.decodeUrl("a=1&flag&b=2");
        assertEquals("1", bare.getString("a"));
        assertEquals(1, bare.size());
    }
}
