/*
 * Handles a trigger made of several geofence markers, each of which keeps its own firing, reminder
 * and expiry state. ensureInitialized must run first: it gives each new marker its three request
 * codes and the ids of its study, survey and trigger. Most methods hand the work to each marker
 * and add only the end-date handling. geofence and its coords must be set before any of these
 * methods is called.
 */
package com.renraria.android3.triggers;

import android.content.Context;
import android.content.Intent;

import com.renraria.android3.RenraRiaApplication;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.service.objects.upstream.BackgroundEvent;
import com.renraria.android3.utilities.ActionTracker;
import com.renraria.android3.utilities.TriggerMemory;
import com.renraria.android3.utilities.UniqueIdGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class TriggerGeofence extends Trigger implements Serializable {
    public String icon;
    public GeofenceSettings geofence;

    static public class GeofenceSettings {
        public List<GeofenceMarker> coords;
    }

    @Override
    public void ensureInitialized(Context c, String studyId, String surveyId, boolean isTimeUse) {
        super.ensureInitialized(c, studyId, surveyId, isTimeUse);

        for (GeofenceMarker aCoord : this.geofence.coords) {
            // Codes are generated only when fireRequestCode is still 0, so markers that already
            // have codes keep them across repeated initialisation.
            if (aCoord.fireRequestCode == 0) {
                UniqueIdGenerator generator = UniqueIdGenerator.getInstance(c);
                aCoord.fireRequestCode = generator.getIntId();
                aCoord.remindRequestCode = generator.getIntId();
                aCoord.expireRequestCode = generator.getIntId();
            }

            // Ids are set on every call so that each marker can report against its parent.
            aCoord.studyId = studyId;
            aCoord.surveyId = surveyId;
            aCoord.triggerId = this._id;
        }

    }

    @Override
    public List<TriggerAdminService.TriggerNotificationInfo> getNotifications(Context c) {
        long now = System.currentTimeMillis();
        long endTS = timestampFromDateString(end);

        List<TriggerAdminService.TriggerNotificationInfo> notifs = new ArrayList<>();

        // Each marker builds its own entries from this trigger; the single end entry is added once
        // below.
        for (GeofenceMarker aMarker : this.geofence.coords) {
            List<TriggerAdminService.TriggerNotificationInfo> infos = aMarker.getNotifications(this);
            notifs.addAll(infos);
        }

        if (endTS > now) {
            notifs.add(infoForTypeWithDate("endTrigger", endTS));
        }

        return notifs;
    }

    @Override
    public void updateActiveState(Context c) {
        long now = System.currentTimeMillis();
        long endTS = timestampFromDateString(end);

        TriggerMemory memory = TriggerMemory.getInstance(c);

        // Past the end date, every active entry of this trigger for the study is removed,
        // whichever marker it came from, and each removal is logged with that marker's id.
        if (endTS < now) {
            List<ActiveTrigger> triggerList = memory.activeTriggerMap.get(studyId);
            if (triggerList != null) {
                // The ListIterator allows entries to be removed while the list is being walked.
                for (ListIterator<ActiveTrigger> iterator = triggerList.listIterator(); iterator.hasNext(); ) {
                    ActiveTrigger anActiveTrigger = iterator.next();
                    if (anActiveTrigger.triggerId.equals(this._id)) {
                        logEventWithGeofence(c, "trigger_end", endTS, anActiveTrigger.geoCoordId);
                        iterator.remove();
                    }
                }
            }
            return;
        }
        // we update each geofence marker
        for (GeofenceMarker aMarker : this.geofence.coords) {
            aMarker.updateActiveState(this, c);
        }

    }

    @Override
    public long getPassiveActivationTimestamp() {
        // Geofence activation has no fixed time, so 0 is returned.
        return 0;
    }

    @Override
    public long nextPassiveFireTime() {
        for (GeofenceMarker fence: geofence.coords) {
            // Returns now as soon as any marker reports that it may fire passively, otherwise -1.
            if (fence.nextPassiveFireTime())
                return System.currentTimeMillis();
        }

        return -1;
    }

    @Override
    public boolean passivelyActiveNow() {
        for (GeofenceMarker fence: geofence.coords) {
            if (fence.passivelyActiveNow(this.expiry))
                return true;
        }

        return false;
    }

    /**
     * Same as a plain event log, with the marker id added so the event can be matched to one
     * location.
     */
    protected void logEventWithGeofence(Context c, String action, long forTime, String geofenceId) {
        BackgroundEvent e = new BackgroundEvent();
        e.action = action;
        e.forTime = forTime;
        e.triggerId = this._id;
        e.surveyId = this.surveyId;
        e.studyId = this.studyId;
        e.geofenceId = geofenceId;

        ActionTracker.getInstance(c).logEvent(e);
    }

    protected void broadcastStateChangeWithGeofence(Context c, String action, String geofenceId) {
        Intent i = new Intent("MW_notifyTriggerAction");
        // The action passed in replaces the one given to the constructor, and setPackage keeps the
        // broadcast within the app.
        i.setAction(action);
        i.setPackage(RenraRiaApplication.PACKAGE_NAME);

        i.putExtra("MW_StudyIdKey", this.studyId);
        i.putExtra("MW_TriggerIdKey", this._id);
        i.putExtra("MW_GeofenceIdKey", geofenceId);
        c.sendOrderedBroadcast(i, null);
    }

    /**
     * Stamps only the first marker whose id matches; an unknown id changes nothing.
     */
    public void setLastOpenedOnLocation(String geofenceId) {
        for(GeofenceMarker fence : geofence.coords) {
            if(fence._id.equals(geofenceId)) {
                fence.lastOpened = System.currentTimeMillis();
                return;
            }
        }
    }
    public void setLastSubmittedOnLocation(String geofenceId) {
        for(GeofenceMarker fence : geofence.coords) {
            if(fence._id.equals(geofenceId)) {
                fence.lastSubmited = System.currentTimeMillis();
                return;
            }
        }
    }

    /**
     * Keeps markers not yet satisfied (dateSatisfied 0) or whose dateSatisfied is still in the
     * future.
     */
    public List<GeofenceMarker> fencesThatNeedMonitoring() {
        List<GeofenceMarker> report = new ArrayList<>();
        for (GeofenceMarker fence: geofence.coords) {
            if ((fence.dateSatisfied == 0) || fence.dateSatisfied > System.currentTimeMillis())
                report.add(fence);
        }


        return report;
    }
}
