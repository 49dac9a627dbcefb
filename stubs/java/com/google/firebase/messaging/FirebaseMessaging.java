// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no Google server is called. The
// registration token is made locally (random) on first request and kept in the app's shared
// preferences, so every later getToken() in this install returns the same token.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {

    static final String PREFS = "com.google.firebase.messaging.standin";
    static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Needs FirebaseApp.initializeApp to have run (as the real one does). */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** The stored token, made and stored first if there is none yet. */
    public Task<String> getToken() {
        try {
            // The task is already complete when it is returned, whereas Firebase's completes
            // later, after a server round trip.
            return Tasks.forResult(getOrCreateToken());
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private synchronized String getOrCreateToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] id = new byte[16];
            byte[] secret = new byte[96];
            SecureRandom random = new SecureRandom();
            random.nextBytes(id);
            random.nextBytes(secret);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            token = Base64.encodeToString(id, flags) + ":" + Base64.encodeToString(secret, flags);
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
