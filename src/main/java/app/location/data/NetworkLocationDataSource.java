/*
 * Delivers network location fixes from a provider that a subclass supplies to update and network
 * location listeners, holds a wake lock while running and gives up after a timeout. attach must
 * run first: it obtains a named delayed pool and the wake lock service and builds the timeout
 * task, and start and stop do nothing while any of these is null. start acquires the wake lock,
 * starts the provider, unlocks the pool and schedules the timeout. Each fix calls drain on the
 * pool and then notifies listeners. The first update listener added starts the service, removing
 * the last one stops it, and the timeout task removes them all before it notifies timeout
 * listeners.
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

public abstract class NetworkLocationDataSource<T extends ServiceProvider> extends Lifecycle{
	/**
	 * The update listeners drive the lifecycle: their count decides start and stop.
	 */
	Queue<NetworkUpdateListener> updateListeners;
	Queue<NetworkStateListener> stateListeners;
	WakeLockDataService wakeLock;
	/**
	 * This queue holds NetworkTimeoutListener instances; addTimeoutListener, removeTimeoutListener
	 * and the timeout task all use it.
	 */
	Queue<NetworkTimeoutListener> listeners;
	Queue<NetworkLocationListener> locationListeners;
	DelayedPool timeoutPool;
	Runnable timeoutTask;
	
	public NetworkLocationDataSource(){
		this.updateListeners = new ConcurrentLinkedQueue();
		this.stateListeners = new ConcurrentLinkedQueue();
		this.listeners = new ConcurrentLinkedQueue();
		this.locationListeners = new ConcurrentLinkedQueue();
	}

	public void addTimeoutListener(NetworkTimeoutListener listener) {
		Queue callbacks = this.listeners;
		if (callbacks != null) {
			synchronized (callbacks) {
				EngineUtils.addIfAbsent(callbacks, listener);
			}
		}
	}

	public void removeTimeoutListener(NetworkTimeoutListener listener) {
		Queue callbacks = this.listeners;
		if (callbacks != null) {
			synchronized (callbacks) {
				EngineUtils.removeByIdentity(callbacks, listener);
			}
		}
	}

	public void dispatchLocation(LocationData locationData){
		// These calls dereference locationData, so a null fix throws NullPointerException before
		// any pool or listener state is touched.
		locationData.getLatitude();
		locationData.getLongitude();

		DurablePool timeout = this.timeoutPool;
		
		Queue updateCallbacks = this.updateListeners;
		Queue locationCallbacks = this.locationListeners;

		if ((timeout != null) && (updateCallbacks != null) && (locationCallbacks != null)) {
			// drain runs on the timeout pool for every fix, before any listener is called.
			timeout.drain();

			synchronized (updateCallbacks) {
				// A fix that arrives with no update listener stops the service instead, and
				// network location listeners then receive nothing.
				if (updateCallbacks.peek() == null) {
					stop(null);
					return;
				}
				for(Iterator iterator = updateCallbacks.iterator();iterator.hasNext();){
					NetworkUpdateListener updateCallback = (NetworkUpdateListener)iterator.next();

					// A listener that throws is logged, and the loop goes on to the next one.
					try {
						updateCallback.getClass().getName();
						updateCallback.onUpdate(locationData);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("NetworkLocationDataService", e);
					}
				}

			}
			synchronized (locationCallbacks) {
				for(Iterator iterator = locationCallbacks.iterator();iterator.hasNext();){
					NetworkLocationListener locationCallback = (NetworkLocationListener)iterator.next();
					
					try {
						locationCallback.onNetworkLocation(locationData);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("NetworkLocationDataService", e);
					}
				}
			}
		}
	}

	/**
	 * The last removal calls the no-argument stop(), while dispatchLocation uses stop(null).
	 */
	public void removeUpdateListener(NetworkUpdateListener listener) {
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

	public void addUpdateListener(NetworkUpdateListener listener) {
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
		// The source passed to attach must be a ServiceContainer, or the cast throws
		// ClassCastException.
		this.timeoutPool = ((ServiceContainer)source).getRunnerServiceRegistry()
						.getOrCreateDelayedPool("networkLocationUpdateTimeoutThreadPool");
		// on timeout, every update listener is dropped and the timeout listeners are notified
		this.timeoutTask = new Runnable() {
			@Override
			public void run() {
				// The task reads the fields into locals and checks them for null, so it does
				// nothing once release has run.
				Queue updateCallbacks = NetworkLocationDataSource.this.updateListeners;
				Queue timeoutCallbacks = NetworkLocationDataSource.this.listeners;
				if ((updateCallbacks != null)
						&& (timeoutCallbacks != null)) {
					synchronized (updateCallbacks) {
						// Removal during iteration is allowed by ConcurrentLinkedQueue's weakly
						// consistent iterator, and the nested lock inside removeUpdateListener
						// re-enters the same monitor; the last removal triggers stop.
						for(Iterator iterator = updateCallbacks.iterator();iterator.hasNext();){
							NetworkUpdateListener updateCallback = (NetworkUpdateListener)iterator.next();
							
							NetworkLocationDataSource.this.removeUpdateListener(updateCallback);
						}
					}
					// Timeout listeners are told only after all update listeners have been
					// removed.
					synchronized (timeoutCallbacks) {
						for(Iterator iterator = timeoutCallbacks.iterator();iterator.hasNext();){
							NetworkTimeoutListener timeoutCallback = (NetworkTimeoutListener)iterator.next();
							
							try {
								timeoutCallback.getClass().getName();

								timeoutCallback.onNetworkTimeout();
							} catch (Exception e) {
								e.printStackTrace();
								Logger2.logException("NetworkLocationDataService", e);
							}
						}
					}
				}
			}
		};
		
		this.wakeLock = ((ServiceContainer)source).getWakeLockDataService();
		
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
			// The wake lock is acquired before the provider starts, and stop releases it under the
			// same tag.
			wakeLock.acquire("NetworkLocationDataService");
			doStart(null);
			
			// unlock pairs with lock in stop, and it runs before the timeout task is placed on the
			// pool.
			timeout.unlock();
			
			long timeoutInterval = 60000;
			
			// The timeout task is scheduled 60000 ms, one minute, after start.
			timeout.executeDelayed(timeoutRunnable, timeoutInterval);
			
			synchronized (stateCallbacks) {
				for(Iterator iterator = stateCallbacks.iterator();iterator.hasNext();){
					NetworkStateListener stateCallback = (NetworkStateListener)iterator.next();
					
					try {
						stateCallback.onNetworkStateChanged(true);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("NetworkLocationDataService", e);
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

			// Only the update listeners are cleared; timeout, state and network location listeners
			// stay registered.
			updateCallbacks.clear();
			synchronized (stateCallbacks) {
				for(Iterator iterator = stateCallbacks.iterator();iterator.hasNext();){
					NetworkStateListener stateCallback = (NetworkStateListener)iterator.next();
					
					try {
						stateCallback.onNetworkStateChanged(false);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("NetworkLocationDataService", e);
					}
				}
			}
			// The wake lock is held until every state listener has been told false.
			wakeLock.release("NetworkLocationDataService");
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
		if (this.listeners != null) {
			this.listeners.clear();
			this.listeners = null;
		}
		if (this.locationListeners != null) {
			this.locationListeners.clear();
			this.locationListeners = null;
		}

		this.timeoutTask = null;
		// The pool is disposed, then nulled, so later start, stop and dispatch calls skip their
		// work.
		if (this.timeoutPool != null) {
			this.timeoutPool.dispose();
			this.timeoutPool = null;
		}
		
		this.wakeLock = null;

		// releaseLocation runs last, after every queue and the wake lock reference are gone.
		releaseLocation();
	}
	
	public static abstract interface NetworkUpdateListener{
		public abstract void onUpdate(LocationData locationData);
	}

	public static abstract interface NetworkStateListener{
		public abstract void onNetworkStateChanged(boolean started);
	}

	public static abstract interface NetworkTimeoutListener{
		public abstract void onNetworkTimeout();
	}

	public static abstract interface NetworkLocationListener{
		public abstract void onNetworkLocation(LocationData locationData);
	}
}
