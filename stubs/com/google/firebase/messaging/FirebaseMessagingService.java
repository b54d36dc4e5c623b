// Stand-in for the Firebase Cloud Messaging client (see README).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's messaging service: FirebaseMessaging hands it each new token through startService. */
public class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent == null ? null : intent.getStringExtra(FirebaseMessaging.EXTRA_TOKEN);
        // Only a token extra is handled; the real service also hands messages to
        // onMessageReceived.
        if (token != null) onNewToken(token);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
