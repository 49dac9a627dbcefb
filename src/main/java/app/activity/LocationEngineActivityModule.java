/*
 * Builds the activity state machine as this task's handle, subscribes to it and forwards each
 * result to its own listeners. Listeners are kept unique, removed by identity and notified while
 * the queue is locked. An exception from one listener is logged without stopping the rest. After
 * onReset the queue is null, so adding, removing and forwarding do nothing.
 */
package app.activity;

import app.location.engine.LocationTask;
import app.location.engine.ServiceAccessor;
import app.activity.model.ActivityDataArray;
import app.activity.state.ActivityStateMachine;
import app.location.base.TaggedTask;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationEngineActivityModule extends LocationTask implements ActivityStateMachine.ActivityDataListener
{
	public interface ActivityListener {
		void onActivityData(ActivityDataArray aData);
	}
	
	Queue<ActivityListener> listeners;
	
	public LocationEngineActivityModule(ActivityServiceConfig aOptions) {
		super(aOptions);

		listeners = new ConcurrentLinkedQueue<>();
	}

	public void addListener(ActivityListener aListener) {
		// Reads the field once into a local, so a concurrent onReset that nulls it cannot cause a
		// NullPointerException mid-call.
		Queue<ActivityListener> listeners = this.listeners;
		if (listeners != null) {
			synchronized (listeners) {
				EngineUtils.addIfAbsent(listeners, aListener);
			}			
		}
	}

	@Override
	public void onActivityData(ActivityDataArray aData) {
		Queue<ActivityListener> listeners = this.listeners;
		if (listeners != null) {
			synchronized (listeners) {
				Iterator<ActivityListener> iterator = listeners.iterator();
				while (iterator.hasNext()) {
					try {
						ActivityListener listener = iterator.next();
						listener.onActivityData(aData);
					}
					catch (Exception e) {
						e.printStackTrace();
						Logger2.log("LocationEngineActivityModule", e);
					}
				}
				
			}			
		}		
	}

	public void removeListener(ActivityListener aListener) {
		Queue<ActivityListener> listeners = this.listeners;
		if (listeners != null) {
			synchronized (listeners) {
				EngineUtils.removeByIdentity(listeners, aListener);
			}
		}
	}

	/**
	 * Each new handle is a fresh state machine with this module as its listener, so its results
	 * arrive in onActivityData.
	 */
	@Override
	protected TaggedTask createHandle(ServiceAccessor aOptions) {
		ActivityServiceConfig options = (ActivityServiceConfig)aOptions;
		ActivityStateMachine stateMachine = new ActivityStateMachine(options);
		stateMachine.addListener(this);
		return stateMachine;
	}

	@Override
	protected void onReset() {
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
	}
}
