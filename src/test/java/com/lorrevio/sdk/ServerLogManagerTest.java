/*
 * Tests ServerLogManager against a StandInServer. It covers event logs, keeping and retrying a
 * failed log, the open-game reply's switches for later logs, where long parameters go, guest login
 * with its stored account and order list, the status poll and the delivery notice. setUp fills
 * LorrevioSDK's static fields before any request, and requests carry their values, such as app_id
 * 2001. The helpers read the SharedPreferences files "statistics_log_base" and "zalrilin_sdk" and
 * count received requests by a parameter value.
 */
package com.lorrevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorrevio.xutils.http.RequestParams;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class ServerLogManagerTest {

    private static final String KEY = "sdk-key";
    /**
     * Keys that every request's query string is expected to carry, whatever the log kind.
     */
    private static final List<String> COMMON_KEYS = Arrays.asList("app_id", "channel_id", "mk", "os_version",
            "timestamp", "sdk_version", "app_version", "open_id", "login_key", "server_id");

    private Application app;
    private StandInServer server;
    /**
     * Filled by guestCallback: open_id on success, the error text on failure, and the order list
     * from onPayOrderList. A null slot means that callback has not been called yet.
     */
    private final String[] result = new String[3];

    private final LorrevioGuestCallback guestCallback = new LorrevioGuestCallback() {
        public void onSuccess(LorrevioGuest guest) {
            result[0] = guest.getOpen_id();
        }

        public void onfail(String errorMsg) {
            result[1] = errorMsg;
        }

        public void onPayOrderList(String orderList) {
            result[2] = orderList;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LorrevioSDK.appId = "2001";
        LorrevioSDK.appKey = KEY;
        LorrevioSDK.channelId = "10";
        LorrevioSDK.serverId = "1";
        LorrevioSDK.sdkVersion = "1.0";
        LorrevioSDK.appVersion = "1.0.3";
        LorrevioSDK.sdkType = Constant.getSDKType(app);
        server = new StandInServer(KEY);
        server.proxyHere();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String keptLog(String name) {
        // A log kept for a later send is stored under "logData_<kind>"; "" means nothing is kept.
        return prefs("statistics_log_base").getString("logData_" + name, "");
    }

    private static HashMap<String, String> data(String key, String value) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put(key, value);
        return data;
    }

    /** The requests to that log's path that carry the given value. */
    private long sentWith(String name, String key, String value) {
        // Counting by a value unique to each call tells one send's requests apart from the others
        // on the same path.
        return server.received("/sdk/log/" + name + "/").stream().filter(p -> value.equals(p.get(key))).count();
    }

    @Test
    public void sendLogPostsEachKindAndClearsTheKeptLog() throws Exception {
        // Makes DebugUtil.isDebugLog true, so the SDK's debug lines are written during this test.
        ShadowLog.setLoggable("LorrevioSDK", Log.DEBUG);
        String[] kinds = {ServerLogManager.NAME_OPEN_GAME, ServerLogManager.NAME_APP_ERROR, ServerLogManager.NAME_ROLE_LOGIN,
                ServerLogManager.NAME_ROLE_CREATE, ServerLogManager.NAME_ROLE_UPGRADE, ServerLogManager.NAME_ONLINE};
        for (String kind : kinds) {
            ServerLogManager.sendLog(app, kind, data("role", "hero-" + kind));
        }
        for (String kind : kinds) {
            Wait.until(() -> sentWith(kind, "role", "hero-" + kind) == 1);
            Map<String, String> sent = server.received("/sdk/log/" + kind + "/").get(0);
            // Each kind carries all the common keys plus info.
            assertTrue(kind, sent.keySet().containsAll(COMMON_KEYS));
            assertTrue(sent.containsKey("info"));
            // The last log of each kind is also written to <sdkType>/record/<kind>.json on
            // external storage, for example role=hero-online_log for the online log.
            JSONObject record = new JSONObject(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                    LorrevioSDK.sdkType + "/record/" + kind + ".json").toPath()), "UTF-8"));
            assertEquals("hero-" + kind, record.getString("role"));
            // Every kind except the online log is expected to clear its kept copy once sent.
            if (!kind.equals(ServerLogManager.NAME_ONLINE)) {
                Wait.until(() -> keptLog(kind).isEmpty());
            }
        }
    }

    @Test
    public void aFailedLogIsKeptSentWithTheNextAndRetried() throws Exception {
        // The server is down, so this first send fails and its data stays kept.
        server.stop();
        ServerLogManager.sendLog(app, ServerLogManager.NAME_ROLE_CREATE, data("err", "first"));
        // The failure shows up only as a "sendlog" line starting with "log fail", so the test
        // waits on that line.
        Wait.until(() -> ShadowLog.getLogsForTag("sendlog").stream().anyMatch(l -> l.msg.startsWith("log fail")));
        assertTrue(keptLog(ServerLogManager.NAME_ROLE_CREATE).contains("first"));

        Thread.sleep(1100);
        server = new StandInServer(KEY);
        server.proxyHere();
        ServerLogManager.sendLog(app, ServerLogManager.NAME_ROLE_CREATE, data("err", "second"));
        Wait.until(() -> server.received("/sdk/log/role_create_log/").size() == 1);
        JSONObject info = new JSONObject(server.received("/sdk/log/role_create_log/").get(0).get("info"));
        // The second request's info holds two entries, the kept first log and the new second one.
        assertEquals(2, info.length());
        assertTrue(info.toString().contains("first") && info.toString().contains("second"));

        // the failed log's timer tries again 20 s after its first try
        Wait.until(() -> server.received("/sdk/log/role_create_log/").size() == 2);
        // The retry still carries the first log. After it succeeds, the kept copy is cleared.
        assertTrue(server.received("/sdk/log/role_create_log/").get(1).get("info").contains("first"));
        Wait.until(() -> keptLog(ServerLogManager.NAME_ROLE_CREATE).isEmpty());
    }

    @Test
    public void theOpenGameReplySwitchesTheOnlineAndUpgradeLogs() throws Exception {
        // The open-game reply carries these two switches. While both are "0", the online and
        // upgrade logs sent next are expected not to be sent.
        server.isNeedOnlineLog = "0";
        server.isNeedUpgradeLog = "0";
        ServerLogManager.sendLog(app, ServerLogManager.NAME_OPEN_GAME, data("k", "off"));
        Wait.until(() -> sentWith(ServerLogManager.NAME_OPEN_GAME, "k", "off") == 1 && keptLog(ServerLogManager.NAME_OPEN_GAME).isEmpty());
        ServerLogManager.sendLog(app, ServerLogManager.NAME_ONLINE, data("k", "off"));
        ServerLogManager.sendLog(app, ServerLogManager.NAME_ROLE_UPGRADE, data("k", "off"));

        // Only the upgrade switch comes back on. After the next open-game reply, upgrade logs go
        // out again.
        server.isNeedUpgradeLog = "1";
        ServerLogManager.sendLog(app, ServerLogManager.NAME_OPEN_GAME, data("k", "on"));
        Wait.until(() -> sentWith(ServerLogManager.NAME_OPEN_GAME, "k", "on") == 1 && keptLog(ServerLogManager.NAME_OPEN_GAME).isEmpty());
        ServerLogManager.sendLog(app, ServerLogManager.NAME_ROLE_UPGRADE, data("k", "on"));
        Wait.until(() -> sentWith(ServerLogManager.NAME_ROLE_UPGRADE, "k", "on") == 1);

        // None of the sends made while the switches were off reached the server, even after the
        // later requests.
        assertEquals(0, sentWith(ServerLogManager.NAME_ONLINE, "k", "off"));
        assertEquals(0, sentWith(ServerLogManager.NAME_ROLE_UPGRADE, "k", "off"));
        // Turns the online switch back on and sends one more open-game log, so that its reply sets
        // both switches to "1" again.
        server.isNeedOnlineLog = "1";
        ServerLogManager.sendLog(app, ServerLogManager.NAME_OPEN_GAME, data("k", "reset"));
        Wait.until(() -> keptLog(ServerLogManager.NAME_OPEN_GAME).isEmpty() && sentWith(ServerLogManager.NAME_OPEN_GAME, "k", "reset") == 1);
    }

    @Test
    public void getEventLogParamsPutsLongValuesInTheBody() {
        // A 200-character event goes into the body as the single body param "event" and is left
        // out of the query string, while the common keys stay in the query.
        char[] longEvent = new char[200];
        Arrays.fill(longEvent, 'e');
        RequestParams params = ServerLogManager.getEventLogParams(app, new String(longEvent));

        Map<String, String> query = new HashMap<String, String>();
        for (NameValuePair pair : params.getQueryStringParams()) {
            query.put(pair.getName(), pair.getValue());
        }
        assertTrue(query.keySet().containsAll(COMMON_KEYS));
        assertEquals("2001", query.get("app_id"));
        assertFalse(query.containsKey("event"));
        assertEquals("event", params.getBodyParams().get(0).getName());
        assertEquals(new String(longEvent), params.getBodyParams().get(0).getValue());
    }

    @Test
    public void requestsWithoutThePhonePermissionKeepEveryCommonKey() {
        // With the phone-state permission denied, the query must still list every common key.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        List<String> sent = new ArrayList<String>();
        for (NameValuePair pair : ServerLogManager.getEventLogParams(app, "e").getQueryStringParams()) {
            sent.add(pair.getName());
        }
        assertTrue(sent.containsAll(COMMON_KEYS));
    }

    @Test
    public void guestLoginKeepsTheAccountForTheNextRequest() throws Exception {
        // The first login registers a guest, and the server answers with open_id guest1.
        ServerLogManager.guestLogin(app, guestCallback);
        Wait.until(() -> result[0] != null);

        assertEquals("guest1", result[0]);
        // kept in the app's own storage, where other apps can't read it
        assertFalse(new File(Environment.getExternalStorageDirectory(), LorrevioSDK.sdkType + "/account.sdk").exists());
        // account.sdk holds JSON with open_id and login_key. The same login_key is also kept in
        // the "zalrilin_sdk" preferences.
        JSONObject account = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(),
                LorrevioSDK.sdkType + "/account.sdk").toPath()), "UTF-8"));
        assertEquals("guest1", account.getString("open_id"));
        String loginKey = account.getString("login_key");
        assertEquals(loginKey, prefs("zalrilin_sdk").getString("login_key", ""));

        result[0] = null;
        // The second login sends the kept open_id and login_key back, as its request on
        // /sdk/guest_register_login/ shows.
        ServerLogManager.guestLogin(app, guestCallback);
        Wait.until(() -> result[0] != null);
        Map<String, String> second = server.received("/sdk/guest_register_login/").get(1);
        assertEquals("guest1", second.get("open_id"));
        assertEquals(loginKey, second.get("login_key"));
        assertEquals("guest1", result[0]);
    }

    @Test
    public void guestLoginWithAWrongAppKeyOrNoServerFails() throws Exception {
        // The server refuses the wrong app key, so only onfail is called, never onSuccess.
        LorrevioSDK.appKey = "wrong-key";
        ServerLogManager.guestLogin(app, guestCallback);
        Wait.until(() -> result[1] != null);
        assertNull(result[0]);

        result[1] = null;
        // With no server, the failed connection also ends in onfail.
        server.stop();
        ServerLogManager.guestLogin(app, guestCallback);
        Wait.until(() -> result[1] != null);
        assertNull(result[0]);
    }

    @Test
    public void guestLoginMergesTheKeptAndTheServersOrders() throws Exception {
        // The kept orders A|B and the server's paid orders B and C merge into A|B|C without
        // duplicates, with the kept orders first. The result goes to onPayOrderList and is also
        // stored, and is_need_check_order becomes "1".
        prefs("zalrilin_sdk").edit().putString("order_list", "A|B").commit();
        server.markPaid("B");
        server.markPaid("C");
        ServerLogManager.guestLogin(app, guestCallback);
        Wait.until(() -> result[2] != null);

        assertEquals("A|B|C", result[2]);
        assertEquals("A|B|C", prefs("zalrilin_sdk").getString("order_list", ""));
        assertEquals("1", LorrevioSDK.is_need_check_order);
    }

    @Test
    public void searchStatusTimerHandsOverThePaidOrders() throws Exception {
        String[] paid = new String[1];
        server.markPaid("B");
        // Only paid orders are handed over: of A|B, only B is paid here.
        ServerLogManager.searchStatusTimer(app, "A|B", orders -> paid[0] = orders);
        // No poll goes out in the first 15 s; the first one is expected at 20 s.
        Thread.sleep(15000);
        assertTrue(server.received("/sdk/pay/search_status/").isEmpty());
        Wait.until(() -> paid[0] != null);
        assertEquals("B", paid[0]);
    }

    @Test
    public void notifyStatusRecordsAndDropsTheDeliveredOrders() throws Exception {
        // null and "" are ignored. Only the later call for B reaches the server, as the count of
        // one request shows.
        ServerLogManager.notifyStatus(app, null);
        ServerLogManager.notifyStatus(app, "");
        prefs("zalrilin_sdk").edit().putString("order_list", "A|B|C").commit();
        ServerLogManager.notifyStatus(app, "B");
        // B is dropped from A|B|C, leaving A|C, and the server records B as delivered.
        Wait.until(() -> prefs("zalrilin_sdk").getString("order_list", "").equals("A|C"));

        assertEquals(1, server.received("/sdk/pay/notify_status/").size());
        assertEquals("[B]", server.delivered().toString());
    }

    @Test
    public void constantReadsTheSettingsFile() {
        // The values these tests expect Constant to read from the settings asset.
        assertEquals("https://sdk.example/", Constant.getServerUrl(app));
        assertEquals("http://cdn.sdk.example/", Constant.getCdnServerUrl(app));
        assertEquals("9133", Constant.getSDKType(app));
    }
}
