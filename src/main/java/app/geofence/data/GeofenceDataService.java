/*
 * Keeps a spatial index of geofences, keyed by the tile key string that computeGeohash derives for
 * each fence, together with a queue of entered fences and a queue of nearby fences. doStart fills
 * the index from the manager's full list and registers ServiceListener, which forwards the
 * manager's callbacks through dispatch with ids that handleMessage maps back to onDwell, onEnter
 * and onExit to keep the index current. queryNearby gathers indexed and entered fences around a
 * location, evaluates a GeofenceEvent for each, and rebuilds both queues; it also stores the
 * location, radius and accuracy that consumeEntered and findNearby later reuse. Each collection is
 * guarded by synchronizing on that collection, and after release every method finds nulls and does
 * nothing.
 */
package app.geofence.data;

import app.location.engine.ServiceProvider;
import app.location.event.LocationData;
import app.geofence.GeofenceHub;
import app.geofence.GeofenceManager2;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceEvent;
import app.geofence.model.GeofenceKey;
import app.location.runner.ThreadedComponent;
import app.geo.BoundingBox;
import app.geo.GeoUtils;
import app.geo.TileCoord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class GeofenceDataService extends ThreadedComponent implements GeofenceManager2.GeofenceListener 
{
	/**
	 * Radius and accuracy are held as the raw long bits of doubles so they can be swapped
	 * atomically; queryNearby overwrites both, while consumeEntered and findNearby decode them
	 * with Double.longBitsToDouble, so the initial values apply only until the first queryNearby.
	 */
	AtomicLong accuracyBits = new AtomicLong(Double.doubleToLongBits(2.32));
	AtomicLong radiusBits = new AtomicLong(Double.doubleToLongBits(0.25));
	/**
	 * Sorts events by ascending distance for findNearby; Double.compare puts NaN distances after
	 * all others and -0.0 before 0.0.
	 */
	Comparator<GeofenceEvent> distanceComparator = new Comparator()
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			final GeofenceEvent first = (GeofenceEvent) lhs;
			final GeofenceEvent second = (GeofenceEvent) rhs;
			final int result = Double.compare(first.getDistance(), second.getDistance());
			return result;
		}
	}; 
	/**
	 * Location from the latest queryNearby; it is null before that and after doStop or release,
	 * and consumeEntered evaluates fences against it.
	 */
	LocationData location;
	/**
	 * ingressFences holds the fences currently treated as entered, and nearbyFences holds the
	 * result of the last queryNearby; both are concurrent queues, but every scan that removes
	 * entries also locks the queue itself so scans and removals don't interleave.
	 */
	Queue ingressFences = new ConcurrentLinkedQueue(),
		nearbyFences = new ConcurrentLinkedQueue();
	/**
	 * Scratch tile reused by queryNearby; doStart creates it and doStop clears it, so queryNearby
	 * does no work while it is null.
	 */
	TileCoord tileCoords; 
	/**
	* multimap of tile key to the list of geofences within that tile.
	*/
	Map geohashIndex = new ConcurrentHashMap();
	/**
	 * Set by initialize; doStart returns early while it is null, so initialize must run first.
	 */
	GeofenceManager2 service;
	ServiceListener listener = new ServiceListener(this);

	@Override
	protected void initialize(ServiceProvider provider)
	{
		// The cast requires the provider to be a GeofenceHub, otherwise it throws
		// ClassCastException.
		service = ((GeofenceHub) provider).getGeofenceManager();
	}

	public GeofenceDataService()
	{
		super("GeofenceDataService");
	}

	/**
	* events are read by the client exactly once
	*/
	public GeofenceEvent consumeEntered(GeofenceKey key)
	{    		
		// Fields are copied to locals so that a concurrent release nulling them cannot slip in
		// between the null check and the use; location may still be null here.
		final Queue ingressFences = this.ingressFences;
		final LocationData location = this.location;
		final AtomicLong radiusBits = this.radiusBits;
		final AtomicLong accuracyBits = this.accuracyBits; 

		if(ingressFences != null && radiusBits != null && accuracyBits != null)
		{
			synchronized(ingressFences)
			{
				final Iterator it = ingressFences.iterator();
				
				while(it.hasNext())
				{
					// Only a matching fence whose fresh event reports egress is removed and
					// returned, so each exit is handed out at most once; a matching fence that is
					// still inside stays queued, and the loop keeps looking for other entries with
					// the same key.
					final GeofenceData fence = ( GeofenceData ) it.next();
					if (key.equals(fence.getKey()) == false)
					{
						continue;
					}
					
					// The event is built against the radius and accuracy of the last queryNearby,
					// or the initial values if it has not run yet.
					final GeofenceEvent event = new GeofenceEvent(fence, location, 
						Double.longBitsToDouble(radiusBits.get()), 
						Double.longBitsToDouble(accuracyBits.get()));
						
					if(event.isEgress())
					{
						//remove from ingressFences			
						it.remove();
						//set the egress
						fence.setIngress(false);
						fence.setEgress(true);
						return event;  
					}
					else
					{
						Objects.toString(key);
					}
				}
			}
		}

		// Null means no ingress fence with this key has been left yet, or the service is
		// released.
		return null;
	}

	/**
	 * Synchronized so overlapping queries do not interleave, though the other methods lock the
	 * individual collections, not this monitor. The returned queue is the shared nearbyFences
	 * itself, cleared and refilled on each call, and null after release. Before doStart it comes
	 * back unchanged and the location is not stored.
	 */
	public synchronized Queue<GeofenceData> queryNearby(
		LocationData location, double radius, double accuracy)
	{
		//evaluate the geofences around the location and update the ingress fences
		final AtomicLong radiusBits = this.radiusBits;
		final AtomicLong accuracyBits = this.accuracyBits;
		final TileCoord tileCoord = this.tileCoords;
		final Queue nearbyFences = this.nearbyFences;
		final Map geohashIndex = this.geohashIndex;
		final Queue ingressFences = this.ingressFences;
		if(radiusBits != null && accuracyBits != null && tileCoord != null && 
			nearbyFences != null && geohashIndex != null && ingressFences != null)
		{
			// Stored before evaluation so that consumeEntered and findNearby see the same
			// parameters this query used.
			radiusBits.set( Double.doubleToLongBits(radius));
			accuracyBits.set( Double.doubleToLongBits(accuracy));
			this.location = location;
			final ArrayList fenceSource = new ArrayList();
			
			//gather up the ingress entries first
			synchronized(ingressFences)
			{
				final Iterator it = ingressFences.iterator();
				
				while (it.hasNext())
				{
					final GeofenceData fence = (GeofenceData) it.next();
					fenceSource.add(fence);
				}
			}
			 
			//gather up the entries indexed under the zoom 15 tile and its neighbours
			GeoUtils.getTile(location.getLatitude(), location.getLongitude(), 
				15, tileCoord);
			// Precision comes from the tile itself, so the neighbour keys below are built at the
			// same zoom as the centre tile.
			final int levelX = tileCoord.getX(), levelY = tileCoord.getY(), precision = tileCoord.getZoom();
		
			final HashSet matchedGeohashes = new HashSet(); 			
			
			// Walks the 3x3 block around the centre tile; for tile (100, 200) that is x 99..101 by
			// y 199..201, nine keys. An index key matches when the tile key starts with it, and
			// matchedGeohashes stops a key's list from being added once for each of the nine tiles
			// it covers.
			for (int x = levelX - 1, y; x <= levelX + 1; ++ x)
			{
				for (y = levelY - 1; y <= levelY + 1; ++ y)
				{
					final String tileKey = GeoUtils.getQuadkey(x, y, precision);
					final Set geohashes = geohashIndex.keySet();
					
					// Locking the index map keeps onEnter, onExit and onDwell, which lock the same
					// map, from changing the lists while they are copied.
					synchronized(geohashIndex)
					{
						final Iterator it = geohashes.iterator();
						
						while (it.hasNext())
						{
							final String prefix = (String) it.next();
							
							final List fences = 
								(tileKey.startsWith(prefix) && matchedGeohashes.add(prefix)) ?
								 (List) geohashIndex.get(prefix) : 
								 null;
							
							final int count = fences != null ? fences.size() : 0;
							
							if(count > 0)
							{
								fenceSource.addAll(fences);
							}
						}					 
					}					 
				}
			}
				
			//evaluate each geofence once and rebuild the nearby fences
			
			final HashSet evcache = new HashSet(), fencesToRemoveFromIngress = new HashSet();
			
			// fenceSource can hold the same fence twice, once from ingress and once from the
			// index; evcache keeps only the first, the ingress copy, so each key is evaluated
			// once.
			synchronized(nearbyFences)
			{
				nearbyFences.clear();					
				final int size = fenceSource.size();
				
				for (int i = 0; i < size; ++ i)
				{
					final GeofenceEvent event;
					final GeofenceData fence = (GeofenceData) fenceSource.get(i);
					final GeofenceKey fenceKey = fence.getKey();
					
					if (evcache.add(fenceKey) == false)
					{
						continue;
					}
					
					event = new GeofenceEvent(fence, location,
						radius, accuracy);
					
					event.toString();
					// Flags are cleared here and set again below only when addIngress actually
					// adds the fence, so a fence that was already in ingress ends this pass with
					// its ingress flag false.
					fence.setBreach(event);
					//reset the egress and ingress flags, they are set again below where the event calls for it
					fence.setIngress(false);
					fence.setEgress(false);
					
					// Ingress is checked before egress, so an event that is both leaves the fence
					// in ingress rather than purging it.
					if (event.isIngress())
					{
						//add to ingress if not yet added
						if (addIngress(fence))
						{
							fence.setIngress(true);
						}
					}
					
					else if(event.isEgress())
					{
						//mark for purging in ingressFences
						fencesToRemoveFromIngress.add(fenceKey);
					}
					
					else if (event.getDistance() == 0.0d && event.getAccuracy() == event.getBestAccuracy())
					{
						//no distance left and the accuracy is at its best
						if (addIngress(fence))
						{
							fence.setIngress(true);
						}
					}

					// Every evaluated fence goes into nearbyFences whatever its outcome, including
					// those that reported egress.
					nearbyFences.add(fence);
				}
			}		
			
			//remove the egressed geofences from ingressFences, flagging their egress
			synchronized(ingressFences)
			{
				// The purge runs after the nearbyFences lock is released, so the two queue locks
				// are never held together; only fences that were in ingress get the egress flag,
				// and a fence reporting egress that was never entered keeps both flags false.
				final Iterator it =ingressFences.iterator();
				
				while(it.hasNext()) 
				{
					final GeofenceData fence = (GeofenceData) it.next();
					
					if (fencesToRemoveFromIngress.contains(fence.getKey()))
					{
						fence.setEgress(true);
						it.remove();
					}
				}
			}
		}
		
		// Returns null after release.
		return nearbyFences;
	}

	@Override
	protected void handleMessage(int msgid, Object payload)
	{
		// Ids match the dispatch calls in ServiceListener: 0 dwell, 1 enter, 2 exit. Other ids
		// are ignored.
		switch(msgid)
		{
		case 0: 
			onDwell((GeofenceData) payload); 
			break;
		case 1: 
			onEnter((GeofenceData) payload); 
			break;
		case 2: 
			onExit((GeofenceData) payload); 
			break;  
		}
	}

	/**
	 * Removes the fence from the index, not adds it. The fence is looked up under the key computed
	 * from its current geometry, so onExit passes the indexed copy to find the old entry. Only
	 * when the index held it are nearbyFences and ingressFences purged of the first entry with
	 * that key.
	 */
	@Override
	public void onEnter(GeofenceData geofence)
	{
		//remove the geofence from the index, then from the nearby and the ingress fences
		final Map geohashIndex = this.geohashIndex;
		final Queue nearbyFences = this.nearbyFences;
		final Queue ingressFences = this.ingressFences;
		
		if(geohashIndex != null && nearbyFences != null && ingressFences != null)
		{
			final GeofenceKey key = geofence.getKey();
			final String empty = computeGeohash(geofence);
			int count = 0;
			
			synchronized(geohashIndex)
			{
				final Set geohashes = geohashIndex.keySet();
				final Iterator it = geohashes.iterator();
				
				// Stops after the first removal, and the emptiness check below therefore runs only
				// on the list that changed; an emptied list's key is dropped so later prefix scans
				// skip it.
				while(it.hasNext() && count == 0)
				{
					final String nextHash = (String) it.next();
					
					if (empty.equals(nextHash))
					{
						final List fences = (List) geohashIndex.get(nextHash);
						final int listCount = fences.size();
						
						for (int j = 0; j < listCount; ++ j)
						{						
							final GeofenceData prevFence = (GeofenceData) fences.get(j);
							
							if (key.equals(prevFence.getKey()))
							{
								fences.remove(j);
								++ count;
								break;
							}
						}
					}
					
					if(count > 0)
					{
						if (((List) geohashIndex.get(nextHash)).size() == 0)
						{
							it.remove();
						}
					}
				}
			}
			
			if(count > 0)
			{
				synchronized(nearbyFences)
				{
					final Iterator it = nearbyFences.iterator();
					
					while(it.hasNext())
					{
						final GeofenceData nextFence = (GeofenceData) it.next();
						
						if (key.equals(nextFence.getKey()))
						{
							it.remove();
							break;
						}
					}
				}
				synchronized(ingressFences)
				{
					final Iterator it = ingressFences.iterator();

					while(it.hasNext())
					{
						final GeofenceData nextFence = (GeofenceData) it.next();
						
						if (key.equals(nextFence.getKey()))
						{
							it.remove();
							break;
						}
					}
				}
			}
		}
	}

	@Override
	protected final void doStart(Map params)
	{
		// Requires initialize to have set service; without it the index stays empty and no
		// listener is registered.
		final GeofenceManager2 service = this.service;
		final Map geofenceData = this.geohashIndex; 
		final Queue ingressFences = this.ingressFences;
		
		if(service == null || geofenceData == null || 
			ingressFences == null || listener == null)
		{
			return;
		}
		
		this.tileCoords = new TileCoord();
		
		final Queue allFences = service.getAllGeofences();
		
		if(allFences != null)
		{
			// The optional "ingressGeofenceKeys" parameter must be a List of GeofenceKey; each
			// fence whose key appears there is flagged and queued as entered, with a linear scan
			// of the list per fence.
			final List ingressFenceKeys = params != null ? 
				(List) params.get("ingressGeofenceKeys") : null;
			final Iterator fenceEntries = allFences.iterator();
			
			while(fenceEntries.hasNext())
			{
				final GeofenceData fence = (GeofenceData) fenceEntries.next();
				final GeofenceKey geofenceKey = fence.getKey();
				final String tileKey = computeGeohash(fence);
				
				// Builds one list per tile key; these plain ArrayLists are later changed only
				// while the index map is locked.
				List fencesForTile = (List) geofenceData.get(tileKey);
				
				if(fencesForTile == null)
				{
					fencesForTile = new ArrayList();
					geofenceData.put(tileKey, fencesForTile);
				}
				
				fencesForTile.add(fence);
				Objects.toString(fence);
				
				//restore the ingress fences passed in by key
				if (ingressFenceKeys != null)
				{
					for (int i = 0, s = ingressFenceKeys.size(); i < s; ++ i)
					{
						final GeofenceKey ingressKey = (GeofenceKey) ingressFenceKeys.get(i);
						
						if (geofenceKey.equals(ingressKey))
						{
							fence.setIngress(true);
							ingressFences.add(fence);
							Objects.toString(ingressKey);
							break;
						}
					}
				}
			}
		}
		
		// Registered last, so callbacks start only once the index and ingress queue are filled.
		service.addListener(listener);
	}
	
	@Override
	public void onExit(GeofenceData geofence)
	{
		// Searches every list rather than only the fence's new key, because the fence may have
		// moved to a different tile. A fence that is not indexed is ignored here. Calling onEnter
		// and onDwell while holding the lock is fine because Java monitors are reentrant, and the
		// method returns immediately after changing the map, so the weakly consistent iterator is
		// not advanced again.
		final Map geohashIndex = this.geohashIndex;
		
		if(geohashIndex != null)
		{
			final GeofenceKey key = geofence.getKey();
			final String empty = computeGeohash(geofence);
			final Set geohashes = geohashIndex.keySet();
			
			synchronized(geohashIndex)
			{
				final Iterator it = geohashes.iterator();
				
				while(it.hasNext())
				{
					final String nextHash = (String) it.next();
					final List fences = (List) geohashIndex.get(nextHash);
					final int size = fences.size();
					
					for (int j = 0; j < size; ++ j)
					{						
						final GeofenceData prevFence = (GeofenceData) fences.get(j);
						
						if (key.equals(prevFence.getKey()))
						{
							if (empty.equals(nextHash))
							{
								//same tile, copy the changes into the indexed fence
								geofence.applyChangesTo(prevFence);
							} else
							{
								//the tile changed, remove the old entry and index the new one
								onEnter(prevFence);
								onDwell(geofence);
							}
							return;
						}
					}
				}
			}
		}
	}
	
	@Override
	protected final void doStop(Map parameters)
	{
		// Clearing tileCoords turns queryNearby into a no-op until the next doStart.
		final Map geofenceData = this.geohashIndex; 
		final Queue nearbyFences = this.nearbyFences; 
		final Queue ingressFences = this.ingressFences; 
		final GeofenceManager2 service = this.service;
		final ServiceListener listener = this.listener;
		
		if(geofenceData == null || nearbyFences == null || 
			ingressFences == null || service == null || listener == null)
		{
			return;
		}
		
		geofenceData.clear();
		nearbyFences.clear();
		ingressFences.clear();
		this.location = null;
		this.tileCoords = null;
		
		service.removeListener(listener);
	}
	
	@Override
	public void onDwell(GeofenceData geofence)
	{
		//index the geofence unless it is already indexed
		final Map geohashIndex = this.geohashIndex;
		
		// Adds the fence to the list under its computed key unless a fence with the same key is
		// already there, or creates that list. Lists under other keys are not checked for the same
		// fence.
		if(geohashIndex != null)
		{
			final GeofenceKey key = geofence.getKey();
			final String empty = computeGeohash(geofence);
			final Set geohashes = geohashIndex.keySet();
			
			synchronized(geohashIndex)
			{
				final Iterator it = geohashes.iterator();
				
				while(it.hasNext())
				{
					final String nextHash = (String) it.next();
					if (empty.equals(nextHash ))
					{
						final List fences = (List) geohashIndex.get(nextHash);
						final int size = fences.size();
						
						for (int j = 0; j < size; ++ j)
						{
							final GeofenceData prevFence = (GeofenceData) fences.get(j);
							if (key.equals(prevFence.getKey()))
							{
								return;
							}
						}
						
						fences.add(geofence);
						return;
					}
				}
				
				final List fences = new ArrayList();
				fences.add(geofence);
				geohashIndex.put(empty, fences);
			}
		}
	}
		
	/**
	 * Returns true only when the fence was newly queued; it returns false if the key is already
	 * present or after release.
	 */
	boolean addIngress(GeofenceData geofence)
	{
		final Queue ingressFences = this.ingressFences;
		
		if(ingressFences != null)
		{
			final GeofenceKey key = geofence.getKey();
			
			synchronized(ingressFences)
			{
				final Iterator it = ingressFences.iterator();
				
				//only add once
				while(it.hasNext())
				{
					final GeofenceData fence = (GeofenceData) it.next();
					
					if (key.equals(fence.getKey()))
					{
						return false;
					}
				}
				
				ingressFences.add(geofence);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Uses the radius and accuracy of the last queryNearby. It searches the 3x3 tile block at zoom
	 * 15 and, while nothing is found, again at 13, 11, and so on down to 1, eight levels in all.
	 * Events from the first level with any match are returned sorted by distance. It returns an
	 * empty list if no level matches, and null after release.
	 */
	public List<GeofenceEvent> findNearby(LocationData location)
	{
		final AtomicLong accuracyBits = this.accuracyBits; 
		final AtomicLong radiusBits = this.radiusBits; 
		final Map geohashIndex = this.geohashIndex;
		final Comparator distanceComparator = this.distanceComparator;
		
		if(accuracyBits != null && radiusBits != null && 
			geohashIndex != null && distanceComparator != null)
		{
			final ArrayList nearbyFences = new ArrayList();
			final double 
				radius = Double.longBitsToDouble(radiusBits.get()), 
				accuracy = Double.longBitsToDouble(accuracyBits.get());
			final HashSet matchedGeohashes = new HashSet(); 			
			
			TileCoord tileCoord = new TileCoord();
			
			//start at zoom 15 and go two levels coarser until something is found
			int zoom = 15;
			
			while(nearbyFences.isEmpty() && zoom > 0)
			{				
				if (zoom < 15)
				{
					// Clearing lets keys seen at a finer level be matched again at a coarser one.
					matchedGeohashes.clear();
				}
				
				GeoUtils.getTile(location.getLatitude(), 
					location.getLongitude(), zoom, tileCoord);
				final int levelX = tileCoord.getX(), levelY = tileCoord.getY();
				
				for (int xe = levelX + 1, ye, x = levelX - 1, y; x <= xe; ++ x)
				{
					ye = levelY + 1;
						
					for (y = levelY - 1; y <= ye; ++ y)
					{
						final String tileKey = GeoUtils.getQuadkey(x, y, zoom);
						
						//match the indexed keys that contain or lie within this tile
						final Set geohashes = geohashIndex.keySet();
						
						synchronized(geohashIndex)
						{
							final Iterator it = geohashes.iterator();
							
							while(it.hasNext())
							{
								final String prefix = (String) it.next();
								int count = prefix.length();
								// A key shorter than zoom matches when the tile key starts with
								// it, as a coarser container. A longer or equal key matches when
								// it starts with the tile key, as a finer tile inside it. At zoom
								// 3 with tile key "012", the keys "01" and "01230" both match, but
								// "013" does not.
								final List fences = 
									(((count < zoom && tileKey.startsWith(prefix)) ||
									(count >= zoom && prefix.startsWith(tileKey))) && 
									 matchedGeohashes.add(prefix)) ?
									 (List) geohashIndex.get(prefix) : 
									 null;

								if (fences != null)
								{
									count = fences.size(); 
									if(count > 0)
									{
										for (int i = 0; i < count; ++ i)
										{
											final GeofenceData fence = (GeofenceData) fences.get(i);
											final GeofenceEvent event = new 
												GeofenceEvent(fence, location, radius,
												accuracy);
											nearbyFences.add(event);
										}
									}
								}
							}
						}
					}
				}
				
				// Steps down two zoom levels per pass; after zoom 1 it becomes -1 and the loop
				// ends.
				zoom += -2; 
			}

			//sort by distance			
			Collections.sort(nearbyFences, distanceComparator);			            
			
			return nearbyFences;
		}
		
		return null;
	}
	
	public boolean isIngress(GeofenceData input)
	{
		// Membership is by key, not by object identity; it returns false after release.
		final Queue ingressFences = this.ingressFences;
		
		if(ingressFences != null)
		{
			final GeofenceKey key = input.getKey();
			
			synchronized(ingressFences)
			{
				final Iterator it = ingressFences.iterator();

				while(it.hasNext())
				{
					final GeofenceData fence = (GeofenceData) it.next();
					
					if(key.equals(fence.getKey()))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	* computes the key of the finest tile that holds the whole geofence,
	* falling back to the zoom 15 geohash of its center
	*/
	String computeGeohash(GeofenceData input)
	{
		final double containerLat = input.getLatitude();
		final double containerLng = input.getLongitude();
		
		final BoundingBox containerBox = GeoUtils.boundingBox(
			containerLat, containerLng, input.getRadius());
		final HashSet tilesWithin = new HashSet(); 
		
		// For each level from 15 down to 1, it counts the distinct tiles covering the bounding
		// box, stopping at two; the first level with exactly one tile gives the result. A small
		// fence that fits inside one zoom 15 tile returns at once. One that straddles a zoom 15
		// edge but sits inside a single zoom 14 tile returns the zoom 14 key.
		int dmin = 0; 
		for(int level = 15; level > 0; -- level)
		{
			//count up to 2 distinct tiles, a single one means the box fits in it
			if (level < 15)
			{
				tilesWithin.clear();
				dmin = 0;
			}
			
			final int[] range = GeoUtils.getTileRange(containerBox, level);
				
			// range is read as x1, y1, x2, y2, precision, and the key is built at range[4] rather
			// than at level.
			for(int x1 = range[0], x2 = range[2], y1 = range[1], y2 = range[3], precision = range[4], x = x1, y; 
				x <= x2 && dmin < 2; ++ x)
			{
				for(y = y1; y <= y2 && dmin < 2; ++ y)
				{
					final String tileKey = GeoUtils.getQuadkey(x, y, precision);
					if (tilesWithin.add(tileKey))
					{
						++ dmin;
					}
				}
			}
			
			if(dmin == 1)
			{
				return (String) tilesWithin.iterator().next();
			}
		}
		
		return GeoUtils.geohash(
			containerLat, containerLng, 15);
	}
	
	@Override
	protected final void release()
	{
		// With every field nulled, the null checks in the other methods make later calls do
		// nothing or return null or false.
		accuracyBits = null;
		radiusBits = null;
		distanceComparator = null;
		service = null;
		
		if(listener != null)
		{
			// Cutting the back-reference makes callbacks that the manager still delivers to this
			// listener do nothing.
			listener.service = null;
			listener = null;
		}
		
		if(geohashIndex != null)
		{
			geohashIndex.clear();
			geohashIndex = null;
		}
		
		location = null;
		
		if(ingressFences != null)
		{
			ingressFences.clear();
			ingressFences = null;
		}
		
		if(nearbyFences != null)
		{
			nearbyFences.clear();
			nearbyFences = null;
		}
		
		tileCoords = null;
	}

	/**
	 * Unlike addIngress, this does not set the ingress flag; it only clears egress on a new
	 * entry.
	 */
	public void addIngressFence(GeofenceData input)
	{
		final Queue ingressFences = this.ingressFences;
		
		if(ingressFences != null)
		{
			synchronized(ingressFences)
			{
				final GeofenceKey key = input.getKey();
				final Iterator it = ingressFences.iterator();
				
				while(it.hasNext())
				{
					final GeofenceData fence = (GeofenceData) it.next();
					
					if(key.equals(fence.getKey()))
					{
						return;
					}
				}
				
				ingressFences.add(input);
				// Only a newly queued fence has its egress flag cleared; it returns without change
				// if the key is already present.
				input.setEgress(false);
			}
		}
	}

	public Queue<GeofenceData> getNearbyFences()
	{
		final Queue nearby = this.nearbyFences;
		
		return nearby != null ? nearby : null;
	}
		
	public LocationData getLocation()
	{
		return location;
	}

	/**
	 * A separate listener object lets release detach the service from manager callbacks by nulling
	 * one field. It sends id 0 for dwell, 1 for enter and 2 for exit.
	 */
	static class ServiceListener implements GeofenceManager2.GeofenceListener
	{
		GeofenceDataService service;
		
		ServiceListener(GeofenceDataService service)
		{
			this.service = service;
		}
		
		@Override
		public void onEnter(GeofenceData geofence2)
		{
			final GeofenceDataService service = this.service;
			
			if(service != null)
			{
				service.dispatch(1, geofence2);
			}
		}

		@Override
		public void onExit(GeofenceData geofence2)
		{
			final GeofenceDataService service = this.service;
			
			if(service != null)
			{
				service.dispatch(2, geofence2);
			}
		}	

		@Override
		public void onDwell(GeofenceData geofence2)
		{
			final GeofenceDataService service = this.service;
			
			if(service != null)
			{
				service.dispatch(0, geofence2);
			}
		}	
	}
}
