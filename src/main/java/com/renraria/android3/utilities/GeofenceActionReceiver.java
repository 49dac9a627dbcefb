/*
 * Receives geofence transition broadcasts and marks the matching trigger locations as satisfied.
 * Each triggering fence is looked up in a map of set geofences kept as JSON in shared preferences.
 * Passive markers are dropped; for active ones, justSatisfied is called on the trigger's matching
 * coordinate when now lies in the trigger's start–end window. Afterwards the map and TriggerMemory
 * are saved, and a TriggerAdminService work request with action "updateTriggerSchedule" is
 * enqueued. A null intent is only logged to Crashlytics.
 */
package com.renraria.android3.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.TriggerGeofence;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class GeofenceActionReceiver extends BroadcastReceiver {
    private static final String TAG = GeofenceActionReceiver.class.getSimpleName();

    private TriggerMemory triggerMemory;

    /**
     * Loaded from preferences at the start of each onReceive and written back at its end;
     * handleGeofence removes the entries it consumes.
     */
    private HashMap<String, GeofenceMarker> setFences;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "$$$$$$$$ GEOFENCE ACTION RECEIVER STARTING $$$$$$$$");
        if (intent != null){
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // The triggering fences can be null. The loops then do nothing, but the map and memory
            // are still saved and the schedule update is still enqueued.
            List<Geofence> ed = event.getTriggeringGeofences();
            if (ed != null){
                Log.d(TAG, "triggered " + ed.size() + " fences");
                for (Geofence f : ed){
                    Log.d(TAG, "Triggered = " + f.getRequestId());
                }
            }

            this.triggerMemory = TriggerMemory.getInstance(context);
            // Both fields must be set before handleGeofence runs, since it reads them.
            this.setFences = loadSetGeofences(context);

            if (ed != null) {
                for (Geofence geofence : ed) {
                    this.handleGeofence(geofence, context);
                }
            }

            // Saved after the loop so that removals made by handleGeofence persist; otherwise the
            // same markers would stay in the stored map and be handled again on the next event.
            updateSetGeofences(this.setFences, context);
            triggerMemory.saveChanges(context);
            WorkManager wm = WorkManager.getInstance(context);
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("action", "updateTriggerSchedule");
            wm.enqueue(new OneTimeWorkRequest.Builder(TriggerAdminService.class).setInputData(dataBuilder.build()).build());
        } else{
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            UserController userController = UserController.getInstance(context);

            crashlytics.log("GEOFENCING EVENT WITH NO INTENT");
            crashlytics.log(userController.get().email);
            Log.d(TAG, "ISSUE!! GEOFENCING EVENT WITH NO INTENT");
        }

    }

    /**
     * Parses the ISO 8601 form in the device's default zone. A trailing ".000Z" is stripped, so
     * that Z is not treated as UTC; other fractions and zone suffixes are read as written.
     */
    private long timestampFromDateString(String dateString) {
        DateTimeFormatter dateStringFormat = ISODateTimeFormat.dateTimeParser().withLocale(Locale.getDefault());
        DateTime triggerDate;
        if (dateString.contains(".000Z")) {
            triggerDate = dateStringFormat.parseDateTime(dateString.replace(".000Z", ""));
        }
        else {
            triggerDate = dateStringFormat.parseDateTime(dateString);
        }
        return triggerDate.getMillis();
    }

    private void handleGeofence(Geofence geofence, Context context) {
        // This request id is ignored here and never touches the map.
        if (geofence.getRequestId().equals("RECALCULATE_NEAREST_FENCES")) { return; }
        String geofenceId = geofence.getRequestId();
        GeofenceMarker setFence = (GeofenceMarker) this.setFences.get(geofenceId);
        if (setFence != null) {
            Log.d(TAG, "Handling geofence event for " + setFence.subType + " S/S/T/G = " + setFence.studyId + "/" + setFence.surveyId + "/" + setFence.triggerId + "/" + geofenceId);
            // Passive markers are only removed from the map; no trigger is looked up or satisfied.
            if (setFence.isPassiveTrigger != null && setFence.isPassiveTrigger == true) {
                this.setFences.remove(geofence.getRequestId());
            }
            else {
                TriggerGeofence _t = (TriggerGeofence) triggerMemory.getTriggerById(setFence.triggerId);
                if (_t != null) {
                    long startTimestamp = this.timestampFromDateString(_t.start);
                    long endTimestamp = this.timestampFromDateString(_t.end);
                    long now = System.currentTimeMillis();
                    // The window is inclusive: with start 1000 and end 2000 ms, now 2000 qualifies
                    // and 2001 does not. Outside the window the marker stays in the map.
                    if (now >= startTimestamp && now <= endTimestamp) {
                        boolean found = false;
                        // Every coordinate with a matching id is satisfied, not only the first;
                        // the marker leaves the map only if at least one matched.
                        for (GeofenceMarker marker : _t.geofence.coords) {
                            if (marker._id.equals(geofenceId)) {
                                marker.justSatisfied();
                                found = true;
                            }
                        }
                        if (found) {
                            this.setFences.remove(geofence.getRequestId());
                        }
                    }
                }
            }
        }
    }

    // Loading
    private HashMap<String, GeofenceMarker> loadSetGeofences(Context context){
        SharedPreferences mwCachedPrefs = context.getSharedPreferences("MWallSetNotificationsPrefsKey", 0);
        String jsonHash = mwCachedPrefs.getString("MW_all_set_geofences_key", null);
        // If no hash or locations found, create a fresh one
        if(jsonHash != null){
            Gson gson = new GsonBuilder().create();

            return gson.fromJson(jsonHash, new TypeToken<HashMap<String, GeofenceMarker>>(){}.getType());
        } return new HashMap<>();
    }

    private void updateSetGeofences(HashMap<String, GeofenceMarker> allSetFences, Context context){
        SharedPreferences mwCachedPrefs = context.getSharedPreferences("MWallSetNotificationsPrefsKey", 0);
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(allSetFences);
        SharedPreferences.Editor editor = mwCachedPrefs.edit();
        // apply writes to disk asynchronously, while the in-memory preferences show the new JSON
        // at once.
        editor.putString("MW_all_set_geofences_key", json).apply();
    }


}
