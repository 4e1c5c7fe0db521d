// A stand-in for Capacitor's BridgeActivity: only the members that this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Capacitor's BridgeActivity extends AppCompatActivity; this stub extends plain Activity.
 */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    // Plugins registered before onCreate() are created when the bridge starts.
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, pluginClasses);
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl(Bridge.START_PAGE);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
