/*
 * Bridges Firebase Cloud Messaging to a Capacitor web layer. enable initializes the default
 * Firebase app once, then resolves with a token, either from the cache or from a single shared
 * getToken fetch. State lives in static fields, so the messaging service, the Task listeners and
 * any plugin instance see the same token, enabled flag and topic set. enable calls made while a
 * fetch is running wait in inFlightWaiters and are settled together by enableSuccess or
 * enableFailure. Tokens pushed by the service reach JS as "fcmToken" events, or queue in pending
 * until load registers an instance. subscribe and unsubscribe require a prior enable, and
 * requestPermission handles the Android 13 notification prompt.
 */
package plugins.fcm;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.common.internal.Preconditions;

import org.json.JSONArray;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

@CapacitorPlugin(name = "FcmPlugin")
public class FcmPlugin extends Plugin {
    private static final String TAG = "FcmPlugin";

    // === Проверка/инициализация Firebase ===
    private static volatile boolean initialized = false;

    // === Кэш и состояние токена ===
    private static volatile boolean enabled = false;
    /**
     * Once a token is cached, enable resolves from it without fetching, and emitFromService
     * overwrites it when the token rotates; nothing here ever resets it to null.
     */
    private static volatile String tokenCache = null;
    /**
     * True from the start of a getToken fetch until that fetch succeeds, fails or fails to start;
     * while it is true, further enable calls join inFlightWaiters instead of starting another
     * fetch.
     */
    private static volatile boolean tokenInFlight = false;

    // === Очередь ожидания для повторных enable ===
    private static final List<PluginCall> inFlightWaiters = new CopyOnWriteArrayList<>();

    // === Подписки (синхронизированы) ===
    private static final Set<String> subscribedTopics =
            Collections.synchronizedSet(new HashSet<>());

    // === Для «прокачки» токена из сервиса до JS ===
    private static WeakReference<FcmPlugin> sSelf = new WeakReference<>(null);
    /**
     * Guarded by the FcmPlugin class lock, because emitFromService is static synchronized and load
     * drains the queue inside synchronized (FcmPlugin.class).
     */
    private static final Queue<JSObject> pending = new ArrayDeque<>();

    /**
     * Callback id of the saved requestPermission call that is waiting for the dialog result; a
     * second request made before the result arrives replaces it.
     */
    private String permissionCallbackId = null;

    /**
     * Counts a key as present only when it exists, its value is non-null and its string form is
     * not blank; any exception while reading returns false.
     */
    private static boolean has(JSObject o, String k) {
        try {
            return o.has(k)
                    && o.get(k) != null
                    && !String.valueOf(o.get(k)).trim().equals("");
        } catch (Throwable ignore) {
            return false;
        }
    }

    // ВЫЗЫВАЕТСЯ ИЗ СЕРВИСА (другой класс)
    public static synchronized void emitFromService(JSObject payload) {
        // A rotated token replaces the cached one. With no registered instance or no bridge, the
        // payload waits in pending until load() drains it.
        if (tokenCache != null) tokenCache = payload.getString("token");
        // sSelf is a weak reference, so a plugin that has been collected counts as absent and the
        // payload is queued.
        FcmPlugin self = sSelf.get();
        Bridge bridge = (self != null) ? self.getBridge() : null;
        if (self == null || bridge == null) {
            pending.offer(payload);
            return;
        }
        // Passing true retains the event for listeners that attach later.
        self.notifyListeners("fcmToken", payload, true);
    }

    // === Инициализация default FirebaseApp из config ===
    private void ensureDefaultFirebaseApp(PluginCall call) {
        final Context ctx = getContext();
        // An already-initialized default app returns early; if other apps exist but there is no
        // default, getInstance throws and setup continues below.
        if (!FirebaseApp.getApps(ctx).isEmpty()) {
            try {
                FirebaseApp.getInstance();
                return;
            } catch (IllegalStateException ignore) {}
        }

        JSObject cfg = call.getObject("config");
        // The runtime config path is taken only when all four required keys pass has(); otherwise
        // initialization falls back to the app's bundled resources.
        if (cfg != null && has(cfg,"applicationId") && has(cfg,"apiKey") && has(cfg,"projectId") && has(cfg,"gcmSenderId")) {
            String appId = cfg.getString("applicationId");
            Preconditions.checkNotEmpty(appId, "ApplicationId must be set.");
            String apiKey = cfg.getString("apiKey");
            Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.");
            String projectId = cfg.getString("projectId");
            String gcmSenderId = cfg.getString("gcmSenderId");
            String storageBucket = cfg.getString("storageBucket");
            String databaseUrl = cfg.getString("databaseUrl");

            // Empty optional values become null; for example, a storageBucket of "" is passed to
            // the builder as null.
            storageBucket = storageBucket != null && !storageBucket.isEmpty() ? storageBucket : null;
            databaseUrl = databaseUrl != null && !databaseUrl.isEmpty() ? databaseUrl : null;

            FirebaseOptions options =
                    new FirebaseOptions.Builder()
                            .setApplicationId(appId)
                            .setApiKey(apiKey)
                            .setDatabaseUrl(databaseUrl)
                            .setGcmSenderId(gcmSenderId)
                            .setStorageBucket(storageBucket)
                            .setProjectId(projectId)
                            .build();

            FirebaseApp.initializeApp(ctx.getApplicationContext(), options);
            return;
        }
        // initializeApp(Context) returns null when the app's resources carry no Firebase settings;
        // that case becomes an exception, which enable turns into a rejection.
        if (FirebaseApp.initializeApp(ctx) == null) {
            throw new IllegalStateException("No Firebase config and no default app");
        }
    }

