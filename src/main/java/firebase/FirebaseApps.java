package firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.util.List;

/** The plugin's access to the default FirebaseApp, handed on to firebase-common. */
public final class FirebaseApps {
    private FirebaseApps() {}

    public static List<FirebaseApp> getApps() {
        // FirebaseApp.getApps reads its own registry, not the context.
        return FirebaseApp.getApps(null);
    }

    /** @throws IllegalStateException when no default app exists */
    public static FirebaseApp getInstance() {
        return FirebaseApp.getInstance();
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return FirebaseApp.initializeApp(context, options.options);
    }

    /** Initializes the default app from the app's resources; null when they hold no Firebase values. */
    public static FirebaseApp initializeDefaultApp(Context context) {
        return FirebaseApp.initializeApp(context);
    }
}
