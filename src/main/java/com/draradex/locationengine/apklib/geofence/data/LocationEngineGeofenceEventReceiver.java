/*
 * Turns a Play services geofencing intent into a GeofencingEventData and rebroadcasts it within
 * the app process through LocalBroadcastManager. Only enter and exit transitions with at least one
 * triggering geofence produce a broadcast. Error events and other transitions send nothing. Each
 * request id loses its leading prefix, so listeners receive the shorter ids.
 */
package com.draradex.locationengine.apklib.geofence.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import com.draradex.locationengine.apklib.geofencing.model.GeofencingEventData;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class LocationEngineGeofenceEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent is never passed to fromIntent; it leaves event null and ends the method
		// without a broadcast.
		GeofencingEvent event = intent != null ? GeofencingEvent.fromIntent(intent) : null;

		if (event != null) {
			if (event.hasError()) {
				int errorCode = event.getErrorCode();
			} else {
				int transition = event.getGeofenceTransition();
				boolean ingress = transition == Geofence.GEOFENCE_TRANSITION_ENTER;
				boolean egress = transition == Geofence.GEOFENCE_TRANSITION_EXIT;
				// exit is true for either enter or exit, so any other transition skips
				// getTriggeringGeofences and leaves size at zero.
				boolean exit = ingress || egress;
				List<Geofence> geofences = exit ? event.getTriggeringGeofences() : null;
				int size = geofences != null ? geofences.size() : 0;

				if (size > 0) {
					String requestId;
					// 9 is the length of the "DRARADEX_" prefix. For example, "DRARADEX_home"
					// becomes "home".
					int offset = 9;

					List<String> geofenceIds = new ArrayList<String>(size);
					Iterator<Geofence> geofencesIterator = geofences.iterator();

					while (geofencesIterator.hasNext()) {
						Geofence geofence = geofencesIterator.next();
						requestId = geofence.getRequestId();

						// Ids without the prefix pass through unchanged, and each id keeps its
						// position from the triggering list.
						if (requestId.startsWith("DRARADEX_")) {
							requestId = requestId.substring(offset);
						}

						geofenceIds.add(requestId);
					}

					GeofencingEventData eventData = new GeofencingEventData();

					eventData.setTriggeringGeofenceIds(geofenceIds);
					eventData.setTriggeringLocation(EngineUtils.fromLocation("LocationEngineGeofenceEventReceiver", event.getTriggeringLocation()));
					eventData.setIngress(ingress);
					eventData.setEgress(egress);

					Objects.toString(eventData);

					// Listeners registered with LocalBroadcastManager for this action read the
					// data from the geofencingEventData extra.
					Intent i = new Intent("geofenceEvent03022017");
					i.putExtra("geofencingEventData", eventData);

					LocalBroadcastManager.getInstance(context).sendBroadcast(i);
				}
			}
		}
	}
}
