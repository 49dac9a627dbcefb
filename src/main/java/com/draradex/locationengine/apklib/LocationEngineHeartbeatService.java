/*
 * Runs a short foreground companion to LocationEngineService, driven by two intent actions. A
 * HEARTBEAT start puts this service in the foreground with the registered factory's notification
 * and passes the heartbeat, with its process-killed flag, on to LocationEngineService. A SHUTDOWN
 * start either stops at once or polls the running services once a second on a dedicated
 * HandlerThread until both services run in the foreground, then drops its own notification and
 * stops. Polling also ends when either service is missing from the list or after 60 seconds.
 */
package com.draradex.locationengine.apklib;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import java.util.List;

/**
 * <p>Foreground helper that forwards heartbeats to the location engine service and handles its shutdown.</p>
 */
public class LocationEngineHeartbeatService extends Service {
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		LocationEngineBase base = LocationEngineBase.instance;
		NotificationFactory factory = (base != null) ? base.notificationFactory : null;

		// Without a registered base and notification factory every action is ignored.
		if ((base == null) || (factory == null)) {
			return START_NOT_STICKY;
		}

		String action = (intent != null) ? intent.getAction() : null;

		if ("LocationEngineServiceaction.HEARTBEAT".equals(action)) {
			Notification notification = factory.createLocationEngineNotification(this);

			// With no notification the heartbeat is not forwarded.
			if (notification != null) {
				startForeground(factory.createLocationEngineNotificationId(this), notification);

				Intent serviceIntent = new Intent(this, LocationEngineService.class);
				serviceIntent.setAction("LocationEngineServiceaction.HEARTBEAT");
				serviceIntent.putExtra("LocationEngineServiceextra.PROCESS_KILLED", intent.getBooleanExtra("LocationEngineServiceextra.PROCESS_KILLED", false));
				startService(serviceIntent);
			}
		} else if ("LocationEngineServiceaction.SHUTDOWN".equals(action)) {
			// NOW is true when LocationEngineService found no active modules.
			if (intent.getBooleanExtra("LocationEngineServiceextra.NOW", false)) {
				stopForeground(true);
				stopSelf();
			} else {
				final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				final String engineServiceClassName = LocationEngineService.class.getName();
				final String heartbeatServiceClassName = LocationEngineHeartbeatService.class.getName();
				final String engineServicePackageName = this.getPackageName();
				// Start of the 60-second window; it also keeps each polling thread's name
				// distinct.
				final long ts = System.currentTimeMillis();
				final HandlerThread handlerThread = new HandlerThread("LocationEngineHeartbeatServiceShutdownThread" + ts);
				handlerThread.start();
				final Handler handler = new Handler(handlerThread.getLooper()) {
					@Override
					public void handleMessage(Message message) {
						List<RunningServiceInfo> infoList = activityManager.getRunningServices(Integer.MAX_VALUE);
						int infoCount = (infoList != null) ? infoList.size() : 0;
						boolean done = false;
						int[] engineServiceFg = null;
						int[] heartbeatServiceFg = null;

						if (infoCount > 0) {
							for (int i = 0; i < infoCount; i++) {
								RunningServiceInfo info = infoList.get(i);
								ComponentName name = info.service;
								String packageName = name.getPackageName();

								if (!engineServicePackageName.equals(packageName)) {
									continue;
								}

								String className = name.getClassName();

								if (engineServiceClassName.equals(className)) {
									// One-element arrays: null means the service was not listed,
									// and [0] is 1 when it runs in the foreground.
									engineServiceFg = new int[]{info.foreground ? 1 : 0};
								} else if (heartbeatServiceClassName.equals(className)) {
									heartbeatServiceFg = new int[]{info.foreground ? 1 : 0};
								}

								if ((engineServiceFg != null) && (heartbeatServiceFg != null)) {
									if ((engineServiceFg[0] == 1) && (heartbeatServiceFg[0] == 1)) {
										// both services are in the foreground, release the heartbeat notification
										stopForeground(true);
										done = true;
										break;
									} else {
										// One of them is not yet in the foreground: stop scanning
										// and let the timing check below decide.
										break;
									}
								}
							}
						}

						// stop when a service is missing or after waiting 60 seconds, otherwise poll again
						if (!done) {
							if ((engineServiceFg == null) || (heartbeatServiceFg == null)) {
								done = true;
							} else {
								// Example: a poll 61 seconds after ts ends polling and drops the
								// notification only if this service is still in the foreground;
								// earlier polls reschedule one second later.
								if (System.currentTimeMillis() - ts <= 60000L) {
									this.sendEmptyMessageDelayed(0, 1000L);
								} else {
									done = true;

									if (heartbeatServiceFg[0] == 1) {
										stopForeground(true);
									}
								}
							}
						}

						if (done) {
							// Ends this shutdown's thread so no looper is left running.
							handlerThread.quit();
							stopSelf();
						}
					}
				};

				handler.sendEmptyMessage(0);
			}
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; only started through intents.
		return null;
	}
}
