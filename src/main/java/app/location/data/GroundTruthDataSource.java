/*
 * Relays ground-truth LocationData to registered listeners. attach hands the source to the
 * subclass's configure. dispatchGroundTruth walks the listener queue under its lock and logs and
 * skips any listener that throws. release clears and nulls the queue before calling
 * releaseGroundTruth, after which dispatch does nothing.
 */
package app.location.data;

import app.location.common.Logger2;
import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import app.location.event.LocationData;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class GroundTruthDataSource <T extends ServiceProvider> extends Lifecycle{
	Queue<GroundTruthListener> listeners;

	public GroundTruthDataSource(){
		this.listeners = new ConcurrentLinkedQueue();
	}
	
	protected abstract void configure(T source);
	
	protected abstract void releaseGroundTruth();
	
	public final void attach(T source){
		configure(source);
	}
	
	public void dispatchGroundTruth(LocationData locationData){
		Queue callbacks = this.listeners;
		// A null queue here means release has already run.
		if (callbacks != null) {
			synchronized (callbacks) {
				for(Iterator iterator = callbacks.iterator(); iterator.hasNext();){
					GroundTruthListener callback = (GroundTruthListener)iterator.next();
					
					// An exception from one listener is logged and does not stop delivery to the
					// others.
					try {
						callback.onGroundTruth(locationData);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("LocationGroundTruthDataService", e);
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
		
		releaseGroundTruth();
	}
	
	public static abstract interface GroundTruthListener{
		public abstract void onGroundTruth(LocationData locationData);
	}
}
