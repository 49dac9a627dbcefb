/*
 * Turns windows of sensor samples into ranked activity results for registered listeners. Three
 * sensor callbacks each fill an active buffer. When a sample arrives past nextUpdateTime, the
 * callback moves that buffer to a pending slot, starts a fresh buffer and calls dispatchIfReady.
 * dispatchIfReady waits until every present sensor has flagged, then hands the pending buffers to
 * a pooled ActivityTask on the thread pool. The task classifies them, builds a confidence-sorted
 * ActivityDataArray and notifies data listeners. Adding the first data listener starts the
 * service, and removing the last one stops it. A delayed timeout task removes all data listeners
 * and notifies update listeners. release tears everything down.
 */
package app.activity.service;

import app.activity.ActivityClassifier;
import app.activity.ActivityServiceConfig;
import app.activity.ActivityType;
import app.activity.model.ActivityData;
import app.activity.model.ActivityDataArray;
import app.location.data.SensorDataService;
import app.location.data.WakeLockDataService;
import app.location.engine.Disposable;
import app.location.engine.Lifecycle;
import app.location.event.SensorData;
import app.location.event.SensorDataArray;
import app.location.runner.DelayedPool;
import app.location.runner.DurablePool;
import app.location.runner.ProviderRegistry;
import com.draradex.locationengine.apklib.util.EngineUtils;
import app.location.common.Logger2;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Activity data service.
 * 
 */
public class ActivityDataService extends Lifecycle implements SensorDataService.SensorEventListener2 {
    
    /**
     * Activity task.
     * 
     */
    static class ActivityTask implements Disposable, Runnable {
	
	/**
	 * Constructs an instance.
	 * 
	 * @param service The activity data service.
	 */
	ActivityTask(ActivityDataService service) {
	    
	    // The back-reference gives run access to the model, the pools and the listener queues. The
	    // three snapshot fields are filled by dispatchIfReady just before the task is executed.
	    this.service = service;
	}
	
	
	@Override
	public void dispose() {
	    
	    // Clearing every reference lets a disposed task hold nothing alive. run then treats a null
	    // service as nothing to do.
	    this.service = null;
	    this.accelSnapshot = null;
	    this.gyroSnapshot = null;
	    this.gravitySnapshot = null;
	}
	
