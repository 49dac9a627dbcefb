package com.draradex.locationengine.apklib.geofence;

import app.geofence.LocationEngineGeofenceService;

import android.os.Build;

public class DefaultIntervalConfig extends LocationEngineGeofenceService {

	public DefaultIntervalConfig() {
		// the first interval is shorter on API level 21 and later
		super(
				Build.VERSION.SDK_INT >= 21 ? 15000L : 20000L,
				10000L
		);
	}
}
