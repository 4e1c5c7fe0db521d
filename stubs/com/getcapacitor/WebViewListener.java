// A stand-in for Capacitor's WebViewListener: hears the bridge's WebView.
package com.getcapacitor;

import android.webkit.WebView;

/**
 * Capacitor's WebViewListener has more callbacks.
 */
public abstract class WebViewListener {

    public void onPageCommitVisible(WebView view, String url) {
    }
}