	@Override
	public void run() {

	    /*
	     * Thread-safe copy.
	     */
	    ActivityDataService service = this.service;
	    // Fields are read once into locals, because release can set them to null from another
	    // thread while this runs. The checks below then test a stable value.
	    ActivityClassifier model = null;
	    if (service != null) {
		
		model = service.activityModel;
	    }
	    SensorDataArray sda = this.accelSnapshot;
	    if ((service != null) && (model != null) && (sda != null)) {

		System.currentTimeMillis();

		// Get the classes probabilities as an array of values.
		//
		double[] values = model.classify(sda, this.gravitySnapshot);
		
		// One timestamp is taken after classification, and every ActivityData in this result
		// shares it.
		long timestamp = System.currentTimeMillis();
		
		if (values != null) {

		    /*
		     * Create the activity data set, sorted from high to low
		     * confidence.
		     */
		    TreeSet<ActivityData> set = new TreeSet<ActivityData>();
		    
		    ActivityType actTypes[] = ActivityType.values();
		    // The loop walks the first eight ActivityType constants in declaration order and reads
		    // each one's probability at the index given by its value.
		    for (int i = 0; i < 8; i++) {

			ActivityType type = actTypes[i];

			int index = type.getValue();
			// The loop stops rather than skipping. If values has length 5 and a type with value 5
			// comes before a type with value 2, the latter is never added.
			if (index >= values.length) {
			    
			    break;
			}
			
			double confidence = values[index];

			/*
			 * Create the activity data itself.
			 */
			ActivityData data = new ActivityData();
			
			data.setActivityType(type);
			data.setConfidence(confidence);
			data.setTimestamp(timestamp);
			
			set.add(data);
		    }
		    
		    /*
		     * Create the activity data array object.
		     */
		    ActivityDataArray array = new ActivityDataArray();
		    
		    array.setActivityDataSet(set);
		    array.setAccel(this.accelSnapshot);
		    array.setGyro(this.gravitySnapshot);
		    array.setGravity(this.gyroSnapshot);
		    
		    DurablePool timeoutThreadPool = service.timeoutThreadPool;
		    Queue<DataListener> listeners = service.dataListeners;

		    if ((timeoutThreadPool != null) && (listeners != null)) {

			/*
			 * Drain the pending timeout task.
			 */
			timeoutThreadPool.drain();

			/*
			 * Invoke data listeners. 
			 */
			synchronized (listeners) {
			    
			    // The listener queue is locked while iterating, so listeners cannot be added or
			    // removed during delivery. A listener that throws is logged and the loop continues
			    // with the next one.
			    Iterator<DataListener> iterator = listeners.iterator();
			    
			    while (iterator.hasNext()) {
				
				try {
				    
				    DataListener listener = iterator.next();
				    
				    listener.onActivityData(array);
				} catch (Exception e) {
				    
				    e.printStackTrace();
				    Logger2.logException("ActivityDataService", e);
				}
			    }
			}
		    }
		}
		
		// A task is returned to the pool only after a full run. If the service, model or accel
		// snapshot was null, the task is dropped, not reused.
		Queue<ActivityTask> pool = this.service != null ? this.service.taskPool : null;
		if (pool != null) {

		    /*
		     * Release the sensor snapshots.
		     */
		    this.accelSnapshot = null;
		    this.gyroSnapshot = null;
		    this.gravitySnapshot = null;
		    
		    // Snapshots are cleared before pooling, so a reused task does not keep an old window's
		    // buffers alive.
		    pool.add(this);
		}
	    }
	}
	
	/*
	 * Accelerometer snapshot.
	 */
	SensorDataArray accelSnapshot;
	
	/*
	 * Gyroscope snapshot.
	 */
	SensorDataArray gyroSnapshot;
	
	/*
	 * Gravity sensor snapshot.
	 */
	SensorDataArray gravitySnapshot;
	
	/*
	 * The activity data service.
	 */
	ActivityDataService service;
    }
    
    
    /**
     * Update listener.
     * 
     */
    public interface UpdateListener {	

	/**
	 * On update.
	 */
	public abstract void onUpdate();
    }
    
    
    /**
     * Activity data listener.
     * 
     */
    public interface DataListener {	

	/**
	 * On activity data.
	 * 
	 * @param array The activity data array.
	 */
	public abstract void onActivityData(ActivityDataArray array);
    }
    
    
    /**
     * Constructs an instance.
     * 
     */ 
    public ActivityDataService() {
	
    }
    
    
    /**
     * @param config An activity service configuration.
     */
    public final void attach(ActivityServiceConfig config) {
	
	// attach must run before the service starts. doStart and doStop do nothing unless the pools,
	// timeout task, sensor service and wake lock set here are non-null.
	ProviderRegistry registry = config.getRunnerServiceRegistry();
	this.threadPool = registry.getOrCreatePool("activityUpdateThreadPool");
	this.timeoutThreadPool = registry.getOrCreateDelayedPool("activityUpdateTimeoutThreadPool");

	// The timeout task is scheduled once per start, WAIT_FOR_ACTIVITY_TIMEOUT_MS (1000 × 20 =
	// 20000 ms) after doStart.
	this.timeoutTask = new Runnable() {
	    
	    /*
	     * (non-Javadoc)
	     * @see java.lang.Runnable#run()
	     */
	    @Override
	    public void run() {
		
		Queue<DataListener> dataListeners = ActivityDataService.this.dataListeners;
		Queue<UpdateListener> updateListeners = ActivityDataService.this.updateListeners;
		
		if ((dataListeners != null) && (updateListeners != null)) {

		    /*
		     * Remove all data listeners on timeout.
		     */
		    synchronized (dataListeners) {
			
			// Removal goes through removeDataListener, so removing the last listener calls stop.
			// Iterating a ConcurrentLinkedQueue while removing from it does not throw.
			for (DataListener listener : dataListeners) {
			    
			    ActivityDataService.this.removeDataListener(listener);
			}
		    }
		    
		    // Update listeners are notified only after the data listeners are gone, and they are
		    // never removed here. Each one's exception is logged without stopping the rest.
		    synchronized (updateListeners) {

			Iterator<UpdateListener> iterator = updateListeners.iterator();
			
			while (iterator.hasNext()) {

			    try {

				UpdateListener listener = iterator.next();
				listener.getClass().getName();
				listener.onUpdate();
			    } catch (Exception e) {

				e.printStackTrace();
				Logger2.logException("ActivityDataService", e);
			    }
			}
		    }
		}
	    }
	};
	
	this.activityModel = config.getActivityRecognition();
	this.sensorConfig = config.getSensorDataService();
	this.wakeLock = config.getWakeLockDataService();
    }
    
