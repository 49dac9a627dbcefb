/*
 * Forwards activity transition events to registered listeners, starting the component when the
 * first listener is added and stopping it when the last one is removed. Each listener is wrapped
 * in a ListenerEntry with its registration time, and notifyTransition passes an event only to
 * listeners registered before the event's timestamp. Listeners are matched by identity, and all
 * queue access is synchronized on the queue.
 */
package app.geofence.data;

import app.location.engine.Lifecycle;
import app.location.event.ActivityEventDataArray;
import app.location.common.Logger2;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
* passes transition events on to the listeners registered before them
*/
public abstract class GeofenceTransitionDataService extends Lifecycle 
{
	Queue listeners = new ConcurrentLinkedQueue();
	
	/**
	* removes a transition listener, stops once none is left
	*/
	public void removeListener(GeofenceTransitionListener listener)
	{
		final Queue listeners = this.listeners;
		
		if(listeners != null)
		{
			synchronized(listeners)
			{
				final Iterator it = listeners.iterator();
				
				while(it.hasNext())
				{
					if (((ListenerEntry) it.next()).listener == listener)
					{
						it.remove();
						
						// An empty queue after removal means the last listener left, so the
						// component stops.
						if(listeners.peek() == null)
						{
							stop(null);
						}
						
						return;
					}
				}				
			}
		}
	}
	
	/**
	* adds a transition listener, starts with the first one
	*/
	public void addListener(GeofenceTransitionListener listener)
	{
		final Queue listeners = this.listeners;
		
		if(listeners != null)
		{
			synchronized(listeners)
			{
				// maintain only one request per listener
				final Iterator it = listeners.iterator();
				
				while(it.hasNext())
				{
					if(((ListenerEntry) it.next()).listener == listener)
					{
						return;
					}
				}
				
				final ListenerEntry entry = 
					new ListenerEntry(listener, System.currentTimeMillis());
				listeners.add(entry);
				
				// The new entry is at the head only if the queue was empty, so start runs just for
				// the first listener; holding the lock stops two concurrent adds from both
				// starting.
				if(listeners.peek() == entry)
				{
					start(null);
				}
			}
		}
	}
	
	public void notifyTransition(ActivityEventDataArray event)
	{
		final Queue tracker = this.listeners;
		
		if(tracker != null)
		{
			synchronized(tracker)
			{
				final Iterator it = tracker.iterator();
				
				while(it.hasNext())
				{
					try
					{
						final ListenerEntry entry = 
							(ListenerEntry) it.next();
						
						//only events newer than the registration are passed on
						if (event.getTimestamp() > entry.timestamp)
						{
							event.getTimestamp();
							entry.listener.onTransition(event);
						}
						else
						{
							event.getTimestamp();
						}
					}
					catch (Exception ex)
					{
						// An exception from one listener is logged and the remaining listeners are
						// still notified.
						ex.printStackTrace();
						Logger2.log("GeofenceTransitionEventDataService", ex);
					}
				}
			}		
		}
	}
	
	protected void onReset()
	{
	}
	
	@Override
	protected final void release()
	{
		// Once listeners is null, add, remove and notify do nothing, so the component is never
		// started or stopped again through them.
		final Queue listeners = this.listeners;
		
		if(listeners != null)
		{
			listeners.clear();
			this.listeners = null;
		}
		
		onReset();
	}

	public void onReady()
	{
	}
	
	/**
	 * Pairs a listener with the time it registered, for the filter in notifyTransition.
	 */
	static class ListenerEntry
	{
		final long timestamp;
		final GeofenceTransitionListener listener;

		ListenerEntry(GeofenceTransitionListener listener, long currentTimeMillis)
		{
			this.listener = listener;
			this.timestamp = currentTimeMillis;
		}
	}
	
	/**
	* receives transition events
	*/
	public static interface GeofenceTransitionListener
	{
		public void onTransition(ActivityEventDataArray struct);
	}
}
