// Stand-in for Firebase Crashlytics: no crash-report server is reachable. Log lines go to the
// Android log (tag "Crashlytics"), tagged with the user id set last.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;

    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            // The instance is made without a FirebaseApp, unlike Firebase, whose getInstance
            // throws until the default app is initialized.
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        String user = userId;
        Log.i(TAG, user == null ? String.valueOf(message) : "[" + user + "] " + message);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}
