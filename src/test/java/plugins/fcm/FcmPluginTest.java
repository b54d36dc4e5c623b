/*
 * Tests FcmPlugin under Robolectric through the Capacitor and Firebase classes on the test
 * classpath. FcmPlugin keeps static state that outlives any instance, so setUp resets it by
 * reflection and clears Firebase apps, then loads a plugin on a new Activity. Calls built by
 * call() append each outcome to out in order: a result JSObject, or an error string on reject.
 * enable and the topic calls settle only after idle() runs the main looper, and newToken delivers
 * a token to the app's messaging service as Android would.
 */
package plugins.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmPluginTest {
    /**
     * A format string: %s becomes gcmSenderId. getToken accepts only all-digit senders, so "42"
     * succeeds and "sender" fails with INVALID_SENDER. The event field makes the plugin also send
     * the result under that name, as the first test checks.
     */
    private static final String CONFIG = "{'config':{'applicationId':'1:42:android:ab','apiKey':'k','projectId':'p',"
            + "'gcmSenderId':'%s'},'event':'ready'}";
    /**
     * The spaces around the name check that the plugin trims the topic to news.
     */
    private static final String NEWS = "{'topic':' news '}";
    private final List<Object> out = new ArrayList<>();
    private Activity activity;
    private FcmPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // Each test starts with nothing initialized, enabled or in flight, no cached token, no
        // plugin in sSelf and empty waiter, topic and pending collections.
        for (String name : new String[] {"initialized", "enabled", "tokenInFlight"}) field(name).set(null, false);
        field("tokenCache").set(null, null);
        field("sSelf").set(null, new WeakReference<>(null));
        for (String name : new String[] {"inFlightWaiters", "subscribedTopics", "pending"}) {
            ((Collection<?>) field(name).get(null)).clear();
        }
        // Without this, a FirebaseApp made by an earlier enable would count as a default app in a
        // later test.
        FirebaseApp.clearInstancesForTest();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = load();
    }

    private static Field field(String name) throws Exception {
        Field f = FcmPlugin.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private FcmPlugin load() {
        FcmPlugin p = new FcmPlugin();
        p.setBridge(new Bridge(activity));
        p.load();
        return p;
    }

    /**
     * The id is c plus the number of outcomes so far, so calls made while others are pending can
     * share an id.
     */
    private PluginCall call(String json) throws Exception {
        return new PluginCall("c" + out.size(), new JSObject(json), (result, error) -> out.add(error == null ? result : error));
    }

    private void enable(String sender) throws Exception {
        plugin.enable(call(String.format(CONFIG, sender)));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String state() throws Exception {
        plugin.getState(call("{}"));
        // getState settles at once, so its result is the last entry; removing it leaves out as it
        // was.
        return out.remove(out.size() - 1).toString();
    }

    private void newToken(String token) throws Exception {
        // This is the intent that FirebaseMessaging sends with a newly made token; the manifest
        // resolves it to the app's service class.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("plugins.fcm").putExtra("token", token);
        String service = activity.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    @Test
    public void enableResolvesTokenAndEmitsItAsFcmTokenAndEvent() throws Exception {
        List<JSObject> events = new ArrayList<>();
        plugin.addListener("fcmToken", events::add);
        plugin.addListener("ready", events::add);
        enable("42");
        JSObject result = (JSObject) out.get(0);
        // A token ends with a colon and the sender id, so ":42" shows the configured sender was
        // used.
        assertTrue(result.getString("token").endsWith(":42") && result.has("totalMs"));
        // The same object reaches both listeners and the caller.
        assertEquals(List.of(result, result), events);
    }

    @Test
    public void getStateReportsStateWithTopicsAsArray() throws Exception {
        enable("42");
        plugin.subscribe(call(NEWS));
        idle();
        assertEquals("{\"initialized\":true,\"enabled\":true,\"hasToken\":true,\"subscribedTopics\":[\"news\"]}", state());
    }

    @Test
    public void subscribeAddsTrimmedTopicAndUnsubscribeRemovesIt() throws Exception {
        enable("42");
        plugin.subscribe(call(NEWS));
        idle();
        assertTrue(state().endsWith("[\"news\"]}"));
        plugin.unsubscribe(call(NEWS));
        idle();
        assertTrue(state().endsWith("[]}"));
    }

    @Test
    public void requestPermissionAsksWith9917AndResolvesOnResult() throws Exception {
        String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
        plugin.requestPermission(call("{}"));
        // Without the permission, the call stays pending until the result comes back.
        assertTrue(out.isEmpty());
        assertEquals(9917, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial (-1) still settles the first call; after the grant, the second call settles
        // at once, so there are two outcomes.
        plugin.handleRequestPermissionsResult(9917, permissions, new int[] {-1});
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        plugin.requestPermission(call("{}"));
        assertEquals(2, out.size());
    }

    @Test
    public void tokenFromServiceReachesJsQueuedBeforeLoadAndAtOnceAfter() throws Exception {
        // With no live plugin when t1 arrives, the token must be queued and handed to the next
        // plugin that loads.
        field("sSelf").set(null, new WeakReference<>(null));
        newToken("t1");
        FcmPlugin loaded = load();
        List<String> seen = new ArrayList<>();
        loaded.addListener("fcmToken", t -> seen.add(t.getString("token")));
        newToken("t2");
        // t1 arrives through the retained event when the listener is added; t2 goes straight to
        // the live listener.
        assertEquals(List.of("t1", "t2"), seen);
    }

    @Test
    public void enableCachesTokenAndSettlesWaitersWithSameResult() throws Exception {
        plugin.enable(call(String.format(CONFIG, "42")));
        // This enable joins the fetch in flight, so nothing settles until idle, and then both get
        // the same result object.
        plugin.enable(call("{}"));
        assertTrue(out.isEmpty());
        idle();
        plugin.enable(call("{}"));
        assertSame(out.get(0), out.get(1));
        // A later enable answers from the cached token: the same token in a new object.
        assertEquals(((JSObject) out.get(0)).getString("token"), ((JSObject) out.get(2)).getString("token"));
    }

    @Test
    public void failedFetchRejectsCallerAndWaitersThenFetchesAgain() throws Exception {
        // Not idled, so the enable on the next line joins this fetch and both reject together; the
        // third enable fetches again and rejects too.
        plugin.enable(call(String.format(CONFIG, "sender")));
        enable("sender");
        enable("sender");
        String error = "getToken failed: INVALID_SENDER";
        assertEquals(List.of(error, error, error), out);
        FirebaseApp.clearInstancesForTest();
        plugin.enable(call("{}"));
        plugin.enable(call("{}"));
        // The two calls without config after the failure end the same way, so nothing from the
        // failed fetch is kept.
        assertEquals(out.get(3), out.get(4));
    }

    @Test
    public void enableWithoutCompleteConfigOrDefaultAppRejects() throws Exception {
        plugin.enable(call("{}"));
        // An apiKey of one space counts as missing config and gets the same rejection as no
        // config.
        plugin.enable(call(String.format(CONFIG, "42").replace("'k'", "' '")));
        String error = "enable failed: No Firebase config and no default app";
        assertEquals(List.of(error, error), out);
    }

    @Test
    public void topicCallsCheckEnabledBlankAndInvalidNames() throws Exception {
        plugin.subscribe(call(NEWS));
        plugin.unsubscribe(call(NEWS));
        enable("42");
        // Drops enable's token result at index 2, leaving the two not-enabled errors first.
        out.remove(2);
        plugin.subscribe(call("{'topic':' '}"));
        plugin.unsubscribe(call("{}"));
        // "a b" passes the blank check but fails the Firebase topic pattern, so that task's error
        // message reaches JS.
        plugin.subscribe(call("{'topic':'a b'}"));
        plugin.unsubscribe(call("{'topic':'a b'}"));
        idle();
        assertEquals(List.of("FCM not enabled", "FCM not enabled", "topic required", "topic required",
                "Invalid topic name: a b", "Invalid topic name: a b"), out);
        assertTrue(state().endsWith("[]}"));
    }
}
