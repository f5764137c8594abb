/*
 * Checks the interstitial flow through the messages it sends to Unity and through the progress
 * dialog. It covers loading, showing only after a minimum wait, timeouts reported as load
 * failures, failing at once without an activity or network, and splitting the params string. Each
 * test starts a fresh activity and makes the ad by class name; that ad loads and closes at once.
 * SilentAd never answers, so only timeouts end its loads.
 */
package com.beldavan.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdInterstitialTest {

    /** An adapter whose network never answers; it keeps the params that it is handed. */
    public static class SilentAd extends AdInterstitialBase {
        /**
         * The params test reads this straight after load returns, without idling the looper.
         */
        String[] params;

        @Override
        protected void loadCustom() {
            params = getParamsToArray();
        }

        @Override
        protected void showCustom() {
        }
    }

    private AdInterstitialBase ad;

    @Before
    public void startUnity() throws Exception {
        // Sets UnityPlayer.currentActivity, which isConnected and ProgressDialog read. The network
        // test clears it again.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // As the game creates an ad network's adapter.
        ad = (AdInterstitialBase) Class.forName("com.beldavan.standin.AdInterstitialStandIn").newInstance();
    }

    @After
    public void closeDialog() {
        // ProgressDialog holds its dialog in a static field across tests. Closing it and idling
        // runs the posted dismiss, so the next test starts with no dialog showing.
        ProgressDialog.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Strips the game object and the id, so an entry such as Ads.onLoadStart(7) reads as
            // onLoadStart.
            messages.add(item.msg.replace("Ads.", "").replace("(7)", ""));
        }
        return messages;
    }

    /** Runs the UI thread until done holds, for two seconds at most. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Sleeps 10 ms between idles because results come from other threads. The final idle runs
        // anything posted just before done became true.
        long end = System.currentTimeMillis() + 2000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean dialogShows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.ProgressDialog && dialog.isShowing();
    }

    @Test
    public void loadReportsStartAndSuccessWhileTheDialogShows() throws Exception {
        // No show is asked for, the dialog is on, there is no minimum wait and the timeout is one
        // second. The load succeeds at once, and the dialog stays up because nothing closes it.
        ad.load("Ads", "7", false, true, 0f, 1f, "");
        runUntil(AdInterstitialTest::dialogShows);

        assertEquals(List.of("onLoadStart", "onLoadSuccess"), messages());
        assertTrue(dialogShows());
    }

    @Test
    public void loadWithShowOpensTheAdOnceTheLimitHasPassed() throws Exception {
        long begin = System.currentTimeMillis();
        ad.load("Ads", "7", true, true, 0.3f, 1f, "");
        runUntil(() -> messages().contains("onCloseSuccess"));

        // With a 0.3 s minimum, the show cannot start before 300 ms, even though the load
        // succeeded at once. The dialog is gone once the ad closes.
        assertTrue(System.currentTimeMillis() - begin >= 300);
        assertEquals(List.of("onLoadStart", "onLoadSuccess", "onShowStart", "onShowSuccess", "onCloseStart", "onCloseSuccess"), messages());
        assertFalse(dialogShows());
    }

    @Test
    public void showAfterLoadWaitsForTheLimitFromTheShowCall() throws Exception {
        ad.load("Ads", "7", false, false, 0f, 1f, "");
        // Sleeping past the load makes the wait count from the show call: 0.2 s must still pass
        // after show.
        Thread.sleep(300);
        long begin = System.currentTimeMillis();
        ad.show(true, 0.2f, 1f);
        runUntil(() -> messages().contains("onCloseSuccess"));

        assertTrue(System.currentTimeMillis() - begin >= 200);
        assertEquals(List.of("onLoadStart", "onLoadSuccess", "onShowStart", "onShowSuccess", "onCloseStart", "onCloseSuccess"), messages());
        assertFalse(dialogShows());
    }

    @Test
    public void unansweredLoadAndShowWithNothingLoadedTimeOutAsLoadFailures() throws Exception {
        SilentAd silent = new SilentAd();
        // With a 0.1 s timeout and no answer from SilentAd, the test expects onLoadFailure and the
        // dialog closed.
        silent.load("Ads", "7", false, true, 0f, 0.1f, "");
        runUntil(() -> messages().contains("onLoadFailure") && !dialogShows());
        assertEquals(List.of("onLoadStart", "onLoadFailure"), messages());
        assertFalse(dialogShows());

        long begin = System.currentTimeMillis();
        // A show with nothing loaded waits out its 0.2 s timeout. It then reports a third
        // onLoadFailure, not onShowFailure.
        silent.show(true, 0f, 0.2f);
        runUntil(() -> messages().size() == 3 && !dialogShows());
        assertTrue(System.currentTimeMillis() - begin >= 200);
        assertEquals(List.of("onLoadStart", "onLoadFailure", "onLoadFailure"), messages());
        assertFalse(dialogShows());
    }

    @Test
    public void aLoadOffTheUiThreadWaitsForItsOwnAdNotAnEarlierOne() throws Exception {
        SilentAd silent = new SilentAd();
        silent.load("Ads", "7", false, false, 0f, 1f, "");
        // The first load's success is reported by hand. The second load, started from another
        // thread, must time out at 0.3 s with onLoadFailure and not take that earlier success as
        // its own.
        silent.onLoadSuccess();
        Thread.sleep(100);
        // The UI thread runs the new request only once the looper idles below.
        Thread game = new Thread(() -> silent.load("Ads", "7", true, false, 0f, 0.3f, ""));
        game.start();
        game.join();
        Thread.sleep(100);
        runUntil(() -> messages().size() == 4);
        assertEquals(List.of("onLoadStart", "onLoadSuccess", "onLoadStart", "onLoadFailure"), messages());
    }

    @Test
    public void withoutActivityOrNetworkLoadAndShowFailAtOnce() {
        // With no active network, isConnected is false, so load and show send their failures
        // straight away with no onLoadStart. Clearing the activity then makes them fail the same
        // way.
        shadowOf((ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ad.load("Ads", "7", true, true, 0f, 1f, "");
        ad.show(true, 0f, 1f);
        UnityPlayer.currentActivity = null;
        ad.load("Ads", "7", true, true, 0f, 1f, "");
        ad.show(true, 0f, 1f);

        assertEquals(List.of("onLoadFailure", "onShowFailure", "onLoadFailure", "onShowFailure"), messages());
    }

    @Test
    public void paramsAreSplitOnUnderscoreKeepingTheEmptyLastField() throws Exception {
        SilentAd silent = new SilentAd();
        // "a_b_" splits into three fields and keeps the empty one after the last underscore, where
        // String.split without a limit would drop it. An empty params string leaves params null.
        silent.load("Ads", "7", false, false, 0f, 0f, "a_b_");
        assertArrayEquals(new String[] {"a", "b", ""}, silent.params);

        silent.load("Ads", "7", false, false, 0f, 0f, "");
        assertNull(silent.params);
        // Both loads time out at once; let them end before the next test.
        runUntil(() -> messages().size() == 4);
    }
}
