/*
 * Forwards each new FCM registration token from the messaging service to FcmPlugin as a payload
 * with one "token" field.
 */
package plugins.fcm;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmMessagingService extends FirebaseMessagingService {
    @Override
    public final void onNewToken(String token) {
        JSObject payload = new JSObject();
        payload.put("token", token);
        FcmPlugin.emitFromService(payload);
    }
}
