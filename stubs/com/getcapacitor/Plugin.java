// A stand-in for Capacitor's Plugin: its context, load() and the events it sends to the web app.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    Context context;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    // Events sent with retain while nobody listened, kept for the first listener.
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void load() {
    }

    public Context getContext() {
        return context;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected synchronized void notifyListeners(
        String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Consumer<JSObject>> subscribed = listeners.get(eventName);
        if (subscribed == null) {
            if (retainUntilConsumed) {
                retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
            }
            return;
        }
        for (Consumer<JSObject> listener : subscribed) {
            listener.accept(data);
        }
    }

    /**
     * Here listeners are Java consumers; in Capacitor, addListener is a plugin method called by
     * the web app.
     */
    synchronized void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) {
            kept.forEach(listener);
        }
    }
}