    public void removeDataListener(DataListener listener) {
	
	Queue<DataListener> listeners = this.dataListeners;
	if (listeners != null) {

	    synchronized (listeners) {

		// Removal is by identity. The service stops only when something was actually removed and
		// the queue is left empty. Removing an absent listener, or one of several, keeps it
		// running.
		boolean inactive = EngineUtils.removeByIdentity(listeners, listener) && (listeners.peek() == null);
		if (inactive) {
		    
		    this.stop();
		}
	    }
	}
    }
    
    public void addDataListener(DataListener listener) {
	
	Queue<DataListener> listeners = this.dataListeners;
	if (listeners != null) {

	    synchronized (listeners) {

		// The start runs only when the listener was newly added and sits at the head of the queue,
		// as with the first listener in an empty queue. Later listeners join a service that is
		// already running.
		boolean active = EngineUtils.addIfAbsent(listeners, listener) && (listeners.peek() == listener);
		if (active) {
		    
		    // Starting while holding the listener lock keeps a concurrent remove from stopping the
		    // service between the add and the start.
		    this.start(null); // Start within lock.
		}
	    }
	}
    }
    
    /**
     * @param listener A listener.
     */
    public void addUpdateListener(UpdateListener listener) {

	Queue<UpdateListener> listeners = this.updateListeners;
	if (listeners != null) {
	    
	    // Update listeners never start or stop the service. They only receive the timeout
	    // callback.
	    synchronized (listeners) {
		
		EngineUtils.addIfAbsent(listeners, listener);
	    }
	}
    }

    /**
     * @param listener The listener.
     */
    public void removeUpdateListener(UpdateListener listener) {
	
	Queue<UpdateListener> listeners = this.updateListeners;
	if (listeners != null) {
	    
	    synchronized (listeners) {
		
		EngineUtils.removeByIdentity(listeners, listener);
	    }
	}
    }
    
    @Override
    public void onFirstEvent(SensorData event) {
	
	SensorDataArray accelBuffer = this.accelBuffer;	// Perf.
	if (accelBuffer != null) {

	    long timestamp = event.getTimestamp();
	    // Only the first sample past nextUpdateTime in each window triggers the hand-off. The flag
	    // blocks repeats until dispatchIfReady clears it for the next window.
	    if ((timestamp > this.nextUpdateTime) && (this.accelReady == false)) {

		this.accelReady = true;

		this.pendingAccel = accelBuffer;
		this.dispatchIfReady();

		// The triggering sample goes into the fresh buffer below, not the handed-off one, so it
		// begins the next window.
		accelBuffer = new SensorDataArray(ActivityDataService.WINDOW_LENGTH);
		this.accelBuffer = accelBuffer; 
	    }

	    accelBuffer.addSample(event);
	}
    }
    
