/*
 * Holds an id, a numeric timestamp and a geofence id for a trigger.
 */
package com.renraria.android3.service.objects.upstream.Submission;

import java.io.Serializable;

public class TriggeredInfo implements Serializable {

	public String id;
	public long timestamp;

	public String geofenceId;
}
