// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: no push channel exists here.
// A host or test delivers a message by starting the service with an intent whose String extras are
// the message data (action com.google.firebase.MESSAGING_EVENT as the manifest declares,
// com.google.android.c2dm.intent.RECEIVE, or none); the service turns them into a RemoteMessage
// and hands it to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && (action == null || ACTION_RECEIVE.equals(action) || ACTION_MESSAGING_EVENT.equals(action))) {
            Bundle extras = intent.getExtras();
            // onMessageReceived is called on the main thread here, whereas Firebase calls it on a
            // background thread.
            onMessageReceived(new RemoteMessage(extras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each delivered message. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
