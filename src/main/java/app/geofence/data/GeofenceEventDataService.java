/*
 * Relays geofence events to registered GeofenceEventListener objects through notifyListeners,
 * leaving the GeofenceListener callbacks and the two abstract hooks to subclasses. attachService
 * must run before start or stop, since both do nothing without a service. start runs doStart, then
 * onReady, then onFencesLoaded with a copy of all fences when there are any, and only then
 * registers with the manager; stop runs doStop and onReady and then unregisters.
 */
package app.geofence.data;

import app.location.engine.Lifecycle;
import app.geofence.GeofenceHub;
import app.geofence.GeofenceManager2;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceEventData;
import app.geofence.model.GeofenceKey;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
* passes geofence events on to its listeners
*/
public abstract class GeofenceEventDataService 
	extends Lifecycle implements GeofenceManager2.GeofenceListener 
{
	GeofenceManager2 geofenceService;
	Queue listeners = new ConcurrentLinkedQueue();
	
	/**
	* adds a listener for geofence events
	*/
	public void addListener(GeofenceEventListener listener)
	{
		final Queue listeners = this.listeners;
		
		if(listeners != null)
		{
			synchronized(listeners)
			{
				EngineUtils.addIfAbsent(listeners, listener);
			}
		}
	}
	
	/**
	* removes a listener for geofence events
	*/
	public void removeListener(GeofenceEventListener listener)
	{
		final Queue listeners = this.listeners;
		
		if(listeners != null)
		{
			synchronized(listeners)
			{
				EngineUtils.removeByIdentity(listeners, listener);
			}
		}
	}

	protected GeofenceData findFence(GeofenceKey key)
	{
		final GeofenceManager2 geofenceService = this.geofenceService;
		
		if(geofenceService != null)
		{
			return geofenceService.findGeofence(key);
		}
		
		return null;
	} 
	
	protected abstract void onFencesLoaded(List<GeofenceData> fences);
	
	protected abstract void onReady();
	
	public final void attachService(GeofenceHub geofenceHub)
	{
		geofenceService = geofenceHub.getGeofenceManager();
	}
	
	protected void onReset()
	{
	}

	/**
	 * Each listener is called in turn while the queue is locked; an exception from one is logged
	 * and the remaining listeners are still called.
	 */
	public void notifyListeners(GeofenceEventData event)
	{
		Objects.toString(event);
		
		final Queue listeners = this.listeners;
		
		if(listeners != null)
		{
			synchronized(listeners)
			{
				final Iterator it = listeners.iterator();
				
				while(it.hasNext())
				{
					try
					{
						((GeofenceEventListener) it.next()).onLocation(event);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Logger2.log("GeofenceEventDataService", ex);
					}
				}
			}		
		}
	}
	
	@Override
	public final void start(Map<String, Object> parameters)
	{
		final GeofenceManager2 geofenceService = this.geofenceService;
		
		if(geofenceService != null)
		{
			doStart(parameters);
			onReady();
			final Queue allFences = geofenceService.getAllGeofences();
			
			if(allFences != null && allFences.size() > 0)
			{
				// The subclass gets its own list copy, not the manager's queue.
				onFencesLoaded(new ArrayList(allFences));
			}
			
			geofenceService.addListener(this);
		}
	}

	@Override
	public final void stop(Map<String, Object> parameters)
	{
		final GeofenceManager2 geofenceService = this.geofenceService;
		
		if(geofenceService != null)
		{
			doStop(parameters);
			// onReady runs on stop as well as on start.
			onReady();
			geofenceService.removeListener(this);
		}
	}
	
	@Override
	protected final void release()
	{
		// Afterwards findFence returns null, listener calls do nothing, and start and stop do
		// nothing until attachService runs again.
		geofenceService = null;
		final Queue listeners = this.listeners;
		
		if(listeners != null)
		{
			listeners.clear();
			this.listeners = null;
		}
		
		onReset();
	}

	/**
	* receives geofence events
	*/
	public static interface GeofenceEventListener
	{
		public void onLocation(GeofenceEventData event);
	}
}
