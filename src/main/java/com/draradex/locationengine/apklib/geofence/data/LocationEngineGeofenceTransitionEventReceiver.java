/*
 * Converts an activity transition result from Play services into an ActivityEventDataArray and
 * rebroadcasts it within the app process with LocalBroadcastManager. Each transition event is
 * converted by EngineUtils.toActivityTransition in list order. The whole array is stamped with one
 * wall-clock time. A null intent, a missing result or an empty event list sends nothing.
 */
package com.draradex.locationengine.apklib.geofence.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import app.location.event.ActivityEventData;
import app.location.event.ActivityEventDataArray;

import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class LocationEngineGeofenceTransitionEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean validEvent = intent != null;
		ActivityTransitionResult result = validEvent ? ActivityTransitionResult.extractResult(intent) : null;
		List<ActivityTransitionEvent> events = result != null ? result.getTransitionEvents() : null;
		int size = events != null ? events.size() : 0;

		ActivityEventDataArray transitionEvent = null;

		if (size > 0) {
			long timestamp = 0;
			ArrayList<ActivityEventData> activityEvents = new ArrayList<ActivityEventData>();

			// elapsedRealtimeNanos needs API 17, so on older devices the batch is stamped with the
			// time it was received.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				long currentTimeMillis = System.currentTimeMillis();
				long elapsedRealTimeNanos = SystemClock.elapsedRealtimeNanos();
				long et;

				for (int i = 0; i < size; i++) {
					ActivityTransitionEvent event = events.get(i);
					// Converts the event's time since boot into wall-clock time by subtracting its
					// age from now. For example, with now at 1,000,000 ms, the clock at
					// 5,000,000,000 ns and the event at 3,000,000,000 ns, the age is 2,000 ms, so
					// et is 998,000.
					et = currentTimeMillis - TimeUnit.NANOSECONDS.toMillis(elapsedRealTimeNanos - event.getElapsedRealTimeNanos());

					// Keeps the largest et, so the array carries the time of its newest event.
					if (timestamp == 0 || timestamp < et) {
						timestamp = et;
					}

					activityEvents.add(EngineUtils.toActivityTransition(events.get(i)));
				}
			} else {
				timestamp = System.currentTimeMillis();

				for (int i = 0; i < size; i++) {
					activityEvents.add(EngineUtils.toActivityTransition(events.get(i)));
				}
			}

			transitionEvent = new ActivityEventDataArray();

			transitionEvent.setEvents(activityEvents);
			transitionEvent.setTimestamp(timestamp);
		}

		if (transitionEvent != null) {
			Objects.toString(transitionEvent);

			// Listeners for this action read the array from the geofenceTransitionEventDataArray
			// extra.
			Intent i = new Intent("geofenceTransitionEvent07302003");
			i.putExtra("geofenceTransitionEventDataArray", transitionEvent);

			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
	}
}
