/*
 * Delivers location fixes from a provider that a subclass supplies to update and location
 * listeners, holds a wake lock while running and gives up after a timeout. attach must run first:
 * it fetches a named delayed pool and the wake lock service and builds the timeout task, and start
 * and stop do nothing while any of these is null. start acquires the wake lock, starts the
 * provider, records the start time and schedules the timeout. Each fix then records the time to
 * first fix, calls drain on the pool and notifies listeners. Adding the first update listener
 * starts the service, removing the last one stops it, and the timeout task removes them all.
 */
package app.location.data;

import app.location.common.Logger2;
import app.location.engine.Lifecycle;
import app.location.engine.ServiceContainer;
import app.location.engine.ServiceProvider;
import app.location.event.LocationData;
import app.location.runner.DelayedPool;
import app.location.runner.DurablePool;
import com.draradex.locationengine.apklib.util.EngineUtils;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class LocationDataSource<T extends ServiceProvider> extends Lifecycle{
	/**
	 * The update listeners drive the lifecycle; their count decides start and stop, which the
	 * other three queues do not.
	 */
	Queue<LocationUpdateListener> updateListeners = new ConcurrentLinkedQueue();
	WakeLockDataService wakeLock;
	Queue<LocationStateListener> stateListeners;
	Queue<LocationTimeoutListener> timeoutListeners;
	Queue<LocationListener2> locationListeners;
	DelayedPool timeoutPool;
	Runnable timeoutTask;
	/**
	 * Milliseconds from start to the first fix; it is -1 until that fix arrives and is reset by
	 * every start.
	 */
	long firstFixTime;
	long startTime;

	public LocationDataSource(){
		this.stateListeners = new ConcurrentLinkedQueue();
		this.timeoutListeners = new ConcurrentLinkedQueue();
		this.locationListeners = new ConcurrentLinkedQueue();
	}
	
	public void addTimeoutListener(LocationTimeoutListener listener) {
		Queue timeoutCallbacks = this.timeoutListeners;
		if (timeoutCallbacks != null) {
			synchronized (timeoutCallbacks) {
				EngineUtils.addIfAbsent(timeoutCallbacks, listener);
			}
		}
	}

	public void removeTimeoutListener(LocationTimeoutListener listener) {
		Queue timeoutCallbacks = this.timeoutListeners;
		if (timeoutCallbacks != null) {
			synchronized (timeoutCallbacks) {
				EngineUtils.removeByIdentity(timeoutCallbacks, listener);
			}
		}
	}

	/**
	 * Only update and location listeners receive the fix, and with no update listener left the
	 * service is stopped, so the location listeners get nothing either.
	 */
	public void dispatchLocation(LocationData locData){
		DurablePool timeout = this.timeoutPool;
		Queue updateCallbacks = this.updateListeners;
		Queue locationCallbacks = this.locationListeners;
		if ((timeout != null) && (updateCallbacks != null) && (locationCallbacks != null)) {
			// Example: a start at 10000 ms and a first fix at 13500 ms give firstFixTime 3500;
			// later fixes leave it unchanged until the next start.
			if (this.firstFixTime == -1L)
				this.firstFixTime = System.currentTimeMillis() - this.startTime;
			
			// drain runs on the timeout pool for every delivered fix, before any listener is
			// called.
			timeout.drain();
			
			synchronized (updateCallbacks) {
				if (updateCallbacks.peek() == null) {
					stop(null);
					return;
				}
				
				for(Iterator iterator = updateCallbacks.iterator(); iterator.hasNext();){
					LocationUpdateListener updateCallback = (LocationUpdateListener)iterator.next();
					
					try {
						updateCallback.getClass().getName();
						// A listener that throws is logged, and the rest are still notified.
						updateCallback.onLocationUpdate(locData);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("LocationDataService", e);
					}
				}
			}
			synchronized (locationCallbacks) {
				for(Iterator iterator = locationCallbacks.iterator(); iterator.hasNext();){
					LocationListener2 locationCallback = (LocationListener2)iterator.next();
					
					try {
						locationCallback.onLocation2(locData);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("LocationDataService", e);
					}
				}
			}
		}
	}

	/**
	 * The last removal calls the no-argument stop(), not the stop(null) form that dispatchLocation
	 * uses.
	 */
	public void removeUpdateListener(LocationUpdateListener listener) {
		Queue updateCallbacks = this.updateListeners;
		if (updateCallbacks != null) {
			synchronized (updateCallbacks) {
				// removing the last listener stops the service
				if ((EngineUtils.removeByIdentity(updateCallbacks, listener))
						&& (updateCallbacks.peek() == null))
					stop();
			}
		}
	}

	public void addUpdateListener(LocationUpdateListener listener) {
		Queue updateCallbacks = this.updateListeners;
		if (updateCallbacks != null) {
			// The head check is true only when the queue was empty before this add.
			synchronized (updateCallbacks) {
				// adding the first listener starts the service
				if ((EngineUtils.addIfAbsent(updateCallbacks, listener))
						&& (updateCallbacks.peek() == listener))
					start(null);
			}
		}
	}

	protected abstract void configure(T source);

	public abstract boolean isLocationAvailable();

	protected abstract void releaseLocation();
	
	public final void attach(T source){
		// The cast requires the source given to attach to be a ServiceContainer; any other type
		// throws ClassCastException.
		this.timeoutPool = ((ServiceContainer) source)
				.getRunnerServiceRegistry().getOrCreateDelayedPool(
						"locationUpdateTimeoutThreadPool");
		
		// on timeout, every update listener is dropped and the timeout listeners are notified
		this.timeoutTask = new Runnable() {
			@Override
			public void run() {
				// The task reads the fields into locals and checks them for null, so it does
				// nothing once release has run.
				Queue updateCallbacks = LocationDataSource.this.updateListeners;
				Queue timeoutCallbacks = LocationDataSource.this.timeoutListeners;
				if ((updateCallbacks != null) && (timeoutCallbacks != null)) {
					synchronized (updateCallbacks) {
						// Removing while iterating is allowed because ConcurrentLinkedQueue
						// iterators are weakly consistent, and re-entering the queue lock inside
						// removeUpdateListener works because Java monitors are reentrant; the last
						// removal triggers stop.
						for(Iterator iterator = updateCallbacks.iterator(); iterator.hasNext();){
							LocationUpdateListener updateCallback = (LocationUpdateListener)iterator.next();
							
							LocationDataSource.this.removeUpdateListener(updateCallback);
						}
					}
					
					// Timeout listeners are notified only after every update listener has been
					// dropped.
					synchronized (timeoutCallbacks) {
						for(Iterator iterator = timeoutCallbacks.iterator(); iterator.hasNext();){
							LocationTimeoutListener timeoutCallback = (LocationTimeoutListener)iterator.next();
							
							try {
								timeoutCallback.getClass().getName();
								timeoutCallback.onLocationTimeout();
							} catch (Exception e) {
								e.printStackTrace();
								Logger2.logException("LocationDataService", e);
							}
						}
					}
				}
			}
		};
		this.wakeLock = ((ServiceContainer) source).getWakeLockDataService();
		
		configure(source);
	}
	
	@Override
	public final void start(Map<String, Object> options){
		WakeLockDataService wakeLock = this.wakeLock;
		DelayedPool timeout = this.timeoutPool;
		Runnable timeoutRunnable = this.timeoutTask;
		Queue stateCallbacks = this.stateListeners;
		// All four fields must be set, so a start before attach or after release does nothing.
		if ((wakeLock != null) && (timeout != null) && (timeoutRunnable != null) && (stateCallbacks != null)) {
			// The wake lock is taken before the provider starts, and stop releases it under the
			// same tag.
			wakeLock.acquire("LocationDataService");
			doStart(null);
			// startTime is taken after doStart, so the provider's startup time is not counted in
			// firstFixTime.
			this.startTime = System.currentTimeMillis();
			this.firstFixTime = -1L;

			// unlock here pairs with lock in stop, and it runs before the timeout task is
			// scheduled on the pool.
			timeout.unlock();
			
			// The timeout task is scheduled 60000 ms, one minute, after start.
			long timeoutInterval = 60000;
			
			timeout.executeDelayed(timeoutRunnable, timeoutInterval);

			synchronized (stateCallbacks) {
				for(Iterator iterator = stateCallbacks.iterator(); iterator.hasNext();){
					LocationStateListener stateCallbacks2 = (LocationStateListener)iterator.next();
					
					try {
						stateCallbacks2.onLocationStateChanged(true);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("LocationDataService", e);
					}
				}
			}
		}
	}
	
	@Override
	public final void stop(Map<String, Object> options){
		DurablePool timeout = this.timeoutPool;
		Queue updateCallbacks = this.updateListeners;
		Queue stateCallbacks = this.stateListeners;
		WakeLockDataService wakeLock = this.wakeLock;
		if ((timeout != null) && (updateCallbacks != null)
				&& (stateCallbacks != null) && (wakeLock != null)) {
			// stop runs in this order: stop the provider, lock the pool, clear the update
			// listeners, tell state listeners false, and release the wake lock last.
			doStop(null);

			timeout.lock();
			// Only the update listeners are cleared; timeout, state and location listeners stay
			// registered.
			updateCallbacks.clear();
			
			synchronized (stateCallbacks) {
				for(Iterator iterator = stateCallbacks.iterator(); iterator.hasNext();){
					LocationStateListener stateCallback = (LocationStateListener)iterator.next();
					
					try {
						stateCallback.onLocationStateChanged(false);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("LocationDataService", e);
					}
				}
			}
			wakeLock.release("LocationDataService");
		}
	}

	@Override
	protected final void release(){
		if (this.updateListeners != null) {
			this.updateListeners.clear();
			this.updateListeners = null;
		}
		if (this.stateListeners != null) {
			this.stateListeners.clear();
			this.stateListeners = null;
		}
		if (this.timeoutListeners != null) {
			this.timeoutListeners.clear();
			this.timeoutListeners = null;
		}
		if (this.locationListeners != null) {
			this.locationListeners.clear();
			this.locationListeners = null;
		}
		
		this.timeoutTask = null;
		// The pool is disposed, then nulled, so start, stop and dispatch skip their work
		// afterwards.
		if (this.timeoutPool != null) {
			this.timeoutPool.dispose();
			this.timeoutPool = null;
		}
		this.wakeLock = null;
		
		// releaseLocation runs last, after all listener queues and the wake lock reference are
		// gone.
		releaseLocation();
	}
	
	public static abstract interface LocationUpdateListener {
		public abstract void onLocationUpdate(LocationData locData);
	}

	public static abstract interface LocationStateListener{
		public abstract void onLocationStateChanged(boolean started);
	}

	public static abstract interface LocationTimeoutListener{
		public abstract void onLocationTimeout();
	}

	public static abstract interface LocationListener2{
		public abstract void onLocation2(LocationData locData);
	}
}
