/*
 * main runs the start test through JUnitCore, so that RobolectricTestRunner builds the Android
 * environment, then prints the trace of each failure and exits with 0 or 1. The test starts
 * MainActivity, plays the start page becoming visible, and prints the activity, its theme name,
 * the page and what canInstall resolved.
 */
package com.telbedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, as Android launches it, and prints what started.
 * Not a test: run it with {@code mvn -q test-compile exec:exec}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The test is run through JUnitCore rather than called directly because only the
        // Robolectric runner supplies the Android classes the activity needs.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The plugin's worker thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        String page = shadowOf(webView).getLastLoadedUrl();
        // This plays the page becoming visible, as MainActivityTest does, so the splash lets go
        // just as it would on a device.
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, page);
        System.out.println("Started " + activity.getLocalClassName()
            + " with theme " + activity.getResources().getResourceEntryName(activity.getThemeResId()));
        System.out.println("Page opened: " + page);
        System.out.println("Updater.canInstall() resolved "
            + activity.getBridge().call("Updater", "canInstall", null).get());
    }
}
