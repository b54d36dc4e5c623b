// Stand-in for the Capacitor Android runtime (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Base of a plugin: its bridge, and the events it sends to the listeners that JS added. */
public class Plugin {
    private Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public void load() {}

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /** Adds a JS listener; events retained for its name are handed to it first, in order. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        // Here a listener is a plain Consumer; Capacitor's addListener is a plugin method that
        // reads eventName from a PluginCall and keeps that call alive.
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) kept.forEach(listener);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Consumer<JSObject>> list = listeners.get(eventName);
        if (list != null && !list.isEmpty()) {
            list.forEach(l -> l.accept(data));
        } else if (retainUntilConsumed) {
            retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
        }
    }
}
