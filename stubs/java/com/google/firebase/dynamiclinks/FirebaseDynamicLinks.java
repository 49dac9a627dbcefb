// Stand-in for Firebase Dynamic Links: Google has shut the service, so no link can be resolved.
// getDynamicLink always completes successfully with no link data (null).
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            // The instance is made without a FirebaseApp, unlike Firebase, whose getInstance
            // throws until the default app is initialized.
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    /** No link is found for any intent: the task yields null. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Tasks.forResult(null);
    }
}
