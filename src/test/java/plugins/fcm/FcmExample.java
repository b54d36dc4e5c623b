/*
 * Drives FcmPlugin under Robolectric as a host app would. It loads the plugin on a fresh Activity,
 * then reads the calls file line by line. For each line it finds the public FcmPlugin method named
 * by the first word, builds a PluginCall from the rest of the line as JSON, and invokes it. After
 * every line, playAndroid runs pending main-looper work, starts the services that were asked for
 * and grants any new permission request, so results and events print before the next line runs.
 */
package plugins.fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Plays the host app: runs each "method {json}" line of -Dcalls through FcmPlugin and prints what JS gets. */
@RunWith(RobolectricTestRunner.class)
public class FcmExample {
    /**
     * Event names that already have a printing listener; without the set, a second listener on a
     * name would print each event twice.
     */
    private final Set<String> events = new HashSet<>();
    private FcmPlugin plugin;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new FcmPlugin();
        plugin.setBridge(new Bridge(activity));
        plugin.load();
        // fcmToken is heard from the start, so tokens sent by enable or by the messaging service
        // print even when no line names that event.
        listen("fcmToken");

        // The permission request granted last, kept so that later lines, which see the same
        // request object again, do not answer it twice.
        ShadowActivity.PermissionsRequest answered = null;
        int id = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String name = line.split("\\s+", 2)[0];
            try {
                // A line with no text after the name runs with an empty object; e.g. "getState"
                // gives name getState and data {}.
                JSObject data = new JSObject(line.length() > name.length() ? line.substring(name.length()) : "{}");
                Method method = FcmPlugin.class.getMethod(name, PluginCall.class);
                // Public methods that take a PluginCall but lack @PluginMethod are refused like
                // unknown names.
                if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(name);
                // The event is listened to before the call runs, so an event the call sends at
                // once is printed.
                if (data.getString("event") != null) listen(data.getString("event"));
                // Call ids count up from 1; the receiver may print later, once the looper or a
                // service settles the call.
                method.invoke(plugin, new PluginCall(String.valueOf(++id), data, (result, error) ->
                        System.out.println(name + " -> " + (error == null ? "resolve " + result : "reject " + error))));
            } catch (Exception e) {
                // An unknown name, bad JSON or an exception thrown inside the method is printed
                // and the line is skipped; the Android step below still runs.
                System.out.println(line + " : can't run: " + e);
            }
            answered = playAndroid(activity, answered);
        }
    }

    private void listen(String event) {
        if (events.add(event)) plugin.addListener(event, data -> System.out.println("event " + event + " " + data));
    }

    /** Runs the main looper, starts the services asked for and grants a new permission request. */
    private ShadowActivity.PermissionsRequest playAndroid(Activity activity, ShadowActivity.PermissionsRequest answered)
            throws Exception {
        Application app = activity.getApplication();
        // Idling first lets posted tasks finish, and these may start the services or request the
        // permissions handled below.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every recorded startService intent, resolving each through the manifest to its
        // class and running create then onStartCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length]; // 0: PERMISSION_GRANTED
            // Both steps are needed: the shadow grant makes later permission checks pass, and the
            // callback settles the call waiting on the request.
            plugin.handleRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        return request;
    }
}
