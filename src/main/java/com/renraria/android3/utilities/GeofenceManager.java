package com.renraria.android3.utilities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.BackgroundEvent;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Worker that registers the geofences that need monitoring with the system.
 */
public class GeofenceManager extends Worker {
    private static final String TAG = GeofenceManager.class.getSimpleName();

    /**
     * Cap on registered fences. When more are collected, the nearest 89 are kept and the last slot
     * holds the recalculation boundary fence.
     */
    public static final int MAX_NUMBER_OF_FENCES = 90;
    /**
     * Id of the synthetic boundary fence. It is never logged as set or unset, so it stays apart
     * from real trigger fences.
     */
    public static final String RECALCULATE_BOUNDARY_FENCE = "RECALCULATE_NEAREST_FENCES";

    private static final int RADIUS_OF_THE_EARTH = 6371000;
    /**
     * Fixed request code, so every call targets the same broadcast PendingIntent, and
     * FLAG_UPDATE_CURRENT reuses it rather than creating a new one.
     */
    private static final int REQUEST_CODE = -384;


    private GeofencingClient mGeofencingClient;

    private FusedLocationProviderClient fusedLocationProviderClient = null;


    //TODO: Break this into a different class
    public static final String ALL_SET_FENCES = "MW_all_set_geofences_key";




    public GeofenceManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        /// This is the main method we use to kick off all the work in our service
        Context context = getApplicationContext();

        Log.d(TAG, "----- Starting Geofence Manager Service! -----");

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        mGeofencingClient = LocationServices.getGeofencingClient(context);
        HashMap<String, GeofenceMarker> allSetFences = loadSetGeofences(context);
        // Any registration happens asynchronously after doWork returns success, so the worker
        // result does not reflect whether fences were actually added.
        refreshGeofences(allSetFences);

