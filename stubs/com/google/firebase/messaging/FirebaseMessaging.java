// Stand-in for the Firebase Cloud Messaging client (see README).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Pattern;

/** The messaging client of the default FirebaseApp: its token, auto-init flag and topics. */
public class FirebaseMessaging {
    static final String EXTRA_TOKEN = "token";
    private static final Pattern TOPIC = Pattern.compile("(/topics/)?[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging instance;

    private final FirebaseApp app;
    private final SharedPreferences prefs;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
        prefs = app.getApplicationContext()
                .getSharedPreferences("FirebaseMessaging." + app.getPersistenceKey(), Context.MODE_PRIVATE);
    }

    /** @throws IllegalStateException when no default FirebaseApp exists */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
        prefs.edit().putBoolean("autoInit", enable).apply();
    }

    /** This instance's token for the app's sender, made once and kept; a new one goes to the messaging service. */
    public Task<String> getToken() {
        // The real client gets the token from the FCM server; this stub makes one from a random
        // UUID and the sender id, and fails any sender that is not all digits.
        String sender = app.getOptions().getGcmSenderId();
        if (sender == null || !sender.matches("[0-9]+")) {
            return Tasks.forException(new IOException("INVALID_SENDER"));
        }
        String key = "token." + sender;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + sender;
            prefs.edit().putString(key, token).apply();
            Context context = app.getApplicationContext();
            context.startService(new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_TOKEN, token));
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        // This stub only checks the name; the real client also subscribes the instance on the
        // server.
        return checkTopic(topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return checkTopic(topic);
    }

    private static Task<Void> checkTopic(String topic) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        return Tasks.forResult(null);
    }
}
