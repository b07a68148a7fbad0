/*
 * Tests pgunityactivity's static API under Robolectric: the lifecycle, the debug switch, init and
 * the two log requests, device facts read through shadows, sharing, toasts and the group-join
 * intent. setUp clears sSDKInitialized and turns debug output on. It also starts a StandInServer,
 * whose received() maps show the parameters of each request. Replies are awaited by counting the
 * lines logged under "http Ret", one per answered request in these tests.
 */
package com.eltatra.pgsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PgUnityActivityTest {

    private static final String KEY = "test-key";

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so each test starts as if init had never run. initKeepsTheFirstSettings shows
        // that a later init has no effect.
        pgunityactivity.sSDKInitialized = false;
        pgunityactivity.DebugOn();
        server = new StandInServer(KEY);
        server.proxyHere();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void activityStartsPausesAndResumes() {
        ActivityController<pgunityactivity> controller = Robolectric.buildActivity(pgunityactivity.class).setup();
        assertTrue(controller.get().isResumed());
        controller.pause();
        assertFalse(controller.get().isResumed());
        controller.resume();
        assertTrue(controller.get().isResumed());
    }

    @Test
    public void debugSwitchTurnsLoggingOnAndOff() {
        // While the switch is off, neither d nor e logs. Only the one message sent after DebugOn
        // reaches the tag "dbg".
        pgunityactivity.DebugOff();
        pgdebugutility.d("dbg", "hidden");
        pgdebugutility.e("dbg", "hidden");
        pgunityactivity.DebugOn();
        pgdebugutility.e("dbg", "shown");
        assertEquals(1, ShadowLog.getLogsForTag("dbg").size());
        assertEquals("shown", ShadowLog.getLogsForTag("dbg").get(0).msg);
    }

    @Test
    public void initKeepsTheFirstSettings() throws Exception {
        pgunityactivity.init(app, KEY, "1001", "1.0", "s1", "android", "FirstGo");
        // Every value of this second call is dropped. The request below still carries 1001, s1,
        // 1.0 and android, and OpenUrl goes to FirstGo.
        pgunityactivity.init(app, "other-key", "2002", "2.0", "s2", "ios", "SecondGo");
        pgunityactivity.logGameOver("dev1", "10", "20", "2", "data");
        // One "http Ret" line means the reply has been read; its text "ok" is checked below.
        Wait.until(() -> ShadowLog.getLogsForTag("http Ret").size() == 1);

        Map<String, String> sent = server.received("/api/log_gameover.php").get(0);
        assertEquals("1001", sent.get("game_id"));
        assertEquals("s1", sent.get("ssid"));
        assertEquals("1.0", sent.get("game_version"));
        assertEquals("android", sent.get("client_type"));
        assertEquals("ok", ShadowLog.getLogsForTag("http Ret").get(0).msg);

        pgunityactivity.unityOpenUrl("https://game.example/news");
        // The log shows the call format: the object name, ".OpenUrl(", the URL and ")".
        assertEquals("FirstGo.OpenUrl(https://game.example/news)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("00:11:22:33:44:55");

        // Each getter returns what its shadow was given. The device id and SIM country come from
        // TelephonyManager, and the MAC from the Wi-Fi connection info.
        assertEquals("860000000000001", pgunityactivity.getDeviceId(app));
        assertEquals("00:11:22:33:44:55", pgunityactivity.getMacAddress(app));
        assertEquals("cn", pgunityactivity.getCountryCode(app));
    }

    @Test
    public void logLoginSendsEveryKeyWithItsFlag() throws Exception {
        pgunityactivity.init(app, KEY, "1001", "1.0", "s1", "android", "Go");
        // A null mac and a model containing spaces and "&" check that values arrive as given. The
        // null is sent as "", and the model arrives unchanged.
        pgunityactivity.logLogin("dev1", null, "Pixel 7 & Co", "1080x1920", "15", "WIFI");
        Wait.until(() -> ShadowLog.getLogsForTag("http Ret").size() == 1);

        Map<String, String> expected = new HashMap<String, String>();
        expected.put("device_id", "dev1");
        expected.put("mac", "");
        expected.put("model", "Pixel 7 & Co");
        expected.put("resolution", "1080x1920");
        expected.put("os_version", "15");
        expected.put("network", "WIFI");
        expected.put("game_id", "1001");
        expected.put("ssid", "s1");
        expected.put("game_version", "1.0");
        expected.put("client_type", "android");
        Map<String, String> sent = new HashMap<String, String>(server.received("/api/log_login.php").get(0));
        // the stand-in answers "ok" only for the md5 flag that it computes itself
        assertEquals(32, sent.remove("flag").length());
        assertEquals(expected, sent);
        assertEquals("ok", ShadowLog.getLogsForTag("http Ret").get(0).msg);

        // a device without a device id
        pgunityactivity.logLogin(null, null, "Pixel", "1080x1920", "15", "WIFI");
        Wait.until(() -> ShadowLog.getLogsForTag("http Ret").size() == 2);
        assertEquals("", server.received("/api/log_login.php").get(1).get("device_id"));
        assertEquals("ok", ShadowLog.getLogsForTag("http Ret").get(1).msg);
    }

    @Test
    public void logsBeforeInitAreNotSent() throws Exception {
        // init has not been called, so each request logs "Sdk not initialized!" under "PGSdk"
        // instead of reaching the server.
        pgunityactivity.logLogin("dev1", "mac", "Pixel", "1080x1920", "15", "WIFI");
        pgunityactivity.logGameOver("dev1", "10", "20", "2", "data");
        // There is no reply to wait for, so a fixed pause gives any request time to arrive before
        // the emptiness checks.
        Thread.sleep(300);

        assertEquals(2, ShadowLog.getLogsForTag("PGSdk").size());
        assertEquals("Sdk not initialized!", ShadowLog.getLogsForTag("PGSdk").get(0).msg);
        assertTrue(server.received("/api/log_login.php").isEmpty());
        assertTrue(server.received("/api/log_gameover.php").isEmpty());
    }

    @Test
    public void shareMsgStartsTheChooserWithTextOrImage() throws Exception {
        pgunityactivity game = Robolectric.buildActivity(pgunityactivity.class).setup().get();
        // Registers an app that accepts ACTION_SEND with text/plain. resolveActivity below then
        // shows that the share intent reaches an ordinary share target.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // An empty image path gives a text/plain share with subject and text, and the first
        // argument becomes the chooser title.
        pgunityactivity.shareMsg(game, "Share with", "Title", "Text", "");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(chat, app.getPackageManager().resolveActivity(share, 0).activityInfo.getComponentName());

        File image = File.createTempFile("shot", ".jpg");
        // An existing file switches the type to image/jpg and attaches its file URI as
        // EXTRA_STREAM.
        pgunityactivity.shareMsg(game, "Share with", "Title", "Text", image.getPath());
        share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", share.getType());
        assertEquals(Uri.fromFile(image), share.getParcelableExtra(Intent.EXTRA_STREAM));

        image.delete();
        // Once the file is deleted, the same path gives no stream, but the text is still sent.
        pgunityactivity.shareMsg(game, "Share with", "Title", "Text", image.getPath());
        share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Text", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showToastMsgShowsTextAndNothingForNull() {
        // A null message shows no toast at all.
        pgunityactivity.showToastMsg(app, null);
        assertEquals(0, ShadowToast.shownToastCount());
        pgunityactivity.showToastMsg(app, "Welcome");
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void joinQQGroupStartsQQOrLogsThatItIsMissing() {
        pgunityactivity.init(app, KEY, "1001", "1.0", "s1", "android", "Go");
        // With checkActivities on, an intent that no activity resolves cannot be started.
        // joinQQGroup is then expected to log under "joinGroupErr" and record no started activity.
        shadowOf(app).checkActivities(true);
        pgunityactivity.joinQQGroup("k1");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, ShadowLog.getLogsForTag("joinGroupErr").size());

        // Registers an activity for the exact URI that joinQQGroup("k2") is expected to build, so
        // the started intent's data must equal it.
        Intent qq = new Intent();
        qq.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3Dk2"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.tencent.mobileqq";
        info.activityInfo.name = "JumpActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(qq, info);
        pgunityactivity.joinQQGroup("k2");
        assertEquals(qq.getData(), shadowOf(app).getNextStartedActivity().getData());
    }
}