        finishRequest();
        return Result.success();
    }

    private void finishRequest(){
        Log.d(TAG, "----- Finishing Geofence Manager Service! -----");

    }

    /**
     * Timestamp from Date string.
     * @param dateString YYYY-MM-DD'T'HH.MM.SS.mmm'Z'
     */
    private long timestampFromDateString(@NonNull String dateString){
        // The ISO 8601 form is parsed, including fractional seconds and a zone suffix. A ".000Z"
        // suffix is stripped first.
        @SuppressLint("SimpleDateFormat") DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
        // A time without a zone suffix is read in the device's zone, as Trigger reads the same
        // strings.
        formatter = formatter.withLocale(Locale.getDefault());
        if (dateString.contains(".000Z")) {
            dateString = dateString.replace(".000Z", "");
        }
        // TODO: Why does this dateString parse issue with withOffsetParsed() ?
        return formatter.parseDateTime(dateString).getMillis();
    }

    // MAIN WORK FOR THE GEOFENCE HAPPENS IN HERE
    private void refreshGeofences(HashMap<String, GeofenceMarker> allSetFences){
        Log.d(TAG, "ALL SET FENCES: "+allSetFences.size());
        List<GeofenceMarker> fencesToSet = collectFences();
        Log.d(TAG, "Refreshing Geofences. Fences to Set: " + fencesToSet.size());
        // Only the over-limit path needs a location. With 90 or fewer fences, all are set and no
        // boundary fence is added.
        if(fencesToSet.size() > MAX_NUMBER_OF_FENCES){
            // If we get too many geofences, just take the nearest 90 relative to the current location
            getAndSetClosestFences(fencesToSet, allSetFences);
        }
        else {
            // few enough, just set all the geofences
            setClosestFences(fencesToSet, allSetFences);
        }

    }



    //////////////////////////////////////////////////////////////
    //****************************************************************************************************************
    ///                          ///// SET THE GEOFENCE WITHOUT CLEARING ALL FIRST
    //****************************************************************************************************************////

    private void setClosestFences(List<GeofenceMarker> allClosestFences, HashMap<String, GeofenceMarker> allSetFences){

        // A null list comes from closestFencesResult when no last location exists. In that case
        // nothing is added or removed, and the stored set stays as it was.
        if(allClosestFences != null) {

            // make a map of the fences we want to set:
            HashMap<String, GeofenceMarker> fencesToSetMap = new HashMap<>();
            for(GeofenceMarker closeFence: allClosestFences){
                fencesToSetMap.put(closeFence._id, closeFence);
            }


            // go through all already set fences
            // determine which of those are still in the list after the geofence has been regenerated:
            List<GeofenceMarker> geofencesToClear = new ArrayList<>();
            for (String geofenceId : allSetFences.keySet()) {
                GeofenceMarker setFence = allSetFences.get(geofenceId);
                if(setFence != null) {
                    // A fence counts as already set only if both its id matches and matches()
                    // agrees. A changed fence with the same id is removed and then re-added.
                    GeofenceMarker fenceToStillSetFromCurrentList = findGeofenceInMap(setFence, fencesToSetMap);
                    if (fenceToStillSetFromCurrentList != null) {
                        // REMOVE IT FROM THE TO SET LIST
                        // IT'S ALREADY BEEN ADDED
                        Log.d(TAG, "Removing fence for " + fenceToStillSetFromCurrentList._id + " from 'ToSetMap' because already set");
                        fencesToSetMap.remove(fenceToStillSetFromCurrentList._id);

                    } else {
                        // SOMEHOW THIS FENCE WAS SET BEFORE, BUT NOT ANY MORE
                        // WE NEED TO STOP MONITORING IT
                        Log.d(TAG, "Adding fence for " + setFence._id + " to 'ToStopMon...'" + " because already set");

                        geofencesToClear.add(setFence);
                    }
                }
            }

            List<String> geofenceIDsToRemove = new ArrayList<>();
            for (GeofenceMarker markerToClear : geofencesToClear) {
                if (!markerToClear._id.equals(RECALCULATE_BOUNDARY_FENCE)) {
                    logEvent("unset_geofence", markerToClear);
                }
                Log.d(TAG, "-- Geofence (" + markerToClear.subType + ") " + markerToClear._id + "   Study/Survey/trigger = " + markerToClear.studyId + "/" + markerToClear.surveyId + "/" + markerToClear.triggerId + "  radius = " + markerToClear.radius);
                geofenceIDsToRemove.add(markerToClear._id);
                // Removing the entry here makes allSetFences hold only the fences that are kept,
                // and addFences then adds the new ones into the same map before it is persisted.
                allSetFences.remove(markerToClear._id); // sorry future people, this is coupled to logic, for performance:
            }

            // Make a local copy, because the map gets updated as new fences get added, we dont ant to do that
            if (geofenceIDsToRemove.size() > 0) {

                // Copies are taken because the removal callback runs later, and the originals may
                // change in the meantime.
                HashMap<String, GeofenceMarker> newAllSetFences = new HashMap<>(allSetFences);
                HashMap<String, GeofenceMarker> newFencesToSetMap = new HashMap<>(fencesToSetMap);
                // Adding waits until removal finishes, whether it succeeded or failed, so an id
                // that is removed and re-added is not dropped after being re-registered.
                mGeofencingClient.removeGeofences(geofenceIDsToRemove).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        addFences(newAllSetFences, newFencesToSetMap);
                    }
                });

            } else {
                // no geofences to remove, start adding new ones
                addFences(allSetFences, fencesToSetMap);
            }
        }


    }

    private void addFences(HashMap<String, GeofenceMarker> allSetFences, HashMap<String, GeofenceMarker> fencesToSetMap){
        Context context = getApplicationContext();
        List<Geofence> fencesToAdd = new ArrayList<>();
        for (String geofenceId : fencesToSetMap.keySet()) {
            GeofenceMarker m = fencesToSetMap.get(geofenceId);
            if (!m._id.equals(RECALCULATE_BOUNDARY_FENCE)) {
                logEvent("set_geofence", m);
            }
            // The fence is recorded as set before the permission check and the asynchronous add.
            // If either fails, it is taken out of the stored map again, so the next run retries it.
            allSetFences.put(m._id, m); // sorry future people, this is coupled to logic, for performance
            //build the geofences here instead of memory object
            Geofence g = m.getSystemGeofence();
            Log.d(TAG, "++ Geofence (" + m.subType + " / " + GeofenceMarker.readableTransitionType(m.transitionType()) + ") " + m._id + "   Study/Survey/trigger = " + m.studyId + "/" + m.surveyId + "/" + m.triggerId + "  radius = " + m.radius);
            fencesToAdd.add(g);
        }


        final int newTotalNumberofFences = allSetFences.size();
        // Persisted before addGeofences is attempted; fences that fail to be added are removed
        // from it afterwards.
        updateSetGeofences(allSetFences);
        if(fencesToAdd.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.addGeofences(fencesToAdd);
            GeofencingRequest geofencingRequest = builder.build();

            // Without fine location these fences are taken out of the saved map again, so a
            // later run retries them.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without fine location permission the fences can't be registered
                forgetUnaddedFences(allSetFences, fencesToSetMap);
                return;
            }
            mGeofencingClient.addGeofences(geofencingRequest, geofencePendingIntent())
                    .addOnSuccessListener(aVoid -> Log.d(TAG, "<//////> Done geofence update. currently monitoring " + newTotalNumberofFences))
                    .addOnFailureListener(e -> {
                        Log.d(TAG, "Failed To Add Geofences Reason: " + e.toString());
                        forgetUnaddedFences(allSetFences, fencesToSetMap);
                    });
        } else {
            Log.d(TAG, "<//////> Done geofence update. currently monitoring " + newTotalNumberofFences);
        }

    }



    //////////////////////////////////////////////////////////////
    //****************************************************************************************************************
    ///                          ///// COLLECT AND PICK THE FENCES TO MONITOR
    //****************************************************************************************************************////

    /**
     * Create a list of all the fences that we have registered for passive participation
     * @return
     */
    private List<GeofenceMarker> collectFences(){
        Context context = getApplicationContext();
        TriggerMemory triggerMemory = TriggerMemory.getInstance(context);
        List<GeofenceMarker> allFencesThatNeedMonitoring = new ArrayList<>();

        // Get the time basis of the collection
        long currentTime = System.currentTimeMillis();

        // 1.
        // Dashboard triggers
        for (String id : triggerMemory.allTriggers.keySet()) {
            Trigger trigger = triggerMemory.allTriggers.get(id);
            // Dashboard triggers are filtered only by end time, unlike passive triggers, which
            // also need start <= now.
            if (trigger instanceof TriggerGeofence && timestampFromDateString(trigger.end) >= currentTime) {
                List<GeofenceMarker> fencesToMonitor = ((TriggerGeofence) trigger).fencesThatNeedMonitoring();
                allFencesThatNeedMonitoring.addAll(fencesToMonitor);
            }
        }

        // 2.
        // Passive triggers - for Studies
        StudyMemory studyMemory = StudyMemory.getInstance(context);
        List<Study> myAllIncludedStudies = new ArrayList<>(studyMemory.getMyFullStudies());
        for (Study study : myAllIncludedStudies) {
            if (study.passiveTracking != null) {
                for (Trigger tr : study.passiveTracking.triggers) {
                    if (tr instanceof TriggerGeofence) {
                        long start = timestampFromDateString(tr.start);
                        long expiry = timestampFromDateString(tr.end);
                        if (start <= currentTime  && expiry >= currentTime){
                            // Mark geofence as tracked passively
                            List<GeofenceMarker> fencesToMonitor = ((TriggerGeofence) tr).fencesThatNeedMonitoring();
                            for (GeofenceMarker marker: fencesToMonitor) {
                                // The flag is set on the markers returned by
                                // fencesThatNeedMonitoring. Whether that touches shared trigger
                                // state depends on whether those markers are copies.
                                marker.isPassiveTrigger = true;
                            }
                            allFencesThatNeedMonitoring.addAll(fencesToMonitor);

                        }
                    }
                }
            }
        }

        for (GeofenceMarker geofenceMarker: allFencesThatNeedMonitoring){
            Log.d(TAG, "Got the marker: " + geofenceMarker.name);
        }
        Log.d(TAG, "Total markers: " + allFencesThatNeedMonitoring);

        return  allFencesThatNeedMonitoring;
    }

    /**
     * take all the potential fences and sort them by distance to our location. Then return the nearest 90
     */
    private List<GeofenceMarker> closestFencesResult(Location currentLocation,  List<GeofenceMarker> allClosestFences) {

        // IF WE FIND A LOCATION, JUST GET THE CLOSEST FENCES
        if (currentLocation != null) {

            // distance to the edge of each fence, clamped at 0 when inside it
            Collections.sort(allClosestFences, (m1, m2) -> {
                // The sort key is the distance to the fence edge, with 0 anywhere inside it. For
                // example, a point 150 m from the centre of a 100 m fence gives 50, and a point 80
                // m from it gives 0.
                double distance1 = getDistanceBetweenLatLongPoints(currentLocation.getLatitude(), currentLocation.getLongitude(), m1.lat, m1.lon) - m1.radius;
                distance1 = distance1 < 0 ? 0 : distance1;
                double distance2 = getDistanceBetweenLatLongPoints(currentLocation.getLatitude(), currentLocation.getLongitude(), m2.lat, m2.lon) - m2.radius;
                distance2 = distance2 < 0 ? 0 : distance2;
                int result = 0;
                if (distance1 < distance2) {
                    result = -1;
                } else if (distance1 == distance2) {
                    result = 0;
                } else {
                    result = 1;
                }
                return result;
            });

            // This subList is a view backed by allClosestFences. The remove and add below also
            // change that list.
            List<GeofenceMarker> closestFences = allClosestFences.subList(0, MAX_NUMBER_OF_FENCES);

            // LOGIC FOR MAKING A "STOPPER" GEOFENCE, MAYBE THIS IS OVERKILL
            //TODO: refactor it into a class function
            GeofenceMarker stopperFence = closestFences.remove(MAX_NUMBER_OF_FENCES-1); // make room for the stopper box
            GeofenceMarker boundaryMarker = new GeofenceMarker();
            boundaryMarker._id = RECALCULATE_BOUNDARY_FENCE;
            boundaryMarker.lat = currentLocation.getLatitude();
            boundaryMarker.lon = currentLocation.getLongitude();
            boundaryMarker.subType = "recalc";

            // PUT THE BOUNDARY FENCE JUST INSIDE THE STOPPER FENCE
            double distance = getDistanceBetweenLatLongPoints(currentLocation.getLatitude(), currentLocation.getLongitude(), stopperFence.lat, stopperFence.lon) - stopperFence.radius;
            // The distance is floored at 60 m, so after the 10 m fudge the boundary radius is at
            // least 50 m, even when the 90th fence is very close or contains the device.
            if (distance < 60.0){
                distance = 60.0;
            }
            // TODO: parametrize the FUDGE FACTOR
            float ROGER_FUDGE = 10.0f; // ADDRESS EDGE CASE OF THE BOUNDARY EGDE COINCIDING WITH A GEOFENE EDGE AND MISSING IT
            // The boundary sits 10 m inside the edge of the 90th fence. For example, at 500 m to
            // that edge the radius is 490 m. Leaving this circle fires the recalculation before
            // the device reaches fences that are not monitored.
            boundaryMarker.radius = (float)distance-ROGER_FUDGE;
            closestFences.add(boundaryMarker);

            return closestFences;
        } else {
            // NO LOCATION FOUND?
            Log.d(TAG, "NO Last Location Found");
            return null;
        }
    }

    private void getAndSetClosestFences(List<GeofenceMarker> allClosestFences, HashMap<String, GeofenceMarker> allSetFences){
        Context context = getApplicationContext();
        // Both fine and coarse permission are required here. If either is missing, nothing is
        // changed, including removal of stale fences.
        boolean fineLocationOK = !(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        boolean coarseLocationOK = !(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);

        Log.d(TAG, "Fine Location Permission: "+ fineLocationOK+ " Coarse Location Permissions: "+coarseLocationOK);


        if (fineLocationOK != true || coarseLocationOK != true) {
            // Missing location permissions, nothing to do
        } else {
            // WE HAVE THE PERMISSIONS WE NEED, TRY TO GET A LOCATION
            // WON'T SHOW ERRORS BECAUSE THE LOCATION SERVICES ARENT ROBUST
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(currentLocation -> {

                setClosestFences(closestFencesResult(currentLocation, allClosestFences), allSetFences);
            });

        }


    }

    private void forgetUnaddedFences(HashMap<String, GeofenceMarker> allSetFences, HashMap<String, GeofenceMarker> fencesToSetMap){
        for (String geofenceId : fencesToSetMap.keySet()) {
            allSetFences.remove(geofenceId);
        }
        updateSetGeofences(allSetFences);
    }

    private GeofenceMarker findGeofenceInMap(GeofenceMarker m, HashMap<String, GeofenceMarker> mapToSearch){
        GeofenceMarker marker = mapToSearch.get(m._id);
        if (marker != null && marker.matches(m)){
            return marker;
        }
        return null;
    }

    // Mutable: the geofencing service writes the event (transition, fences) into the intent it
    // sends; an immutable one would reach GeofenceActionReceiver with no fences.
    private PendingIntent geofencePendingIntent() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, GeofenceActionReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        return pendingIntent;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static HashMap<String, GeofenceMarker> loadSetGeofences(Context context) {
        HashMap<String, GeofenceMarker> allSetFences = null;
        SharedPreferences _sharedPrefs = context.getSharedPreferences(
                "MWallSetNotificationsPrefsKey", Context.MODE_PRIVATE);

        // Stored as JSON in a dedicated preferences file. When the key is absent, an empty map is
        // returned instead of null.
        String jsonAllFences = _sharedPrefs.getString(ALL_SET_FENCES, null);

        if (jsonAllFences != null) {
            Gson gson = new GsonBuilder().create();
            Type typeOfHashMap = new TypeToken<HashMap<String, GeofenceMarker>>() { }.getType();
            // Gson returns null for the JSON literal "null", which is why callers still check for
            // null.
            allSetFences = gson.fromJson(jsonAllFences, typeOfHashMap);
            return allSetFences;
        } else {
            allSetFences = new HashMap<>();
            return allSetFences;
        }

    }

    public static int getNumberOfMonitoredFences(Context context){
        HashMap<String, GeofenceMarker> allSetFences = loadSetGeofences(context);
        if(allSetFences == null){
            return 0;
        } else {
            int fences = allSetFences.size();
            return fences;
        }
    }
    private void updateSetGeofences(HashMap<String, GeofenceMarker> allSetFences) {
        Context context = getApplicationContext();
        SharedPreferences _sharedPrefs = context.getSharedPreferences(
                "MWallSetNotificationsPrefsKey", Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder().create();
        String jsonAllFences = gson.toJson(allSetFences);
        // apply() writes asynchronously. A loadSetGeofences call right after sees the in-memory
        // value from the same SharedPreferences instance.
        _sharedPrefs.edit().putString(ALL_SET_FENCES, jsonAllFences).apply();
    }

    public static void clearSetFence(Context context){
        SharedPreferences _sharedPrefs = context.getSharedPreferences(
                "MWallSetNotificationsPrefsKey", Context.MODE_PRIVATE);
        _sharedPrefs.edit().remove(GeofenceManager.ALL_SET_FENCES).apply();

    }

    protected void logEvent(String action, GeofenceMarker marker) {
        // We are using the BackgroundEvent class to log geofence level info
        BackgroundEvent event = new BackgroundEvent();
        event.action = action;
        event.geofenceId = marker._id;
        event.triggerId = marker.triggerId;
        event.surveyId = marker.surveyId;
        event.studyId = marker.studyId;

        ActionTracker.getInstance(getApplicationContext()).logEvent(event);
    }

    /**
     * @return double distance in meters
     */
    public static double getDistanceBetweenLatLongPoints(double lat1, double lng1, double lat2, double lng2) {

        double latDelta = Math.toRadians(lat1 - lat2);
        double lonDelta = Math.toRadians(lng1 - lng2);

        double val = Math.pow(Math.sin(latDelta / 2), 2) + Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1)) * Math
                .pow(Math.sin(lonDelta / 2), 2);
        double distance = 2 * Math.atan2(Math.sqrt(val), Math.sqrt(1 - val));

        return RADIUS_OF_THE_EARTH * distance;
    }



}
