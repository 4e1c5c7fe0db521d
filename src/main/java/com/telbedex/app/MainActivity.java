package com.telbedex.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    // The splash screen stays until the WebView has a page to paint,
    // but never for longer than this.
    private static final long SPLASH_LIMIT_MS = 3000;

    private boolean ready = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate().
        SplashScreen.installSplashScreen(this)
            .setKeepOnScreenCondition(() -> !ready);
        // The delayed flag caps the splash at SPLASH_LIMIT_MS even if no page ever becomes
        // visible; whichever sets ready first ends the wait, and setting it twice does no harm.
        new Handler(Looper.getMainLooper())
            .postDelayed(() -> ready = true, SPLASH_LIMIT_MS);
        // Registered before super.onCreate(), so the plugin is in place
        // when the bridge starts.
        registerPlugin(UpdaterPlugin.class);
        super.onCreate(savedInstanceState);
        // No overscroll glow at the screen's edge.
        getBridge().getWebView().setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Runs once the WebView has content to draw, which releases the splash screen.
                ready = true;
            }
        });
    }
}
