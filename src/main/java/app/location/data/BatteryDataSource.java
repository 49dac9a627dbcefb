/*
 * Reports the charging state, which a subclass reads, to registered listeners, and notifies them
 * only when the state differs from the last value reported. start pushes the current reading
 * through dispatchState before calling doStart. release drops the listener queue, then lets the
 * subclass free its own resources.
 */
package app.location.data;

import app.location.common.Logger2;
import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BatteryDataSource <T extends ServiceProvider> extends Lifecycle{
	Queue<BatteryListener> listeners;
	/**
	 * Last reported state: -1 means none yet, 1 means charging and 0 means not charging.
	 */
	int state;
	
	public BatteryDataSource(){
		this.state = -1;
		this.listeners = new ConcurrentLinkedQueue();
	}

	public final void setSource(T source){
	}

	protected abstract boolean readCharging();

	protected abstract void releaseBattery();
	
	@Override
	public final void start(Map<String, Object> options){
		// The first start always notifies, because state is still -1 at that point.
		dispatchState(readCharging());
		doStart(null);
	}
	
	@Override
	protected final void release(){
		if (this.listeners != null) {
			this.listeners.clear();
			this.listeners = null;
		}
		releaseBattery();
	}

	public void dispatchState(boolean isCharging){
		Queue callbacks = this.listeners;
		
		if (callbacks != null) {
			// listeners are only notified when the charging state changes
			if ((this.state == -1) || ((this.state == 1) != isCharging)) {
				this.state = (isCharging ? 1 : 0);
				// Example: from -1, true notifies and sets 1; true again gives (1==1)!=true, which
				// is false, so nothing is sent; false then notifies and sets 0.
				synchronized (callbacks) {
					for(Iterator iterator = callbacks.iterator(); iterator.hasNext();){
						BatteryListener callback = (BatteryListener)iterator.next();
						
						try {
							callback.onStateChanged(isCharging);
						} catch (Exception e) {
							e.printStackTrace();
							Logger2.logException("BatteryDataService", e);
						}
					}
				}
			}
		}
	}

	public static abstract interface BatteryListener{
		public abstract void onStateChanged(boolean isCharging);
	}
}
