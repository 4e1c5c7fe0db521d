// A stand-in for Capacitor's Bridge: the WebView, its listeners, the plugins by name, and calls
// made the way the web app makes them.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Capacitor serves the web app from a localhost origin, not from a file URL as here.
 */
public class Bridge {

    // The web app's start page, packed from assets/public.
    static final String START_PAGE = "file:///android_asset/public/index.html";

    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                for (WebViewListener listener : webViewListeners) {
                    listener.onPageCommitVisible(view, url);
                }
            }
        });
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + pluginClass.getName(), e);
            }
            plugin.context = context;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    /**
     * Calls a plugin's method as the web app does. The future completes with what the method
     * resolves, or fails with an exception that carries the rejection's message.
     */
    public CompletableFuture<JSObject> call(String pluginName, String methodName, JSObject options) {
        CompletableFuture<JSObject> outcome = new CompletableFuture<>();
        PluginCall call = new PluginCall(options == null ? new JSObject() : options, outcome);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("No plugin named " + pluginName + ".");
            return outcome;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    // Here the method runs on the caller's thread; Capacitor runs plugin methods
                    // on its own handler thread.
                    method.invoke(plugin, call);
                } catch (ReflectiveOperationException e) {
                    call.reject(String.valueOf(e.getCause()));
                }
                return outcome;
            }
        }
        call.reject(pluginName + " has no method " + methodName + ".");
        return outcome;
    }

    // Subscribes the web app's side to a plugin's event.
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugins.get(pluginName).addListener(eventName, listener);
    }
}
