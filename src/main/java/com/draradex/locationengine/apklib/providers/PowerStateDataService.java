/*
 * Holds a partial wake lock between doStart and doStop so the CPU keeps running. On API 21 and
 * later it also obtains the UsageStatsManager.
 */
package com.draradex.locationengine.apklib.providers;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.app.usage.UsageStatsManager;

import app.location.engine.ServiceProvider;
import app.location.data.WakeLockDataService;

import java.util.Map;

public class PowerStateDataService extends WakeLockDataService<ServiceProvider> {

	PowerManager powerManager;
	/**
	 * Created lazily in doStart and dropped in doStop, so each start after a stop builds a new
	 * lock.
	 */
	PowerManager.WakeLock wakeLock;
	UsageStatsManager usageStatsManager;

	public PowerStateDataService(final Context context) {

		this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			this.usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		}
	}

	@Override
	protected void doStart(final Map<String, Object> sourceParams) {

		final UsageStatsManager usageStatsManager = this.usageStatsManager;

		if (usageStatsManager != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
			int bucket = usageStatsManager.getAppStandbyBucket();
		}

		final PowerManager powerManager = this.powerManager;

		if (powerManager != null) {

			if (this.wakeLock == null) {
				this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "k");
				// With reference counting off, repeated acquire calls from several doStart runs
				// are all undone by the single release in doStop.
				this.wakeLock.setReferenceCounted(false);
			}

			this.wakeLock.acquire();
		}
	}

	@Override
	protected void doStop(final Map<String, Object> sourceParams) {

		final PowerManager.WakeLock wakeLock = this.wakeLock;

		if (wakeLock != null) {
			wakeLock.release();
			// Nulled so the next doStart creates a fresh lock.
			this.wakeLock = null;
		}
	}

	@Override
	protected void onRelease() {
		this.powerManager = null;
		this.wakeLock = null;
		this.usageStatsManager = null;
	}
}
