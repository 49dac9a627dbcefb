/*
 * Logs each broadcast it receives and obtains the location provider API instance; it does nothing
 * else.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * App-level receiver for boot completed broadcasts.
 * <p>
 *     Enabled while a {@link DraradexLocationProviderApi} instance lives; recreates it after a
 *     reboot.
 * </p>
 */
public class DraradexLocationProviderApiBootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Logs at verbose level. The intent's action is not checked, and the instance obtained
        // next is not kept.
        Log.v(TAG, "onReceive");

        // Declared for BOOT_COMPLETED only.
        DraradexLocationProviderApi.getInstance(context);
    }

    /**
     * The fully qualified class name, used as the log tag.
     */
    static final String TAG = DraradexLocationProviderApiBootCompletedReceiver.class.getName();
}
