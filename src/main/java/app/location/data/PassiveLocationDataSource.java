/*
 * Forwards passively received fixes to registered listeners, and the listener count drives the
 * lifecycle: the first successful add calls start(null) and removing the last listener calls
 * stop(null). attach only hands the source to configure; there is no wake lock or timeout. release
 * clears and nulls the queue and then calls releaseLocation, after which add, remove and dispatch
 * do nothing.
 */
package app.location.data;

import app.location.common.Logger2;
import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import app.location.event.LocationData;
import com.draradex.locationengine.apklib.util.EngineUtils;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class PassiveLocationDataSource <T extends ServiceProvider> extends Lifecycle{
	Queue<PassiveLocationListener> listeners;

	public PassiveLocationDataSource(){
		this.listeners = new ConcurrentLinkedQueue();
	}

	public void removeListener(PassiveLocationListener listener) {
		Queue callbacks = this.listeners;
		if (callbacks != null) {
			synchronized (callbacks) {
				// removing the last listener stops the service
				if ((EngineUtils.removeByIdentity(callbacks, listener))
						&& (callbacks.peek() == null))
					stop(null);
			}
		}
	}

	public void addListener(PassiveLocationListener listener ) {
		Queue callbacks = this.listeners;
		if (callbacks != null) {
			// The new listener is at the head only when the queue was empty before this add.
			synchronized (callbacks) {
				// adding the first listener starts the service
				if ((EngineUtils.addIfAbsent(callbacks, listener))
						&& (callbacks.peek() == listener))
					start(null);
			}
		}
	}

	protected abstract void configure(T source);

	protected abstract void releaseLocation();
	
	public final void attach(T source){
		configure(source);
	}

	public void dispatchLocation(LocationData locData){
		// These calls dereference locData, so a null fix throws NullPointerException before the
		// queue is read.
		locData.getLatitude();
		locData.getLongitude();

		Queue callbacks = this.listeners;
		
		if (callbacks != null) {
			synchronized (callbacks) {
				// A fix that arrives with no listener stops the service instead, and the fix is
				// discarded.
				if (callbacks.peek() == null) {
					stop(null);
					return;
				}
				
				for(Iterator iterator = callbacks.iterator(); iterator.hasNext();){
					PassiveLocationListener callback = (PassiveLocationListener)iterator.next();
					
					// A listener that throws is logged, and the remaining listeners still get the
					// fix.
					try {
						callback.getClass().getName();
						callback.onLocation(locData);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("PassiveLocationDataService", e);
					}
				}
			}
		}
	}
	
	@Override
	protected final void release(){
		if (this.listeners != null) {
			this.listeners.clear();
			this.listeners = null;
		}
		releaseLocation();
	}
	
	public static abstract interface PassiveLocationListener{
		public abstract void onLocation(LocationData locationData);
	}
}
