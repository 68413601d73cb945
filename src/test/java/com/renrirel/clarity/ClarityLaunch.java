package com.renrirel.clarity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, with Robolectric as the host: mvn -q test -Dtest=ClarityLaunch.
 * Prints the page that Cordova's WebView loaded and the class that serves "Echo".
 */
@RunWith(RobolectricTestRunner.class)
public class ClarityLaunch {

    static Clarity start() {
        Clarity clarity = Robolectric.buildActivity(Clarity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return clarity;
    }

    /** Cordova gives its WebView the view id 100. */
    static CordovaWebView webView(Clarity clarity) {
        return ((SystemWebView) clarity.findViewById(100)).getCordovaWebView();
    }

    @Test
    public void launch() {
        CordovaWebView webView = webView(start());
        System.out.println(webView.getUrl());
        System.out.println(webView.getPluginManager().getPlugin("Echo").getClass().getName());
    }
}
