// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common): Firebase is not
// served here and its cloud services are not reachable. It only remembers the application context
// so that the other Firebase stand-ins (messaging) can keep their state in the app's preferences.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Creates the default app on the first call; later calls return the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context app = context.getApplicationContext();
            // No options are read, so an app is always made, whereas Firebase's initializeApp
            // gives null when the app's resources hold no Firebase options.
            defaultApp = new FirebaseApp(app != null ? app : context);
        }
        return defaultApp;
    }

    /** The default app; throws while initializeApp has not been called in this process. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
