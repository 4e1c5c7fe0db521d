/*
 * Starts MainActivity in Robolectric and checks its launch setup: the theme, the WebView that
 * never overscrolls, the packaged start page, and a splash screen that holds back drawing. The
 * splash lets go once the page becomes visible, or after 3 s if the page never shows. start
 * records the uptime just before and just after setup, which brackets the moment the 3 s timer
 * began. splashKept reports whether a pre-draw listener still cancels drawing.
 */
package com.telbedex.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    /**
     * starting and started bracket the 3 s timer, whose exact start time the test cannot see.
     */
    private long starting;
    private long started;

    @Before
    public void start() {
        starting = SystemClock.uptimeMillis();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started = SystemClock.uptimeMillis();
    }

    // The splash screen holds back the first draw for as long as it stays.
    private boolean splashKept() {
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true means the
        // splash is still shown.
        return activity.findViewById(android.R.id.content)
            .getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void startsTheWebAppAndHoldsTheSplashUntilThePageShows() throws Exception {
        WebView webView = activity.getBridge().getWebView();
        assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/public/index.html", page);
        // Opening the asset proves index.html is packaged; the stream is closed at once because
        // only its existence matters.
        activity.getAssets().open("public/index.html").close();
        assertTrue(splashKept());

        // This plays the moment the page becomes visible. The bridge's WebViewClient passes it to
        // the activity's WebViewListener.
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, page);
        assertFalse(splashKept());

        // The plugin is loaded: an installer outcome reaches the web app through it.
        List<JSObject> events = new ArrayList<>();
        activity.getBridge().addListener("Updater", "installStatus", events::add);
        // report is static, yet the event reaches this activity's bridge, which shows that the
        // plugin was registered and loaded.
        UpdaterPlugin.report("installed", "done");
        assertEquals("installed", events.get(0).optString("status"));
    }

    @Test
    public void releasesTheSplashAfterThreeSecondsWithoutAPage() {
        // The 3 s run from a moment between these two.
        ShadowLooper.idleMainLooper(starting + 2999 - SystemClock.uptimeMillis(), MILLISECONDS);
        assertTrue(splashKept());
        // Idling to started+3000, which is 3140 in the same example, passes the latest possible
        // deadline, so the splash must be gone.
        ShadowLooper.idleMainLooper(started + 3000 - SystemClock.uptimeMillis(), MILLISECONDS);
        assertFalse(splashKept());
    }
}
