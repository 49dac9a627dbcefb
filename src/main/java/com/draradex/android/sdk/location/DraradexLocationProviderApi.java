/*
 * Public entry point that checks app requests for activity recognition, geofences and in-vehicle
 * location updates. Each request is packed into a Client holding the app's package name, an
 * optional receiver class name and operation-specific string tags, and is handed to submit with
 * one of the API_TYPE codes. invoke, the override that receives the engine service, looks up the
 * activity, geofence and in-vehicle controllers and maps each code to one controller call. A
 * single instance is kept per process and rebuilt after destruction. monitoringGeofence parks a
 * callback keyed by geofence id in mCallbacks so invoke can answer it once, and onDestroy empties
 * and drops that map.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.preflight.PreflightChecker;
import com.draradex.android.sdk.preflight.RequestPayload;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.activity.ActivityServiceController;
import com.draradex.locationengine.apklib.cache.InVehicleLocationServiceController;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.Response2;
import com.draradex.locationengine.apklib.geofence.GeofenceServiceController;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public SDK API.
 */
public final class DraradexLocationProviderApi extends DraradexLocationProviderApiSupport {

    /**
     * Defines the Activity Recognition API operations.
     */
    @SuppressWarnings("JavadocReference")
    final static int API_TYPE_REQUEST_ACTIVITY_CHANGES = 0;
    /**
     * Each request code is paired with a removal code one higher. Every code from 0 to 11 has a
     * case in invoke; any other code falls through the switch to a null response.
     */
    final static int API_TYPE_REMOVE_ACTIVITY_CHANGES = 1;

    final static int API_TYPE_REQUEST_ACTIVITY_UPDATES = 2;
    final static int API_TYPE_REMOVE_ACTIVITY_UPDATES = 3;

    final static int API_TYPE_REQUEST_DEVICE_HOLDING = 4;
    final static int API_TYPE_REMOVE_DEVICE_HOLDING = 5;

    /**
     * Defines the Geofence API operations.
     */
    final static int API_TYPE_ADD_GEOFENCE = 6;
    final static int API_TYPE_REMOVE_GEOFENCE = 7;
    final static int API_TYPE_REMOVE_GEOFENCES = 8;
    /**
     * Not a stored operation: monitoringGeofence submits it to ask whether a geofence exists and
     * to hand the answer to a waiting callback.
     */
    final static int API_TYPE_MONITORING_GEOFENCE = 9;

    /**
     * Defines the In-Vehicle Location API operations.
     */
    final static int API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES = 10;
    final static int API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES = 11;


    /**
     * Holds the callbacks fired along with {@link DraradexLocationProviderApi#monitoringGeofence(java.lang.String, com.draradex.android.sdk.location.DraradexMonitoringGeofenceCallback)}.
     */
    Map<String, DraradexMonitoringGeofenceCallback> mCallbacks = new ConcurrentHashMap<String, DraradexMonitoringGeofenceCallback>();

    /**
     * Shared per process; getInstance replaces it once its destroyed flag reads 1, so holding an
     * old reference after destroy is not reliable.
     */
    static DraradexLocationProviderApi sInstance;

    @SuppressWarnings("ConstantConditions")
    public synchronized static DraradexLocationProviderApi getInstance( Context context ) {

        // Synchronized on the class so concurrent callers get the same instance; the context
        // passed in is used only when a new instance is built.
        if (sInstance == null || sInstance.mDestroyed.get() == 1) {
            sInstance = new DraradexLocationProviderApi(context);
        }

        return sInstance;
    }

    private DraradexLocationProviderApi( Context context ) {

        // Preflight data lives under the app's private "auth" directory, and the request payload
        // lists the three feature names this API serves.
        super(context,

                new PreflightChecker(context.getDir("auth", Context.MODE_PRIVATE).getAbsolutePath(), false),

                new RequestPayload(
                        context,
                        Arrays.asList(
                                "Activity Recognition",
                                "Geofence",
                                "In-Vehicle Location"),
                        "4.3.0.0"));
    }

