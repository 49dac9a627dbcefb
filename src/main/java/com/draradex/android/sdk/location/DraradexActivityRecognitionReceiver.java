package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Causes {@link #onDetectedActivities(Context, DraradexDetectedActivities)}
 * to be invoked on the main thread.
 * <p>
 *   Here is a sample implementation.
 * </p>
 * <pre>
 *  public class SampleActivityRecognitionReceiver extends DraradexActivityRecognitionReceiver {
 *
 *      &#64;Override
 *      protected void onDetectedActivities(Context context, DraradexDetectedActivities payload) {
 *      }
 *  }
 * </pre>
 */
public abstract class DraradexActivityRecognitionReceiver extends BroadcastReceiver {

    /**
     * Invoked on the main thread.
     *
     * @param context Context for information about the current environment.
     * @param payload Contains the detected activities.
     */
    protected abstract void onDetectedActivities(Context context, DraradexDetectedActivities payload);

    /**
     * Checks the intent for detected activities and invokes
     * {@link #onDetectedActivities(Context, DraradexDetectedActivities)}.
     *
     * @param context Context for information about the current environment.
     * @param intent  The received intent that may contain detected activities.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {

        // Any exception from parsing or from the subclass callback is caught and logged here, so a
        // faulty payload or handler never escapes onReceive.
        try {
            DraradexDetectedActivities draradexDetectedActivities = DraradexDetectedActivities.fromIntent(intent);

            // fromIntent may return null when the intent carries no activities, and in that case
            // the callback is skipped.
            if (draradexDetectedActivities != null) {
                onDetectedActivities(context, draradexDetectedActivities);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, null, e);
        }
    }

    /**
     * The simple class name is used as the log tag for both printed and logged failures.
     */
    static final String TAG = DraradexActivityRecognitionReceiver.class.getSimpleName();
}