    // === Хелпер: распаковка токена и резолв ===
    private void enableSuccess(long tStart, PluginCall call, String token) {
        // The cache is set before tokenInFlight is cleared, so an enable that arrives next takes
        // the cached path.
        tokenCache = token;
        tokenInFlight = false;

        JSObject ret = new JSObject();
        ret.put("token", tokenCache);
        // Elapsed time since enable began: with t0 = 1000 ms and success at 1350 ms, totalMs is
        // 350, and the waiters receive this same object.
        ret.put("totalMs", android.os.SystemClock.elapsedRealtime() - tStart);
        call.resolve(ret);

        for (PluginCall pc : inFlightWaiters) {
            pc.resolve(ret);
        }
        inFlightWaiters.clear();

        // Only the initiating call's event name is used; event names passed by waiting calls are
        // never emitted.
        String ev = call.getString("event");
        if (ev != null && !ev.isEmpty()) {
            notifyListeners(ev, ret, true);
        }
        notifyListeners("fcmToken", ret, true);
    }

    // === Хелпер: ошибка получения токена ===
    private static void enableFailure(PluginCall call, Exception e) {
        // The cache stays empty, so the next enable starts a new fetch.
        tokenInFlight = false;
        String msg = "getToken failed: " + e.getMessage();
        call.reject(msg);
        for (PluginCall pc : inFlightWaiters) pc.reject(msg);
        inFlightWaiters.clear();
    }

    // === Хелпер: успех subscribe/unsubscribe ===
    private static void subscribeSuccess(String topic, PluginCall call, Void unused) {
        // Records the trimmed topic, so a repeat subscribe resolves without a network call.
        subscribedTopics.add(topic);
        call.resolve();
    }

    private static void subscribeFailure(PluginCall call, Exception e) {
        call.reject(e.getMessage());
    }

    private static void unsubscribeSuccess(String topic, PluginCall call, Void unused) {
        subscribedTopics.remove(topic);
        call.resolve();
    }

    private static void unsubscribeFailure(PluginCall call, Exception e) {
        call.reject(e.getMessage());
    }

    /**
     * These public static entry points are what the Task listeners in enable, subscribe and
     * unsubscribe call; each one forwards its arguments unchanged to the matching private helper.
     */
    public static void onEnableSuccess(FcmPlugin self, long tStart, PluginCall call, String token) {
        self.enableSuccess(tStart, call, token);
    }

    public static void onEnableFailure(PluginCall call, Exception e) {
        enableFailure(call, e);
    }

    public static void onSubscribeSuccess(String topic, PluginCall call, Void unused) {
        subscribeSuccess(topic, call, unused);
    }

    public static void onSubscribeFailure(PluginCall call, Exception e) {
        subscribeFailure(call, e);
    }

    public static void onUnsubscribeSuccess(String topic, PluginCall call, Void unused) {
        unsubscribeSuccess(topic, call, unused);
    }

    public static void onUnsubscribeFailure(PluginCall call, Exception e) {
        unsubscribeFailure(call, e);
    }

