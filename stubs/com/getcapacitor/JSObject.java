// A stand-in for Capacitor's JSObject: a JSONObject whose put needs no try.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A missing key makes getString throw here; Capacitor's JSObject returns null.
 */
public class JSObject extends JSONObject {

    public JSObject put(String name, String value) {
        return set(name, value);
    }

    @Override
    public JSObject put(String name, boolean value) {
        return set(name, value);
    }

    @Override
    public JSObject put(String name, long value) {
        return set(name, value);
    }

    private JSObject set(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