    /**
     *
     * Adds a geofence with default event type.
     *
     * <p>
     * Adding a geofence with the same id will overwrite the pre-existing geofence.
     * </p>
     *
     * @param id Unique user-defined geofence identifier.
     * @param latitude Latitude value.  Must be between -90 and 90 inclusive.
     * @param longitude Longitude value.  Must be between -180 and 180 inclusive.
     * @param radius Radius, in meters, to be monitored.  Must be >= 50.
     * @param receiverClass Your broadcast receiver class.
     */
    public void addGeofence(String id, double latitude, double longitude, int radius, Class<? extends BroadcastReceiver> receiverClass) {

        // Delegates with INGRESS_EGRESS, event code 0, so both entry and exit events are
        // requested.
        addGeofence(id, latitude, longitude, radius, DraradexGeofenceEventEnum.INGRESS_EGRESS, receiverClass);
    }

    /**
     *
     * Destroys this API instance.
     */
    public void destroy() {
        // Passes a fixed code and no Client, so it uses a different submit overload from the
        // operation methods.
        submit(2147483646, false);
    }

    /**
     * Registers a one-shot callback for an id and submits a query. invoke removes the callback
     * before it asks the geofence controller, so each registration is answered at most once. A
     * second call with the same id before dispatch replaces the earlier callback.
     */
    public void monitoringGeofence(String id, DraradexMonitoringGeofenceCallback callback) {

        Context context = mContext;

        Map<String, DraradexMonitoringGeofenceCallback> callbacks = mCallbacks;

        // A null map means onDestroy already ran, so the call is ignored instead of throwing.
        if (context == null || callbacks == null) {
            return;
        }

        if (id == null || id.trim().length() == 0) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
        }