    @PluginMethod
    public void enable(PluginCall call) {
        final long t0 = android.os.SystemClock.elapsedRealtime();
        boolean started = false;
        try {
            // Double-checked on the volatile flag; if ensureDefaultFirebaseApp throws, initialized
            // stays false and the next enable tries again.
            if (!initialized) {
                synchronized (FcmPlugin.class) {
                    if (!initialized) {
                        ensureDefaultFirebaseApp(call);
                        initialized = true;
                        Log.i(TAG, "Firebase default app initialized (idempotent).");
                    }
                }
            }

            // Cached path: resolves at once with totalMs near zero and still emits the optional
            // event and fcmToken.
            if (tokenCache != null) {
                JSObject ret = new JSObject();
                ret.put("token", tokenCache);
                ret.put("totalMs", android.os.SystemClock.elapsedRealtime() - t0);
                call.resolve(ret);

                String ev = call.getString("event");
                if (ev != null && !ev.isEmpty()) notifyListeners(ev, ret, true);
                notifyListeners("fcmToken", ret, true);
                return;
            }

            // A fetch is already running, so the call is parked and later settled with the shared
            // result by enableSuccess or enableFailure.
            if (tokenInFlight) {
                inFlightWaiters.add(call);
                return;
            }

            // started marks that this call owns the fetch, so the catch below settles waiters only
            // when this call had begun one.
            tokenInFlight = started = true;

            // enabled becomes true before the token arrives, so subscribe and unsubscribe are
            // allowed from here on even if getToken later fails.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            enabled = true;

            // Токен запрашивается асинхронно через Task API
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> FcmPlugin.onEnableSuccess(this, t0, call, token))
                    .addOnFailureListener(e -> FcmPlugin.onEnableFailure(call, e));
        } catch (Exception e) {
            // This catches synchronous errors only; async token failures arrive through
            // onEnableFailure. A fetch that fails to start is ended here.
            String msg = "enable failed: " + e.getMessage();
            call.reject(msg);
            if (started) {
                tokenInFlight = false;
                for (PluginCall pc : inFlightWaiters) pc.reject(msg);
                inFlightWaiters.clear();
            }
        }
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("initialized", initialized);
        ret.put("enabled", enabled);
        ret.put("hasToken", tokenCache != null);
        // Copies the synchronized set into a list, so the JSON array is a snapshot; its order
        // follows the HashSet and is not fixed.
        ret.put("subscribedTopics", new JSONArray(new ArrayList<>(subscribedTopics)));
        call.resolve(ret);
    }

    @Override
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        // 9917 matches the request code passed in requestPermission; the saved call resolves
        // without reading grantResults, so a denial also resolves.
        if (requestCode == 9917 && permissionCallbackId != null) {
            PluginCall call = getBridge().getSavedCall(permissionCallbackId);
            if (call != null) {
                call.resolve();
                getBridge().releaseCall(call);
            }
            permissionCallbackId = null;
        }
    }

    @Override
    public void load() {
        // Registers this instance for emitFromService, then flushes tokens that arrived earlier,
        // in arrival order, under emitFromService's lock.
        synchronized (FcmPlugin.class) {
            sSelf = new WeakReference<>(this);
            while (!pending.isEmpty()) {
                JSObject p = pending.poll();
                notifyListeners("fcmToken", p, true);
            }
        }
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Below Android 13 (API 33), POST_NOTIFICATIONS is not a runtime permission, so there is
        // nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve();
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            call.resolve();
            return;
        }
        // The call is saved so it stays open until handleRequestPermissionsResult looks it up by
        // callback id and releases it.
        getBridge().saveCall(call);
        permissionCallbackId = call.getCallbackId();
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9917);
    }

    @PluginMethod
    public void subscribe(PluginCall call) {
        // enabled is set only by enable, so a subscribe made before enable is rejected.
        if (!enabled) {
            call.reject("FCM not enabled");
            return;
        }
        String rawTopic = call.getString("topic");
        if (rawTopic == null || rawTopic.trim().isEmpty()) {
            call.reject("topic required");
            return;
        }
        String topic = rawTopic.trim();
        // A topic already recorded, after trimming, resolves immediately; the set holds only
        // topics subscribed through this plugin in this process.
        if (subscribedTopics.contains(topic)) {
            call.resolve();
            return;
        }
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnSuccessListener(unused -> FcmPlugin.onSubscribeSuccess(topic, call, unused))
                .addOnFailureListener(e -> FcmPlugin.onSubscribeFailure(call, e));
    }

    @PluginMethod
    public void unsubscribe(PluginCall call) {
        if (!enabled) {
            call.reject("FCM not enabled");
            return;
        }
        String rawTopic = call.getString("topic");
        if (rawTopic == null || rawTopic.trim().isEmpty()) {
            call.reject("topic required");
            return;
        }
        String topic = rawTopic.trim();
        // Unlike subscribe, this does not check subscribedTopics, so every request with a
        // non-blank topic reaches FirebaseMessaging.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnSuccessListener(unused -> FcmPlugin.onUnsubscribeSuccess(topic, call, unused))
                .addOnFailureListener(e -> FcmPlugin.onUnsubscribeFailure(call, e));
    }
}
