/*
 * Tests pgadsactivity, the ad screen that pgunityactivity.showAds opens, with a StandInServer
 * running. Each test starts a game activity, lets showAds record its start intent, and builds the
 * ad screen from that intent. The helpers find the image and the close button by type rather than
 * by position, and read their bitmaps. The three tests cover a successful load followed by a tap,
 * a tap on the close button, and a load URL that cannot be fetched.
 */
package com.eltatra.pgsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PgAdsActivityTest {

    private static final String JUMP_URL = "https://game.example/offer";

    private StandInServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("key");
        server.proxyHere();
        game = Robolectric.buildActivity(pgunityactivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Robolectric only records started activities. The intent showAds started is taken from the
     * game's shadow and built into a resumed pgadsactivity.
     */
    private pgadsactivity openAds(String loadUrl) {
        pgadsactivity.showAds(game, loadUrl, JUMP_URL);
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(pgadsactivity.class, intent).setup().get();
    }

    private static ViewGroup layoutOf(Activity ads) {
        return (ViewGroup) ((ViewGroup) ads.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Returns the first child whose ImageButton-ness matches closeButton, so true picks the close
     * button. Fails the test if no child matches.
     */
    private static ImageView child(Activity ads, boolean closeButton) {
        ViewGroup layout = layoutOf(ads);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if ((view instanceof ImageButton) == closeButton) {
                return (ImageView) view;
            }
        }
        throw new AssertionError("no such view");
    }

    /**
     * Returns null while the image has no drawable, that is, before a load finishes or after it
     * fails. Otherwise the drawable is assumed to be a BitmapDrawable.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void showAdsLoadsTheImageAndATapOnItJumps() throws Exception {
        pgadsactivity ads = openAds("http://ads.pgsdk.example/ads/banner.png");
        ImageView image = child(ads, false);
        Wait.until(() -> bitmapOf(image) != null);
        // 320 is the expected width of the downloaded banner, and 50 that of the close button's
        // image.
        assertEquals(320, bitmapOf(image).getWidth());
        assertEquals(50, bitmapOf(child(ads, true)).getWidth());

        image.performClick();
        Intent jump = shadowOf(ads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals(JUMP_URL, jump.getDataString());
        assertTrue(ads.isFinishing());
    }

    @Test
    public void aTapAtTheCloseButtonClosesWithoutJumping() {
        pgadsactivity ads = openAds("http://ads.pgsdk.example/ads/banner.png");
        // Runs the pending main-thread work, such as layout, so getLocationInWindow returns real
        // coordinates.
        shadowOf(Looper.getMainLooper()).idle();
        View root = ads.getWindow().getDecorView();
        int[] at = new int[2];
        child(ads, true).getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // A down and an up 5 px inside the close button's top-left corner. They are sent through
        // the decor view, so the touch is routed as a real tap would be rather than through
        // performClick.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ads.isFinishing());
        // No intent was started, so closing does not jump to JUMP_URL.
        assertNull(shadowOf(ads).getNextStartedActivity());
    }

    @Test
    public void aBadLoadUrlLeavesTheScreenOpen() throws Exception {
        pgadsactivity ads = openAds("not a url");
        // AsyncTask.SERIAL_EXECUTOR runs tasks one after another. Once this latch task has run,
        // any load queued before it has finished, and the idle then runs its main-thread
        // follow-up.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // A failed load leaves no bitmap and does not close the screen.
        assertNull(bitmapOf(child(ads, false)));
        assertFalse(ads.isFinishing());
    }
}
