package com.draradex.android.sdk.location;

import android.app.Notification;
import android.content.Context;

import com.draradex.locationengine.apklib.NotificationFactory;

/**
 * Override to provide a custom foreground service notification.
 *
 */
public abstract class DraradexNotificationFactory implements NotificationFactory {
	/**
	 * override to provide custom notification
	 *
	 * @return a notification
	 */
	protected abstract Notification createForegroundNotification(Context context);

	/**
	 * override to provide custom notificationId
	 *
	 * @return custom notificationId or 0
	 */
	protected int createForegroundNotificationId(Context context) {
		return 0;
	}

	/**
	 * Final bridges from the engine's NotificationFactory to the protected hooks, so subclasses
	 * override only those hooks.
	 */
	@Override
	public final Notification createLocationEngineNotification(Context context) {
		// If this returns null, both engine services skip startForeground.
		return createForegroundNotification(context);
	}

	@Override
	public final int createLocationEngineNotificationId(Context context) {
		return createForegroundNotificationId(context);
	}
}
