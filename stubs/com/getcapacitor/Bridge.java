// Stand-in for the Capacitor Android runtime (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Joins plugins to the Activity that hosts the web app, and keeps calls saved for later. */
public class Bridge {
    private final Activity activity;
    private final Map<String, PluginCall> savedCalls = new HashMap<>();

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void saveCall(PluginCall call) {
        savedCalls.put(call.getCallbackId(), call);
    }

    public PluginCall getSavedCall(String callbackId) {
        return savedCalls.get(callbackId);
    }

    public void releaseCall(PluginCall call) {
        savedCalls.remove(call.getCallbackId());
    }
}
