/*
 * A message-driven state machine that moves between a geofence state, an orbit state and a
 * stationary state. It changes state by setting its tag and posting a start message to itself,
 * then hands that start message to the OrbitSessionHandler, OrbitDetector or StationaryEndDetector
 * it created. Location batches carrying breach queues are filtered by the transition each geofence
 * listens for and forwarded. The keys of currently entered geofences are kept as a serialized list
 * under "ingressGeofenceKeys" in the SimpleDataStore. Any exception while handling a message
 * restarts the geofence state.
 */
package app.geofence.monitor;

import app.geofence.GeofenceHub;
import app.geofence.model.GeofenceBatch;
import app.geofence.model.GeofenceEvent;
import app.geofence.model.GeofenceEventData;
import app.geofence.model.GeofenceKey;
import app.geofence.model.GeofenceTransition;
import app.location.base.MessageNode;
import app.location.base.TaggedTask;
import app.location.engine.SimpleDataStore;
import app.motion.stationary.StationaryEndDetector;
import com.draradex.locationengine.apklib.util.EngineUtils;
import geofence.orbit.OrbitDetector;
import geofence.orbit.OrbitSessionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class GeofenceAdapter extends TaggedTask<GeofenceHub> {
    /**
     * The three helpers and the store are set in the constructor and nulled by onReset. Each use
     * checks for null, so messages arriving after a reset are skipped rather than failing.
     */
    OrbitSessionHandler orbitSessionHandler;
    OrbitDetector orbitDetector;
    StationaryEndDetector stationaryEndDetector;
    SimpleDataStore dataStore;

    public GeofenceAdapter(GeofenceHub hub) {
        // The initial tag matches the GEOFENCE_START message that start posts.
        super(hub, "GEOFENCE_STATE");
        this.dataStore = hub.getSimpleDataStore();
        this.orbitSessionHandler = new OrbitSessionHandler(hub);
        this.orbitDetector = new OrbitDetector(hub);
        this.stationaryEndDetector = new StationaryEndDetector(hub);
    }

    @Override // app.location.base.TaggedTask
    public void start() {
        // Only posts to itself; the session handler is reached when onMessage handles
        // GEOFENCE_START.
        postMessage(this, "GEOFENCE_START", (Object) null);
    }

    @Override // app.location.base.TaggedTask
    protected void onMessage(MessageNode fromNode, String messageType, Object data) {
        // Nothing is handled while getTaskTag returns null.
        final String tag = getTaskTag();
        if (tag != null) {
            try {
                // Message types are compared with ==, so a type matches only when the sender
                // passes the same String instance as these literals, not an equal string built at
                // run time.
                if (messageType == "GEOFENCE_START") {
                    OrbitSessionHandler orbitSessionHandler = this.orbitSessionHandler;
                    if (orbitSessionHandler != null) {
                        orbitSessionHandler.postMessage(this, "GEOFENCE_START", (Object) null);
                    }
                } else if (messageType == "GEOFENCE_ORBIT_START") {
                    OrbitDetector orbitDetector = this.orbitDetector;
                    if (orbitDetector != null) {
                        orbitDetector.postMessage(this, "GEOFENCE_ORBIT_START", (Object) null);
                    }
                } else if (messageType == "GEOFENCE_END") {
                    // Sets the stationary tag before posting, so the STATIONARY_START branch below
                    // runs in that state and reaches the stationary detector.
                    setTag("STATIONARY_STATE");
                    postMessage(this, "STATIONARY_START", (Object) null);
                } else if (messageType == "STATIONARY_START") {
                    StationaryEndDetector stationaryEndDetector = this.stationaryEndDetector;
                    if (stationaryEndDetector != null) {
                        stationaryEndDetector.postMessage(this, "STATIONARY_START", (Object) null);
                    }
                } else if (messageType == "STATIONARY_END" || messageType == "GEOFENCE_ORBIT_END") {
                    setTag("GEOFENCE_STATE");
                    postMessage(this, "GEOFENCE_START", (Object) null);
                } else if (messageType == "GEOFENCE_END_ORBIT") {
                    setTag("GEOFENCE_ORBIT_STATE");
                    postMessage(this, "GEOFENCE_ORBIT_START", (Object) null);
                } else if (messageType == "GEOFENCE_START_GEOFENCE_EVENT") {
                    OrbitSessionHandler orbitSessionHandler2 = this.orbitSessionHandler;
                    if (orbitSessionHandler2 != null) {
                        orbitSessionHandler2.postMessage(this, "GEOFENCE_START_GEOFENCE_EVENT", (GeofenceEventData) data);
                    }
                } else if (messageType == "GEOFENCE_ORBIT_END_GEOFENCE_EVENT") {
                    // The orbit ended because of a geofence event. The adapter switches back to
                    // the geofence state and re-posts the event data, so the
                    // GEOFENCE_START_GEOFENCE_EVENT branch above hands it to the session handler.
                    GeofenceEventData eventData = (GeofenceEventData) data;
                    setTag("GEOFENCE_STATE");
                    postMessage(this, "GEOFENCE_START_GEOFENCE_EVENT", eventData);
                } else if (messageType == "GEOFENCE_ORBIT_END_STATIONARY") {
                    setTag("STATIONARY_STATE");
                    postMessage(this, "STATIONARY_START", (Object) null);
                } else if (messageType == "GEOFENCE_EGRESS_LOCATION") {
                    // Keys are removed for every breach in the batch, not just the filtered ones,
                    // because dispatchBreaches leaves the batch's own queue untouched.
                    GeofenceBatch batch = (GeofenceBatch) data;
                    dispatchBreaches(batch, true);
                    removeIngressKeys(batch);
                } else if (messageType == "GEOFENCE_INGRESS_LOCATION") {
                    GeofenceBatch batch2 = (GeofenceBatch) data;
                    dispatchBreaches(batch2, false);
                    addIngressKeys(batch2);
                } else if (messageType == "GEOFENCE_PASSIVE_LOCATION") {
                    // Passive batches are forwarded unfiltered.
                    forwardLocation((GeofenceBatch) data);
                }
            } catch (Exception x) {
                x.printStackTrace();
                x.getMessage();
                setTag("GEOFENCE_STATE");
                postMessage(this, "GEOFENCE_START", (Object) null);
            }
        }
    }

    // Forwards only the breaches whose geofence listens for this kind of transition.
    protected void dispatchBreaches(GeofenceBatch batch, boolean isEgress) {
        Queue<GeofenceEvent> breaches = batch.getBreaches();
        if (breaches != null && breaches.peek() != null) {
            LinkedList<GeofenceEvent> filteredQueue = new LinkedList<>();
            for (GeofenceEvent breach : breaches) {
                // An unknown event code throws here, which drops the whole batch into the catch in
                // onMessage.
                GeofenceTransition transition2 = GeofenceTransition.fromValue(breach.getGeofence().getEvent());
                // For example, a geofence listening for EGRESS (2) is dropped from an ingress
                // batch, while one listening for INGRESS_EGRESS (0) passes in both directions.
                if (transition2 == GeofenceTransition.INGRESS_EGRESS || ((isEgress && transition2 == GeofenceTransition.EGRESS) || (!isEgress && transition2 == GeofenceTransition.INGRESS))) {
                    filteredQueue.add(breach);
                }
            }
            // When no breach passes the filter, nothing is forwarded.
            if (filteredQueue.size() > 0) {
                // The engine's clients receive a new copy with the same tag, and the incoming
                // batch's queue is left untouched.
                GeofenceBatch originBatch = new GeofenceBatch(batch);
                originBatch.setTag(batch.getTag());
                originBatch.setBreaches(filteredQueue);
                forwardLocation(originBatch);
            }
        }
    }

    // Drops the keys of the exited geofences from the stored ingress list.
    void removeIngressKeys(GeofenceBatch batch) {
        SimpleDataStore simpleDataStore = this.dataStore;
        if (simpleDataStore != null) {
            Queue<GeofenceEvent> breaches = batch.getBreaches();
            if (breaches != null && breaches.peek() != null) {
                String str = simpleDataStore.getString("ingressGeofenceKeys");
                List<GeofenceKey> data = null;
                if (str != null) {
                    data = EngineUtils.deserializeList(str);
                }
                // A missing or empty stored list leaves nothing to remove, and the store is not
                // written.
                int size = data != null ? data.size() : 0;
                boolean removed = false;
                if (size > 0) {
                    for (GeofenceEvent geofenceEvent : breaches) {
                        GeofenceKey key = geofenceEvent.getGeofence().getKey();
                        Iterator<GeofenceKey> it = data.iterator();
                        while (true) {
                            if (it.hasNext()) {
                                // The search stops at the first equal key, so each breach removes
                                // at most one entry. addIngressKeys never stores a key twice.
                                if (key.equals(it.next())) {
                                    it.remove();
                                    removed = true;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    // The store is rewritten only when a key was actually removed.
                    if (removed) {
                        simpleDataStore.setString("ingressGeofenceKeys", EngineUtils.serializeList(data));
                    }
                }
            }
        }
    }

    // Adds the keys of the entered geofences to the stored ingress list, once each.
    void addIngressKeys(GeofenceBatch batch) {
        boolean found;
        SimpleDataStore simpleDataStore = this.dataStore;
        if (simpleDataStore != null) {
            Queue<GeofenceEvent> breaches = batch.getBreaches();
            if (breaches != null && breaches.peek() != null) {
                String str = simpleDataStore.getString("ingressGeofenceKeys");
                List<GeofenceKey> data = null;
                if (str != null) {
                    data = EngineUtils.deserializeList(str);
                }
                // A missing stored string starts a new empty list.
                List<GeofenceKey> pool = data == null ? new ArrayList<>() : data;
                boolean added = false;
                for (GeofenceEvent geofenceEvent : breaches) {
                    GeofenceKey geofenceKey = geofenceEvent.getGeofence().getKey();
                    int size = pool.size();
                    int i = 0;
                    // A linear search by equals: found stays true when a match breaks the loop and
                    // becomes false when the list runs out. Size is read again for each breach, so
                    // two breaches for the same geofence in one batch add its key only once.
                    while (true) {
                        found = true;
                        if (i < size) {
                            if (geofenceKey.equals(pool.get(i))) {
                                break;
                            }
                            i++;
                        } else {
                            found = false;
                            break;
                        }
                    }
                    if (!found) {
                        added = true;
                        pool.add(geofenceKey);
                    }
                }
                // The store is written only when a new key was appended.
                if (added) {
                    simpleDataStore.setString("ingressGeofenceKeys", EngineUtils.serializeList(pool));
                }
            }
        }
    }

    @Override // app.location.base.TaggedTask
    protected void onReset() {
        // Each helper is disposed once and then nulled, so a second reset does nothing. Dropping
        // the store stops all later key-list updates.
        OrbitSessionHandler orbitSessionHandler = this.orbitSessionHandler;
        if (orbitSessionHandler != null) {
            orbitSessionHandler.dispose();
            this.orbitSessionHandler = null;
        }
        OrbitDetector orbitDetector = this.orbitDetector;
        if (orbitDetector != null) {
            orbitDetector.dispose();
            this.orbitDetector = null;
        }
        StationaryEndDetector stationaryEndDetector = this.stationaryEndDetector;
        if (stationaryEndDetector != null) {
            stationaryEndDetector.dispose();
            this.stationaryEndDetector = null;
        }
        this.dataStore = null;
    }
}
