// Stand-in for the Capacitor Android runtime (see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BiConsumer;

/** One call from the web app: its data, and the outcome handed back (a result, or an error message). */
public class PluginCall {
    private final String callbackId;
    private final JSObject data;
    private final BiConsumer<JSObject, String> receiver;

    public PluginCall(String callbackId, JSObject data, BiConsumer<JSObject, String> receiver) {
        this.callbackId = callbackId;
        this.data = data;
        this.receiver = receiver;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public JSObject getObject(String name) {
        JSONObject o = data.optJSONObject(name);
        try {
            return o == null ? null : new JSObject(o.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        // This stub passes an empty JSObject; Capacitor's resolve() sends no data at all.
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        receiver.accept(result, null);
    }

    public void reject(String message) {
        receiver.accept(null, message);
    }
}
