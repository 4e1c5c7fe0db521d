// A stand-in for Capacitor's PluginCall: the options of one call and its outcome.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall {

    private final JSObject data;
    private final CompletableFuture<JSObject> outcome;

    PluginCall(JSObject data, CompletableFuture<JSObject> outcome) {
        this.data = data;
        this.outcome = outcome;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSObject getData() {
        return data;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        outcome.complete(result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    /**
     * Here a rejection fails a Java future; Capacitor sends the error to the web view.
     */
    public void reject(String message, Exception exception) {
        outcome.completeExceptionally(new Exception(message, exception));
    }
}
