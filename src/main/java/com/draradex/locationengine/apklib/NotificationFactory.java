package com.draradex.locationengine.apklib;

import android.app.Notification;
import android.content.Context;

/**
 * Creates engine {@link Notification}s and int ids.
 * 
 */
public interface NotificationFactory
{
    /**
     * Implementations may return null, which the default factory treats as use the built-in
     * notification.
     */
    public Notification createLocationEngineNotification(Context context);
    
    /**
     * Returning 0 means no preference, and the default id is used.
     */
    public int createLocationEngineNotificationId(Context context);
}