    @Override
    public void onSecondEvent(SensorData event) {
	
	SensorDataArray gravityBuffer = this.gravityBuffer;	// Perf.
	if (gravityBuffer != null) {

	    long timestamp = event.getTimestamp();
	    // This handler fills gravityBuffer and gravityReady. That buffer exists only when
	    // hasThirdSensor was true at start, and the null check makes the handler a no-op
	    // otherwise.
	    if ((timestamp > this.nextUpdateTime) && (this.gravityReady == false)) {

		this.gravityReady = true;

		this.pendingGravity = gravityBuffer;
		this.dispatchIfReady();

		gravityBuffer = new SensorDataArray(ActivityDataService.WINDOW_LENGTH);
		this.gravityBuffer = gravityBuffer; 
	    }

	    gravityBuffer.addSample(event);
	}
    }
    
    @Override
    public void onThirdEvent(SensorData event) {
	
	SensorDataArray gyroBuffer = this.gyroBuffer;	// Perf.
	if (gyroBuffer != null) {

	    long timestamp = event.getTimestamp();
	    // This handler fills gyroBuffer and gyroReady. That buffer exists only when
	    // hasSecondSensor was true at start.
	    if ((timestamp > this.nextUpdateTime) && (this.gyroReady == false)) {

		this.gyroReady = true;

		this.pendingGyro = gyroBuffer;
		this.dispatchIfReady();

		gyroBuffer = new SensorDataArray(ActivityDataService.WINDOW_LENGTH);
		this.gyroBuffer = gyroBuffer; 
	    }

	    gyroBuffer.addSample(event);
	}
    }
    
    /*
     * (non-Javadoc)
     * @see app.location.engine.Lifecycle#doStart(java.util.Map)
     */
    @Override
    protected final void doStart(Map<String, Object> attributes) {

	SensorDataService sensorConfig = this.sensorConfig;
	WakeLockDataService wakeLock = this.wakeLock;
	DurablePool threadPool = this.threadPool;
	DelayedPool timeoutThreadPool = this.timeoutThreadPool;
	Runnable timeoutTask = this.timeoutTask;
	
	if ((sensorConfig != null) && (wakeLock != null) && (threadPool != null)
		&& (timeoutThreadPool != null) && (timeoutTask != null)) {
	    
	    if (!sensorConfig.hasFirstSensor()) {
		
		// Without the first sensor the start returns before taking the wake lock or subscribing,
		// so the service produces nothing.
		return;
	    }
	    
	    /*
	     * Acquire wake-lock.
	     */
	    wakeLock.acquire("ActivityDataService");
	    
	    /*
	     * Reset the activity model.
	     */
	    if (this.activityModel != null) {
		
		// The 200 ms is added on top of one 1000 ms window. Starting at time T, the first hand-off
		// needs a sample stamped after T+1200.
		this.activityModel.reset();

		// Don't emit for the first window slot (initialization period).
		//
		this.nextUpdateTime = System.currentTimeMillis() + ActivityDataService.WINDOW_LENGTH_MS + 200;
	    }
	    
	    /*
	     * Initialize the sensor buffers.
	     */
	    if (this.sensorConfig != null) {

		SensorDataService sensorService = this.sensorConfig;

		// Every buffer is created with WINDOW_LENGTH (20), and new buffers in the event handlers
		// use the same size.
		this.accelBuffer = new SensorDataArray(ActivityDataService.WINDOW_LENGTH);

		if (sensorService.hasSecondSensor()) {

		    this.gyroBuffer = new SensorDataArray(ActivityDataService.WINDOW_LENGTH);
		}

		if (sensorService.hasThirdSensor()) {

		    this.gravityBuffer = new SensorDataArray(ActivityDataService.WINDOW_LENGTH);
		}

		// Flags are cleared before subscribing, so the first events start from a clean window.
		this.accelReady = false;
		this.gyroReady = false;
		this.gravityReady = false;

		/*
		 * Subscribe to sensor events.
		 */
		sensorService.addEventListener(this);
	    }
	    
	    // The pools are unlocked only after buffers and subscription are in place, and doStop
	    // locks them again.
	    threadPool.unlock();
	    timeoutThreadPool.unlock();
	    timeoutThreadPool.executeDelayed(timeoutTask, ActivityDataService.WAIT_FOR_ACTIVITY_TIMEOUT_MS);
	}
    }
    