        if (callback == null) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: callback");
        }

        // Stored before submit so the callback is in place when invoke looks it up.
        callbacks.put(id, callback);

        Client client = new Client();
        client.setPackageName(context.getPackageName());
        client.putTag("geofenceId", id);

        submit(client, API_TYPE_MONITORING_GEOFENCE, false);
    }

    @Override
    protected void onDestroy() {

        Map<String, DraradexMonitoringGeofenceCallback> callbacks = mCallbacks;

        if (callbacks != null) {

            Collection<DraradexMonitoringGeofenceCallback> callbackInstances = callbacks.values();

            // Locks the same map object as invoke's monitoring case, so clearing cannot interleave
            // with that lookup-and-remove loop.
            synchronized (callbacks) {

                Iterator<DraradexMonitoringGeofenceCallback> iter = callbackInstances.iterator();

                while (iter.hasNext()) {
                    iter.remove();
                }
            }

            // Once this is null, later monitoringGeofence calls return early and invoke returns
            // null for every type.
            mCallbacks = null;
        }
    }

    /**
     * Returns null when any of the three engine modules is unavailable or the callbacks map is
     * gone, so no operation runs with a missing controller.
     */
    @Override
    Response2 invoke(LocationEngineService engineService, Client client, int type) {

        ActivityServiceController activityServiceController = engineService.getModule(ActivityServiceController.class);

        GeofenceServiceController geofenceServiceController = engineService.getModule(GeofenceServiceController.class);

        Map<String, DraradexMonitoringGeofenceCallback> callbacks = mCallbacks;

        InVehicleLocationServiceController inVehicleLocationServiceController = engineService.getModule(InVehicleLocationServiceController.class);

        if (activityServiceController == null ||
            geofenceServiceController == null ||
            callbacks == null ||
            inVehicleLocationServiceController == null) {
            return null;
        }

        Response2 response = null;

        // Each code maps to exactly one controller call made with the same Client.
        switch (type) {
            case API_TYPE_REQUEST_ACTIVITY_CHANGES: {
                response = activityServiceController.registerActivityChange(client);
                break;
            }

            case API_TYPE_REMOVE_ACTIVITY_CHANGES: {
                response = activityServiceController.subscribeActivityChange(client);
                break;
            }

            case API_TYPE_REQUEST_ACTIVITY_UPDATES: {
                response = activityServiceController.registerActivityUpdate(client);
                break;
            }

            case API_TYPE_REMOVE_ACTIVITY_UPDATES: {
                response = activityServiceController.subscribeActivityUpdate(client);
                break;
            }

            case API_TYPE_REQUEST_DEVICE_HOLDING: {
                response = activityServiceController.registerDeviceHolding(client);
                break;
            }

            case API_TYPE_REMOVE_DEVICE_HOLDING: {
                response = activityServiceController.subscribeDeviceHolding(client);
                break;
            }

            case API_TYPE_ADD_GEOFENCE: {
                response = geofenceServiceController.addGeofence(client);
                break;
            }

            case API_TYPE_REMOVE_GEOFENCE: {
                response = geofenceServiceController.removeGeofence(client);
                break;
            }

            case API_TYPE_REMOVE_GEOFENCES: {
                response = geofenceServiceController.clearGeofences(client);
                break;
            }

            case API_TYPE_MONITORING_GEOFENCE: {

                // The id tag written by monitoringGeofence selects which stored callback to
                // answer.
                String geofenceId = client.getTag("geofenceId");

                Set<String> callbackInstanceKeys = callbacks.keySet();

                DraradexMonitoringGeofenceCallback callback = null;

                synchronized (callbacks) {

                    Iterator<String> iter = callbackInstanceKeys.iterator();

                    String key;

                    // Scans every key and removes the match through the iterator, so the callback
                    // fires at most once per registration. For example, with ids "a" and "b"
                    // stored, a query for "a" leaves only "b".
                    while (iter.hasNext()) {

                        key = iter.next();

                        if (geofenceId.equals(key)) {
                            callback = callbacks.get(key);
                            iter.remove();
                        }
                    }
                }

                if (callback != null) {

                    response = geofenceServiceController.hasGeofence(client);

                    // The callback runs only on status 200, with the extras cast to Boolean as the
                    // answer. On any other status the callback has already been removed and is
                    // never called.
                    if (response.getStatusCode() == 200) {
                        callback.onMonitoringGeofenceCallback(geofenceId, (Boolean)response.getExtras());
                    }
                } else {
                    // Without a pending callback there is nothing to answer, so no request is run.
                    response = null;
                }

                break;
            }

            case API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES: {
                response = inVehicleLocationServiceController.register(client);
                break;
            }

            case API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES: {
                response = inVehicleLocationServiceController.unregister(client);
                break;
            }
        }

        return response;
    }

    /**
     *
     * Adds a geofence.
     *
     * <p>
     * Adding a geofence with the same id will overwrite the pre-existing geofence.
     * </p>
     *
     * @param id Unique user-defined geofence identifier.
     * @param latitude Latitude value.  Must be between -90 and 90 inclusive.
     * @param longitude Longitude value.  Must be between -180 and 180 inclusive.
     * @param radius Radius, in meters, to be monitored.  Must be >= 50.
     * @param event The geofence event type.
     * @param receiverClass Your broadcast receiver class.
     */
    public void addGeofence( String id, double latitude, double longitude, int radius, DraradexGeofenceEventEnum event, Class<? extends BroadcastReceiver> receiverClass ) {

        // Without a context the call does nothing; every check below throws
        // DraradexSdkRuntimeException with code 500 on bad input.
        Context context = mContext;

        if (context == null) {
            return;
        }

        if (id == null || id.trim().length() == 0) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
        }

        if (latitude < -90 || latitude > 90) {
            throw new DraradexSdkRuntimeException(500, "Invalid parameter: latitude");
        }

        if (longitude < -180 || longitude > 180) {
            throw new DraradexSdkRuntimeException(500, "Invalid parameter: longitude");
        }

        // Bounds are inclusive: radius 50 passes and 49 throws, and latitude 90 passes while 90.1
        // throws.
        if (!(radius >= 50)) {
            throw new DraradexSdkRuntimeException(500, "radius cannot be less than 50m");
        }

        if (event == null) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: event");
        }

        if (receiverClass == null) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
        }

        // Covers callers that get around the generic bound, for example through a raw Class.
        if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
            throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());
        // Only the class name is stored in the Client, not the class object.
        client.setReceiverClass(receiverClass.getName());

        client.putTag("geofenceId", id);

        // All geofence values travel as strings in Client tags, and the event is stored as its
        // numeric code, so EGRESS becomes "2".
        client.putTag("geofenceLatitude", String.valueOf(latitude));

        client.putTag("geofenceLongitude", String.valueOf(longitude));

        client.putTag("geofenceRadius", String.valueOf(radius));

        client.putTag("geofenceEvent", String.valueOf(event.getEvent()));

        // Request operations pass true as the last submit argument, while the removals and the
        // monitoring query pass false.
        submit(client, API_TYPE_ADD_GEOFENCE, true);
    }

    /**
     *
     * Stops listening for activity changes.
     */
    public void removeActivityChanges() {

        Context context = mContext;

        if (context == null) {
            return;
        }

        // Removal Clients carry only the package name and no receiver class.
        Client client = new Client();
        client.setPackageName(context.getPackageName());

        submit(client, API_TYPE_REMOVE_ACTIVITY_CHANGES, false);
    }

    /**
     *
     * Stops listening for activity updates.
     */
    public void removeActivityUpdates() {

        Context context = mContext;

        if (context == null) {
            return;
        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());

        submit(client, API_TYPE_REMOVE_ACTIVITY_UPDATES, false);
    }

    /**
     *
     * Stops receiving device holding status events.
     */
    public void removeDeviceHolding() {

        Context context = mContext;

        if (context == null) {
            return;
        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());

        submit(client, API_TYPE_REMOVE_DEVICE_HOLDING, false);
    }

    /**
     *
     * Removes a geofence.
     *
     * @param id Unique user-defined geofence identifier.
     */
    public void removeGeofence(String id) {

        Context context = mContext;

        if (context == null) {
            return;
        }

        if (id == null || id.trim().length() == 0) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());
        // Only the id tag is set, and it names the geofence to remove.
        client.putTag("geofenceId", id);

        submit(client, API_TYPE_REMOVE_GEOFENCE, false);
    }

    /**
     *
     * Removes all registered geofences.
     */
    public void removeGeofences() {

        Context context = mContext;

        if (context == null) {
            return;
        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());

        submit(client, API_TYPE_REMOVE_GEOFENCES, false);
    }

    /**
     *
     * Stops receiving in-vehicle location updates.
     */
    public void removeInVehicleLocationUpdates() {

        Context context = mContext;

        if (context == null) {
            return;
        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());

        submit(client, API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES, false);
    }

    /**
     *
     * Requests activity recognition changes.
     *
     * @param receiverClass Your broadcast receiver class.
     */
    public void requestActivityChanges(Class<? extends BroadcastReceiver> receiverClass) {

        Context context = mContext;

        if (context == null) {
            return;
        }

        // Same receiverClass checks as in addGeofence, applied in the same order.
        if (receiverClass == null) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
        }

        if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
            throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");

        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());
        client.setReceiverClass(receiverClass.getName());

        submit(client, API_TYPE_REQUEST_ACTIVITY_CHANGES, true);
    }

    /**
     *
     * Requests activity recognition updates.
     *
     * @param receiverClass Your broadcast receiver class.
     */
    public void requestActivityUpdates(Class<? extends BroadcastReceiver> receiverClass) {

        Context context = mContext;

        if (context == null) {
            return;
        }

        if (receiverClass == null) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
        }

        if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
            throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());
        client.setReceiverClass(receiverClass.getName());

        submit(client, API_TYPE_REQUEST_ACTIVITY_UPDATES, true);
    }

    /**
     *
     * Requests device holding status events.
     *
     * @param receiverClass Your broadcast receiver class.
     */
    public void requestDeviceHolding(Class<? extends BroadcastReceiver> receiverClass) {

        Context context = mContext;

        if (context == null) {
            return;
        }

        if (receiverClass == null) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
        }

        if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
            throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());
        client.setReceiverClass(receiverClass.getName());

        submit(client, API_TYPE_REQUEST_DEVICE_HOLDING, true);
    }

    /**
     *
     * Requests in-vehicle location updates.
     *
     * @param receiverClass Your broadcast receiver class.
     */
    public void requestInVehicleLocationUpdates(Class<? extends BroadcastReceiver> receiverClass) {

        // Delegates with maxLatency 0, the lowest allowed value.
        requestInVehicleLocationUpdates(0, receiverClass);
    }

    /**
     *
     * Requests in-vehicle location updates.  In-vehicle location updates can be delayed.
     *
     * @param maxLatency How long to delay results, in seconds.  Must be between 0 and 300.
     * @param receiverClass Your broadcast receiver class.
     */
    public void requestInVehicleLocationUpdates(int maxLatency, Class<? extends BroadcastReceiver> receiverClass) {

        Context context = mContext;

        if (context == null) {
            return;
        }

        // Inclusive range: 0 and 300 pass, while -1 and 301 throw.
        if (!(maxLatency >= 0 && maxLatency <= 300)) {
            throw new DraradexSdkRuntimeException(500, "maxLatency must be between 0 and 300 s");
        }

        if (receiverClass == null) {
            throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
        }

        if (!BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
            throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
        }

        Client client = new Client();
        client.setPackageName(context.getPackageName());
        client.setReceiverClass(receiverClass.getName());
        // Latency is sent in seconds as a decimal string, so 120 becomes "120".
        client.putTag("inVehicleLocationMaxLatency", String.valueOf(maxLatency));

        submit(client, API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES, true);
    }
}
