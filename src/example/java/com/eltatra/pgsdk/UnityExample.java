/*
 * Runs the game's activity under Robolectric and calls pgunityactivity's static entry points in
 * the order a game script would, then prints what each one produced. A StandInServer is set up
 * first with proxyHere, and every request below is made after that. Device facts are planted in
 * Robolectric shadows before they are read. Each asynchronous result is awaited with Wait.until
 * before it is printed. The ad screen is not launched by the framework: showAds only records a
 * start intent, which is then built into a live pgadsactivity.
 */
package com.eltatra.pgsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ImageView;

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

/**
 * Does Unity's part: launches the game's activity under Robolectric and makes the calls that the
 * game's scripts would, against the stand-in servers, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static final String APP_KEY = "demo-app-key";

    @Test
    public void playTheGame() throws Exception {
        StandInServer server = new StandInServer(APP_KEY);
        // Done before the activity is built and before any request, so every request below is made
        // with the server already in place.
        server.proxyHere();
        Application app = RuntimeEnvironment.getApplication();

        // setup() drives create, start and resume, so the activity printed on the next lines
        // reports resumed=true.
        ActivityController<pgunityactivity> game = Robolectric.buildActivity(pgunityactivity.class).setup();
        Activity activity = game.get();
        System.out.println("pgunityactivity runs: resumed=" + activity.isResumed());

        // The device this game runs on.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("00:11:22:33:44:55");

        // PgUnityActivityTest shows that this switch turns on pgdebugutility's output. The reply
        // lines printed further down are read back from the log.
        pgunityactivity.DebugOn();
        // PgUnityActivityTest shows how these arguments are used. The values after the key become
        // game_id, game_version, ssid and client_type of each log request. The last one names the
        // object that unityOpenUrl addresses. A second init does not replace them.
        pgunityactivity.init(activity, APP_KEY, "1001", "1.0.3", "s1", "android", "PGSdkObject");
        // Both getters return what the shadows were given above, so this prints 860000000000001
        // and 00:11:22:33:44:55, with country code cn.
        String deviceId = pgunityactivity.getDeviceId(activity);
        String mac = pgunityactivity.getMacAddress(activity);
        System.out.println("getDeviceId: " + deviceId + ", getMacAddress: " + mac
                + ", getCountryCode: " + pgunityactivity.getCountryCode(activity));

        // Both requests complete in the background. The wait needs one request on each path plus
        // two reply lines under "http Ret", so the prints that follow never read a half-finished
        // exchange.
        pgunityactivity.logLogin(deviceId, mac, "Pixel", "1080x1920", "15", "WIFI");
        pgunityactivity.logGameOver(deviceId, "120", "300", "3", "{\"stage\":3}");
        Wait.until(() -> server.received("/api/log_login.php").size() == 1
                && server.received("/api/log_gameover.php").size() == 1 && repliesRead() == 2);
        System.out.println("analysis server received log_login: " + server.received("/api/log_login.php").get(0));
        System.out.println("analysis server received log_gameover: " + server.received("/api/log_gameover.php").get(0));
        // Each line is the text of one reply; for a request the server accepts,
        // PgUnityActivityTest expects "ok".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("http Ret")) {
            System.out.println("pgnetutility read the reply: " + item.msg);
        }

        pgunityactivity.unityOpenUrl("https://game.example/news");
        System.out.println("Unity received: " + ShadowLog.getLogsForTag("Unity").get(0).msg);

        pgunityactivity.showToastMsg(activity, "Welcome back!");
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());

        // The chooser is the next activity the application started. The share intent itself sits
        // in the chooser's EXTRA_INTENT.
        pgunityactivity.shareMsg(activity, "Share with", "High score", "I scored 300!", null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share chooser started: " + chooser.getStringExtra(Intent.EXTRA_TITLE)
                + " -> " + share.getType() + " \"" + share.getStringExtra(Intent.EXTRA_SUBJECT)
                + "\" \"" + share.getStringExtra(Intent.EXTRA_TEXT) + "\"");

        // Prints the data URI of the intent joinQQGroup started. PgUnityActivityTest covers the
        // case where no app can handle that intent.
        pgunityactivity.joinQQGroup("qqGroupKey123");
        System.out.println("QQ group intent started: " + shadowOf(app).getNextStartedActivity().getData());

        // Robolectric does not start activities itself. The intent showAds recorded is therefore
        // taken from the application's shadow and built into a resumed pgadsactivity.
        pgadsactivity.showAds(activity, "http://ads.pgsdk.example/ads/banner.png", "https://game.example/offer");
        Intent adsIntent = shadowOf(app).getNextStartedActivity();
        pgadsactivity ads = Robolectric.buildActivity(pgadsactivity.class, adsIntent).setup().get();
        // The first child of the content view is the ad layout. Index 0 is used as the image and
        // index 1 as the close button, whose class name is printed.
        ViewGroup layout = (ViewGroup) ((ViewGroup) ads.findViewById(android.R.id.content)).getChildAt(0);
        ImageView image = (ImageView) layout.getChildAt(0);
        // The image loads in the background, so the drawable becomes a BitmapDrawable only after
        // the download. PgAdsActivityTest expects that bitmap to be 320 pixels wide.
        Wait.until(() -> image.getDrawable() instanceof BitmapDrawable);
        BitmapDrawable loaded = (BitmapDrawable) image.getDrawable();
        System.out.println("ad screen opened, image loaded: " + loaded.getBitmap().getWidth() + "x"
                + loaded.getBitmap().getHeight() + ", close button on top: " + layout.getChildAt(1).getClass().getSimpleName());
        // As PgAdsActivityTest asserts, a tap on the image starts a view intent for the jump URL
        // and finishes the ad screen.
        image.performClick();
        System.out.println("tap on the image opens " + shadowOf(app).getNextStartedActivity().getData()
                + ", ad screen finished: " + ads.isFinishing());

        game.pause().stop().destroy();
        server.stop();
    }

    /**
     * Counts the reply lines logged under "http Ret". The wait above expects two, one for each log
     * request.
     */
    private static int repliesRead() {
        return ShadowLog.getLogsForTag("http Ret").size();
    }
}
