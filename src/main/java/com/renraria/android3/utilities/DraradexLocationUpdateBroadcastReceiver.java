/*
 * Each non-null fix from the Draradex SDK is written to logcat, sent as an in-app local broadcast,
 * and then matched against the passive-tracking triggers of the user's studies. A fix with at
 * least one active trigger is stored through PassiveLocationMemory. Otherwise it is dropped and a
 * PassiveTrackingWorker run is queued.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;
import com.draradex.android.sdk.location.DraradexInVehicleLocation;
import com.draradex.android.sdk.location.DraradexInVehicleLocationUpdateReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives Draradex in-vehicle fixes, rebroadcasts each one locally as "inVehicleLocationUpdate",
 * and logs it as a location stamp tagged with the active passive triggers.
 */
public class DraradexLocationUpdateBroadcastReceiver extends DraradexInVehicleLocationUpdateReceiver
{

  @Override
  protected void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation inVehicleLocation)
  {
    // A null fix is ignored entirely: nothing is broadcast, stored or queued.
    if (inVehicleLocation != null) {
      String logMessage = "Lat: " + inVehicleLocation.getLatitude() + " Lon: " +  inVehicleLocation.getLongitude()
              + " Speed: " + inVehicleLocation.getSpeed() + " Accuracy: " + inVehicleLocation.getSpeed();

      Log.d("MWDraradex", logMessage);

      Intent updateIntent = new Intent();
      updateIntent.setAction("inVehicleLocationUpdate");
      // Listeners registered for this action inside the app read the fix from the
      // "inVehicleLocation" extra; a local broadcast never leaves the process.
      updateIntent.putExtra("inVehicleLocation", inVehicleLocation);

      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
      localBroadcastManager.sendBroadcast(updateIntent);

      logLocation(inVehicleLocation, context);
    }
  }

  /**
   * Uses the same trigger matching as the runner service's logLocation but with no login check.
   * The stamp gets only time, sources and age, not altitude, bearing, accuracy or discontinuous.
   * Example: a geofence trigger with two active markers yields two sources.
   */
  private void logLocation(DraradexInVehicleLocation location, Context context) {
    List<SensorStampSource> triggerActions = new ArrayList<>();

    StudyMemory sm = StudyMemory.getInstance(context);

    List<Study> studies = new ArrayList<>(sm.getMyFullStudies());
    for (Study study : studies) {
      if (study.passiveTracking != null) {
        for (Trigger trigger : study.passiveTracking.triggers) {

          trigger.ensureInitialized(context, study._id, "Passive_Trigger_ID", false);

          if (trigger.passivelyActiveNow()) {

            if (trigger instanceof TriggerGeofence) {
              for (GeofenceMarker marker : ((TriggerGeofence) trigger).geofence.coords) {
                //It might be true that the trigger has activated, but the marker has (mostly) passed...
                if (marker.passivelyActiveNow(trigger.expiry)) {
                  SensorStampSource source = new SensorStampSource();
                  source.studyId = study._id;
                  source.triggerId = trigger._id;
                  source.geofenceId = marker._id;
                  source.timestamp = marker.getPassiveActivationTimestamp();
                  source.holdPosition = false;

                  triggerActions.add(source);
                }
              }
            } else {
              SensorStampSource source = new SensorStampSource();
              source.studyId = study._id;
              source.triggerId = trigger._id;
              source.timestamp = trigger.getPassiveActivationTimestamp();
              source.holdPosition = false;

              triggerActions.add(source);
            }
          }
        }
      }
    }

    LocationStamp stamp = new LocationStamp(location);
    stamp.time = location.getTime();
    stamp.sources = triggerActions;
    // Now minus fix time in ms, so a fix timed 1,000 ms ago gives 1000.
    stamp.age = System.currentTimeMillis() - location.getTime();
    // An untagged fix is discarded; the unique "check_location_tracking" work with REPLACE cancels
    // any unfinished run of that name and queues a fresh PassiveTrackingWorker.
    if (triggerActions.size() > 0) {
      PassiveLocationMemory pm = PassiveLocationMemory.getInstance(context);
      pm.logLocationStamp(stamp);
    } else {
      WorkManager workManager = WorkManager.getInstance(context);
      OneTimeWorkRequest runLocationTrackingOnceWorkRequest = new OneTimeWorkRequest.Builder(PassiveTrackingWorker.class).build();
      workManager.beginUniqueWork("check_location_tracking", ExistingWorkPolicy.REPLACE, runLocationTrackingOnceWorkRequest).enqueue();
    }
  }
}
