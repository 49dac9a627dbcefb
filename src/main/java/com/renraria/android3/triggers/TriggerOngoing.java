/*
 * Runs a trigger that stays active between its start and end dates, both parsed by
 * timestampFromDateString. getNotifications schedules fire and end notifications for whichever
 * bounds are still in the future. updateActiveState, using the shared TriggerMemory, activates the
 * trigger inside the window, and once the window is over it deactivates, logs and broadcasts the
 * end.
 */
package com.renraria.android3.triggers;

import android.content.Context;

import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.utilities.TriggerMemory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TriggerOngoing extends Trigger implements Serializable {

	/**
	 * When enabled with a non-empty list, this trigger is hidden while any listed trigger of the
	 * same study is active; a null or empty list means it is never hidden.
	 */
	static class VisibilitySettings implements Serializable {
		public boolean enabled;
		public List<TriggerIds> triggerIds;
	}

	static class TriggerIds implements Serializable {
		public String triggerId;
	}

	public VisibilitySettings visibilitySettings;

	@Override
	public List<TriggerAdminService.TriggerNotificationInfo> getNotifications(Context context) {
		List<TriggerAdminService.TriggerNotificationInfo> notifications = new ArrayList<TriggerAdminService.TriggerNotificationInfo>();
		long now = System.currentTimeMillis();
		long startTime = timestampFromDateString(start);
		long endTime = timestampFromDateString(end);

		// Only future bounds are scheduled, so with now between start and end the list holds just
		// endTrigger.
		if (now < startTime) {
			notifications.add(infoForTypeWithDate("fireTrigger", startTime));
		}
		if (now < endTime) {
			notifications.add(infoForTypeWithDate("endTrigger", endTime));
		}

		return notifications;
	}

	@Override
	public void updateActiveState(Context context) {
		long now = System.currentTimeMillis();
		long startTime = timestampFromDateString(start);
		long endTime = timestampFromDateString(end);

		TriggerMemory triggerMemory = TriggerMemory.getInstance(context);
		ActiveTrigger thisActiveTrigger = triggerMemory.getActiveTrigger(studyId, _id, false);
		boolean isActive = (thisActiveTrigger != null);

		// The window here includes start and excludes end; at now equal to end neither branch
		// runs, so deactivation waits for a later call with now past end.
		if (startTime <= now && endTime > now) {
			// ongoing trigger between start/end date
			activateOngoingTrigger(context, thisActiveTrigger, triggerMemory, startTime);

		} else if (isActive && endTime < now) {
			// ongoing trigger reached (after) its end date
			deactivate(thisActiveTrigger, triggerMemory);
			logEvent(context, "trigger_end", endTime);
			broadcastStateChange(context, "MW_notifyTriggerEnding");
		}
	}

	public void activateOngoingTrigger(Context context, ActiveTrigger thisActiveTrigger, TriggerMemory triggerMemory, long timestamp) {
		boolean isActive = (thisActiveTrigger != null);

		// hide this trigger while any of the listed triggers is active
		boolean needToHide = false;
		if (visibilitySettings != null && visibilitySettings.enabled && visibilitySettings.triggerIds != null && visibilitySettings.triggerIds.size() > 0) {
			for (TriggerIds triggerIds : visibilitySettings.triggerIds) {
				ActiveTrigger activeTriggerId = triggerMemory.getActiveTrigger(studyId, triggerIds.triggerId, false);
				if (activeTriggerId != null) {
					needToHide = true;
					break;
				}
			}
		}

		// Hiding only deactivates an active trigger, and activation happens only when inactive, so
		// repeated calls leave the state unchanged.
		if (needToHide) {
			if (isActive) {
				deactivate(thisActiveTrigger, triggerMemory);
			}
		} else if (!isActive) {
			activate(context, triggerMemory, timestamp);
		}
	}

	@Override
	public long nextPassiveFireTime() {
		long startTime = timestampFromDateString(start);
		// Returns -1 once start has passed, meaning there is no future passive fire time.
		if (startTime <= System.currentTimeMillis()) {
			return -1;
		} else {
			return startTime;
		}
	}

	@Override
	public boolean passivelyActiveNow() {
		long now = System.currentTimeMillis();
		long startTime = timestampFromDateString(start);
		long endTime = timestampFromDateString(end);

		// Unlike updateActiveState, this counts now equal to end as active.
		return (startTime <= now && now <= endTime);
	}

	@Override
	public long getPassiveActivationTimestamp() {
		return timestampFromDateString(start);
	}
}
