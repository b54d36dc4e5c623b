// Stand-in for the Capacitor Android runtime (see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object as it crosses to and from JS; put throws no checked exception. */
public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // This stub rethrows as IllegalArgumentException; Capacitor's JSObject.put swallows
            // the exception and returns this.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** The string under key, or null when absent. */
    @Override
    public String getString(String key) {
        return has(key) ? optString(key) : null;
    }
}
