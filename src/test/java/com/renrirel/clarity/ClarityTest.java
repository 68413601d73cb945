package com.renrirel.clarity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ClarityTest {
    private Clarity clarity;
    private CordovaPlugin echo;

    @Before
    public void start() {
        clarity = ClarityLaunch.start();
        echo = ClarityLaunch.webView(clarity).getPluginManager().getPlugin("Echo");
    }

    @Test
    public void startLoadsTheLaunchPageWithCordovaJs() throws Exception {
        CordovaWebView webView = ClarityLaunch.webView(clarity);
        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        try (InputStream page = clarity.getAssets().open("www/index.html")) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("src=\"cordova.js\""));
        }
        clarity.getAssets().open("www/cordova.js").close();
    }

    @Test
    public void echoServiceIsTheEchoPluginAndRefusesUnknownActions() throws Exception {
        assertTrue(echo instanceof Echo);
        Replies replies = new Replies();
        assertFalse(echo.execute("nope", "[]", replies));
        assertTrue(replies.texts.isEmpty());
    }

    @Test
    public void echoRepliesWithTheTextOrAnErrorWhenEmpty() throws Exception {
        Replies replies = new Replies();
        assertTrue(echo.execute("echo", "[\"hello\"]", replies));
        echo.execute("echo", "[\"\"]", replies);
        assertEquals(Arrays.asList("OK \"hello\"", "ERROR \"Expected one non-empty string argument.\""), replies.texts);
    }

    @Test
    public void wakeLockIsHeldFromGetUntilReleaseEvenWhenGotTwice() throws Exception {
        Replies replies = new Replies();
        echo.execute("getWakeLock", "[]", replies);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        echo.execute("getWakeLock", "[]", replies);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        echo.execute("releaseWakeLock", "[]", replies);
        assertFalse(first.isHeld());
        assertFalse(lock.isHeld());
        assertEquals(Arrays.asList("OK \"acquired\"", "OK \"acquired\"", "OK \"released\""), replies.texts);
    }
}