    /*
     * (non-Javadoc)
     * @see app.location.engine.Lifecycle#doStop(java.util.Map)
     */
    @Override
    protected final void doStop(Map<String, Object> attributes) {
	    
	SensorDataService sensorConfig = this.sensorConfig;
	DurablePool threadPool = this.threadPool;
	DurablePool timeoutThreadPool = this.timeoutThreadPool;
	Queue<DataListener> dataListeners = this.dataListeners;
	WakeLockDataService wakeLock = this.wakeLock;
	
	// Stop work happens only when all five references are non-null. After release nulls them,
	// stopping does nothing.
	if ((sensorConfig != null) && (threadPool != null) && (timeoutThreadPool != null) && (dataListeners != null)
		&& (wakeLock != null)) {
	    
	    /*
	     * Unsubscribe from sensor events.
	     */
	    sensorConfig.removeEventListener(this);
	    
	    threadPool.lock();
	    timeoutThreadPool.lock();
	    // Clearing the queue here bypasses removeDataListener, so it does not trigger a second
	    // stop.
	    dataListeners.clear(); // Clear data listeners.

	    /*
	     * Release wake-lock.
	     */
	    wakeLock.release("ActivityDataService");
	}
    }
    
    /*
     * (non-Javadoc)
     * @see app.location.engine.Lifecycle#release()
     */
    @Override
    protected final void release() {
	
	// Buffers and pending slots are nulled, so the event handlers and dispatchIfReady, which check
	// for null, become no-ops afterwards.
	this.activityModel = null;

	if (this.threadPool != null) {

	    this.threadPool.dispose();
	    this.threadPool = null;
	}
	
	this.accelBuffer = null;
	this.pendingAccel = null;
	
	this.gyroBuffer = null;
	this.pendingGyro = null;
	
	this.gravityBuffer = null;
	this.pendingGravity = null;
	
	if (this.taskPool != null) {
	    
	    // Each pooled task is disposed, which clears its service reference. A task still running
	    // elsewhere then skips re-pooling, because taskPool is also set to null.
	    synchronized (this.taskPool) {

		Iterator<ActivityTask> iterator = this.taskPool.iterator();
		
		while (iterator.hasNext()) {
		    
		    ActivityTask task = iterator.next();
		    task.dispose();
		    iterator.remove();
		}
	    }
	    this.taskPool = null;
	}
	
	if (this.dataListeners != null) {	
	    
	    this.dataListeners.clear();
	    this.dataListeners = null;
	}
	
	if (this.updateListeners != null) {	
	    
	    this.updateListeners.clear();
	    this.updateListeners = null;
	}
	
	this.timeoutTask = null;
	
	// After this, add and remove calls on listeners return without effect, because their queues
	// are null.
	if (this.timeoutThreadPool != null) {
	    
	    this.timeoutThreadPool.dispose();
	    this.timeoutThreadPool = null;
	}
	
	this.sensorConfig = null;
	this.wakeLock = null;
    }
    
