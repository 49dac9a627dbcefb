/*
 * Broadcasts ErrorData to registered listeners, and the listener count drives the lifecycle: the
 * first successful add calls start(null) and removing the last listener calls stop(null). doStart
 * and doStop are empty, so starting and stopping do nothing here beyond what Lifecycle does. After
 * release the queue is null, and add, remove and dispatch become no-ops.
 */
package app.location.data;

import app.location.common.Logger2;
import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import app.location.event.ErrorData;
import com.draradex.locationengine.apklib.util.EngineUtils;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ErrorDataSource <T extends ServiceProvider> extends Lifecycle{
	Queue<ErrorListener> listeners;
	
	public ErrorDataSource(){
		this.listeners = new ConcurrentLinkedQueue();
	}
	
	public void removeListener(ErrorListener listener) {
		Queue callbacks = this.listeners;
		if (callbacks != null) {
			// Holding the queue lock keeps the removal and the emptiness check together, so no add
			// from addListener can slip in between them.
			synchronized (callbacks) {
				// removing the last listener stops the service
				if ((EngineUtils.removeByIdentity(callbacks, listener))
						&& (callbacks.peek() == null))
					stop(null);
			}
		}
	}

	public void addListener(ErrorListener listener) {
		Queue callbacks = this.listeners;
		if (callbacks != null) {
			// peek() == listener holds only when the new listener sits at the head of this FIFO
			// queue, which means the queue was empty before this add.
			synchronized (callbacks) {
				// adding the first listener starts the service
				if ((EngineUtils.addIfAbsent(callbacks, listener))
						&& (callbacks.peek() == listener))
					start(null);
			}
		}
	}

	public final void setSource(T source){
	}

	@Override
	protected final void doStart(Map<String, Object> options) {
	}

	public void dispatchError(ErrorData errorData){
		Queue callbacks = this.listeners;
		if (callbacks != null) {
			synchronized (callbacks) {
				for(Iterator iterator = callbacks.iterator(); iterator.hasNext();){
					ErrorListener listener = (ErrorListener)iterator.next();
					
					try {
						// A listener that throws is logged, and the loop goes on to the next one.
						listener.onError(errorData);
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logException("ErrorDataService", e);
					}
				}
			}
		}
	}

	@Override
	protected final void doStop(Map<String, Object> options){
	}

	@Override
	protected final void release(){
		if (this.listeners != null) {
			this.listeners.clear();
			this.listeners = null;
		}
	}
	
	public static abstract interface ErrorListener{
		public abstract void onError(ErrorData errorData);
	}
}
