/*
 * Sets the LorrevioSDK static fields that ServerLogManager's requests read. It then runs a guest
 * login, an open-game log, an order status poll and a delivery notice against a StandInServer,
 * printing each result. Every step completes asynchronously, so each print first waits on one of
 * three things: the server's received requests, the guest callback, or the "sendlog" log. The
 * fields must be set before the first ServerLogManager call. sdkType also names the folder that
 * holds the account file.
 */
package com.lorrevio.sdk;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.zalrilin.sdk.NetUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import testutil.Wait;

/**
 * Plays the game with the SDK library against the stand-in server: sets LorrevioSDK's fields,
 * logs in a guest, sends an open-game log, asks an order's status and notifies its delivery,
 * printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    private static final String APP_KEY = "demo-sdk-key";

    @Test
    public void playTheGame() throws Exception {
        StandInServer server = new StandInServer(APP_KEY);
        server.proxyHere();
        Application app = RuntimeEnvironment.getApplication();
        // the SDK's debug output, as "setprop log.tag.LorrevioSDK DEBUG" turns it on on a device
        ShadowLog.setLoggable("LorrevioSDK", Log.DEBUG);

        System.out.println("sdkconf.ini: server " + Constant.getServerUrl(app) + ", cdn " + Constant.getCdnServerUrl(app)
                + ", sdk type " + Constant.getSDKType(app));
        LorrevioSDK.appId = "2001";
        LorrevioSDK.appKey = APP_KEY;
        LorrevioSDK.channelId = "10";
        LorrevioSDK.serverId = "1";
        LorrevioSDK.sdkVersion = "1.0";
        LorrevioSDK.appVersion = "1.0.3";
        // sdkType also names the folder of the account file below, for example 9133/account.sdk.
        LorrevioSDK.sdkType = Constant.getSDKType(app);
        System.out.println("network: " + NetUtil.getNetworkName(app));

        // A one-slot array lets the anonymous callback hand back its result, because a captured
        // local must be effectively final.
        LorrevioGuest[] guest = new LorrevioGuest[1];
        ServerLogManager.guestLogin(app, new LorrevioGuestCallback() {
            public void onSuccess(LorrevioGuest result) {
                guest[0] = result;
            }

            public void onfail(String errorMsg) {
                System.out.println("guest login failed: " + errorMsg);
            }

            public void onPayOrderList(String orderList) {
                System.out.println("pending orders: " + orderList);
            }
        });
        Wait.until(() -> guest[0] != null);
        System.out.println("guest login: " + guest[0]);
        // The account file is read from the app's files dir. The print also checks that no copy
        // exists on external storage, which ServerLogManagerTest asserts as well.
        File account = new File(app.getFilesDir(), LorrevioSDK.sdkType + "/account.sdk");
        System.out.println(account.getName() + " in the app's own storage: " + new String(Files.readAllBytes(account.toPath()), "UTF-8")
                + ", on external storage: " + new File(Environment.getExternalStorageDirectory(), LorrevioSDK.sdkType + "/account.sdk").exists());

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("role_name", "hero");
        // Besides the request, the log's data is also written to
        // <sdkType>/record/open_game_log.json on external storage.
        ServerLogManager.sendLog(app, ServerLogManager.NAME_OPEN_GAME, data);
        Wait.until(() -> server.received("/sdk/log/open_game_log/").size() == 1);
        System.out.println("server received open_game_log: " + server.received("/sdk/log/open_game_log/").get(0));

        System.out.println("asking the status of order-1001; the first poll goes out after 20 s ...");
        // The first poll goes out only after 20 s, so the wait below must outlast that. order-1001
        // is never marked paid here, so the wait looks for "unpaid" in the logged reply.
        ServerLogManager.searchStatusTimer(app, "order-1001", orders -> System.out.println("paid orders: " + orders));
        Wait.until(() -> server.received("/sdk/pay/search_status/").size() == 1 && lastResponse().contains("unpaid"));
        System.out.println("search_status answered: " + lastResponse());
        // Stops the polling timer once one answer has been seen.
        ServerLogManager.payTimer.cancel();

        // The server records the notified order in delivered(), and the next wait polls that list.
        ServerLogManager.notifyStatus(app, "order-1001");
        Wait.until(() -> !server.delivered().isEmpty());
        System.out.println("server recorded delivered orders: " + server.delivered());
        server.stop();
    }

    /**
     * RequestCallBackInfo.onSuccess writes "response: ..." under tag "sendlog" only while the
     * "LorrevioSDK" tag is loggable, which the setup above turns on. This returns the last such
     * line, or "" if none has been written yet.
     */
    private static String lastResponse() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sendlog");
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }
}