    /**
     * Dispatches a task to the thread pool if ready.
     */
    void dispatchIfReady() {
	

	SensorDataService sensorConfig = this.sensorConfig;
	Queue<ActivityTask> taskPool = this.taskPool;
	SensorDataArray accelSnapshot = this.pendingAccel;
	DurablePool threadPool = this.threadPool;
	
	// pendingAccel must be set, because the accelerometer window is always needed. The other
	// sensors are required only if the sensor service reports them.
	if ((sensorConfig != null) && (taskPool != null) && (accelSnapshot != null) && (threadPool != null)) {

	    // Locking on the service makes the flag check, clear and nextUpdateTime advance atomic
	    // between concurrent sensor callbacks, so one window is dispatched once.
	    synchronized (this) {

		// With only the first sensor present, the accel flag alone dispatches. With the second
		// present, gyroReady must also be set, and with the third present, gravityReady must also
		// be set.
		if (this.accelReady && (!sensorConfig.hasSecondSensor() || this.gyroReady)
			&& (!sensorConfig.hasThirdSensor() || this.gravityReady)) {

		    // Set the next update time for the current window. NOTE: after this, a spill-over sample is used.
		    //
		    this.nextUpdateTime += ActivityDataService.WINDOW_LENGTH_MS;
		    
		    this.accelReady = false;
		    this.gyroReady = false;
		    this.gravityReady = false;

		    SensorDataArray gyroSnapshot = this.pendingGyro;
		    SensorDataArray gravitySnapshot = this.pendingGravity;
		    
		    accelSnapshot.size();
		    if (gyroSnapshot != null) {
			
			gyroSnapshot.size();
		    }
		    if (gravitySnapshot != null) {
			
			gravitySnapshot.size();
		    }

		    // Tasks are reused from the pool when one is available. A new task is created only
		    // when the pool is empty, for example while earlier tasks are still running.
		    ActivityTask task = null;
		    if (taskPool.peek() != null) {

			task = taskPool.remove();

		    } else {

			task = new ActivityTask(this);
		    }

		    task.accelSnapshot = accelSnapshot;
		    task.gyroSnapshot = gyroSnapshot;
		    task.gravitySnapshot = gravitySnapshot;

		    // The snapshots move to the task, and the pending fields are overwritten by the next
		    // window's hand-off, not cleared here.
		    threadPool.execute(task);
		}
	    }
	}
    }
    
    /*
     * Pool of reusable activity tasks. 
     */
    Queue<ActivityTask> taskPool = new ConcurrentLinkedQueue<ActivityTask>(); 
    
    /*
     * The activity data listeners.
     */
    Queue<DataListener> dataListeners = new ConcurrentLinkedQueue<DataListener>(); 
    
    /*
     * The activity update listeners.
     */
    Queue<UpdateListener> updateListeners = new ConcurrentLinkedQueue<UpdateListener>(); 
    
    /*
     * Reference to the activity model.
     */
    ActivityClassifier activityModel = null;
    
    /*
     * The thread pool.
     */
    DurablePool threadPool = null;

    /*
     * Accelerometer active slot.
     */
    SensorDataArray accelBuffer = null;
    
    /*
     * Accelerometer pending slot.
     */
    SensorDataArray pendingAccel = null;
    
    /*
     * Gyroscope active slot.
     */
    SensorDataArray gyroBuffer = null;
    
    /*
     * Gyroscope pending slot.
     */
    SensorDataArray pendingGyro = null;
    
    /*
     * Gravity sensor active slot.
     */
    SensorDataArray gravityBuffer = null;
    
    /*
     * Gravity sensor pending slot.
     */
    SensorDataArray pendingGravity = null;
    
    /*
     * The timeout task.
     */
    Runnable timeoutTask = null;
    
    /*
     * The timed-out thread pool.
     */
    DelayedPool timeoutThreadPool = null;
    
    /*
     * Config for sensors.
     */
    SensorDataService sensorConfig = null;
    
    /*
     * Wake-lock tracker.
     */
    WakeLockDataService wakeLock = null;
    
    /*
     * Flag indicating that accelerometer is ready.
     */
    boolean accelReady = false;
    
    /*
     * Flag indicating that gyroscope is ready.
     */
    boolean gyroReady = false;
     
    /*
     * Flag indicating that gravity sensor is ready.
     */
    boolean gravityReady = false;	
    
    /**
     * The next update time.
     */
    long nextUpdateTime;
    
    /*
     * Activity window length (millisec).
     */
    private static final long WINDOW_LENGTH_MS = 1000L;
    
    /*
     * Sensor buffer size.
     */
    private static final int WINDOW_LENGTH = 20;
    
    /*
     * Activity update timeout (millisec). 
     */
    private static final long WAIT_FOR_ACTIVITY_TIMEOUT_MS = ActivityDataService.WINDOW_LENGTH_MS * 20;
}
