/*
 * Feeds averaged accelerometer samples from a sensor that a subclass provides to three listener
 * queues, and reports start and stop to state listeners. start runs doStart, which checks sensor
 * availability once and then passes a new MotionSampler, wired to the shared AccelDispatcher, to
 * startSensor. The dispatcher then pushes each averaged SensorData to sample listeners first and
 * general listeners second. stop halts the sensor, drops the sample listeners and tells state
 * listeners false. release detaches the dispatcher and nulls every queue, so later start, stop or
 * dispatch calls fail their null checks and do nothing.
 */
package app.location.data;

import app.location.common.Logger2;
import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import app.location.event.SensorData;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AccelDataSource<T extends ServiceProvider> extends Lifecycle{
	/**
	 * Availability cache with three states: -1 means not yet checked, 1 means the sensor is
	 * available and 0 means it is not.
	 */
	int cachedEnabled = -1;
	Queue<AccelStateListener> stateListeners;
	Queue<AccelSampleListener> sampleListeners;
	Queue<AccelListener> listeners;
	AccelDispatcher dispatcher;
	
	public AccelDataSource(){
		// The dispatcher keeps a back-reference to this source so it can reach the listener queues
		// when a sample arrives.
		this.dispatcher = new AccelDispatcher(this);
		this.sampleListeners = new ConcurrentLinkedQueue();
		this.stateListeners = new ConcurrentLinkedQueue();
		this.listeners = new ConcurrentLinkedQueue();
	}

	public final void setSource(T source){
	}

	protected abstract boolean startSensor(MotionSampler mSampler);

	protected abstract boolean isSensorAvailable();

	protected abstract void stopSensor();

	protected abstract void releaseSensor();

	static class AccelDispatcher implements MotionSampler.SampleListener{
		AccelDataSource owner;

		AccelDispatcher(AccelDataSource owner){
			this.owner = owner;
		}
		
		@Override
		public void onAveraged(SensorData event){
			AccelDataSource accel = this.owner;
			Queue sndrCallbacks, callbacks;
			
			if (accel != null)
				sndrCallbacks = accel.sampleListeners;
			else
				sndrCallbacks = null;
			
			if (accel != null)
				callbacks = accel.listeners;
			else
				callbacks = null;
			
			// Delivery happens only while the dispatcher is still attached and both queues exist;
			// after release the owner is null and the sample is dropped.
			if ((accel != null) && (sndrCallbacks != null)
					&& (callbacks != null)) {
				synchronized (sndrCallbacks) {
					for(Iterator iterator = sndrCallbacks.iterator(); iterator.hasNext();){
						AccelSampleListener sndrCallback = (AccelSampleListener)iterator.next();
						
						// A listener that throws is logged and skipped, so the remaining listeners
						// still receive the sample.
						try {
							sndrCallback.onSample(event);
						} catch (Exception e) {
							e.printStackTrace();
							Logger2.logException("AccelDataService", e);
						}
					}
				}
				// General listeners see a sample only after every sample listener has handled it.
				synchronized (callbacks) {
					for(Iterator iterator = callbacks.iterator(); iterator.hasNext();){
						AccelListener callback = (AccelListener)iterator.next();
						
						try {
							callback.onEvent(event);
						} catch (Exception e) {
							e.printStackTrace();
							Logger2.logException("AccelDataService", e);
						}
					}
				}
			}
		}
	}

	public static abstract interface AccelStateListener{
		public abstract void onAccelStateChanged(boolean started);
	}

	public static abstract interface AccelSampleListener{
		public abstract void onSample(SensorData event);
	}

	public static abstract interface AccelListener{
		public abstract void onEvent(SensorData event);
	}
	
	@Override
	protected final void doStart(Map<String, Object> options){
		if (this.dispatcher != null) {
			// sensor availability is checked once and cached
			if (this.cachedEnabled == -1)
				this.cachedEnabled = (isSensorAvailable() ? 1 : 0);
			
			// Once the cache holds 0, no sampler is built and startSensor is not called on this
			// start or on any later one.
			boolean isAvailable = this.cachedEnabled == 1;
			
			if (isAvailable) {
				// A new sampler is created on every start, and all of them report through the same
				// dispatcher.
				MotionSampler mSampler = new MotionSampler(this.dispatcher);

				startSensor(mSampler);
			}
		}
	}
	
	@Override
	public final void start(Map<String, Object> options) {
		Queue stateCallbacks = this.stateListeners;
		if (stateCallbacks != null) {
			// State listeners are told true after doStart even when the sensor was unavailable and
			// nothing was started.
			doStart(null);
			synchronized (stateCallbacks) {
				for(Iterator iterator = stateCallbacks.iterator(); iterator.hasNext();){
					AccelStateListener stateCallback = (AccelStateListener)iterator.next();
					
					try {
						stateCallback.onAccelStateChanged(true);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("AccelDataService", e);
					}
				}
			}
		}
	}
	
	@Override
	protected final void doStop(Map<String, Object> options){
		stopSensor();
	}
	
	@Override
	public final void stop(Map<String, Object> options) {
		Queue sndrCallbacks = this.sampleListeners;
		Queue stateCallbacks = this.stateListeners;
		if ((sndrCallbacks != null) && (stateCallbacks != null)) {
			// stop calls stopSensor directly rather than going through doStop, and it clears only
			// the sample listeners; general and state listeners stay registered.
			stopSensor();
			
			sndrCallbacks.clear();
			synchronized (stateCallbacks) {
				for(Iterator iterator = stateCallbacks.iterator(); iterator.hasNext();){
					AccelStateListener stateCallback = (AccelStateListener)iterator.next();
					
					try {
						stateCallback.onAccelStateChanged(false);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("AccelDataService", e);
					}
				}
			}
		}
	}
	
	@Override
	protected final void release(){
		if (this.dispatcher != null) {
			// Clearing owner first means any sample still in flight finds a null owner in
			// onAveraged and is dropped.
			this.dispatcher.owner = null;
			this.dispatcher = null;
		}
		if (this.sampleListeners != null) {
			this.sampleListeners.clear();
			this.sampleListeners = null;
		}
		if (this.stateListeners != null) {
			this.stateListeners.clear();
			this.stateListeners = null;
		}
		if (this.listeners != null) {
			this.listeners.clear();
			this.listeners = null;
		}
		
		// releaseSensor runs last, after all listener queues are gone.
		releaseSensor();
	}
}
