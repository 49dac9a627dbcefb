/*
 * Keeps the set of clients of type "InVehicleLocation" and forwards each engine location update to
 * them as a broadcast. register and unregister check the request on the caller's thread and return
 * a Response2 straight away. The store, update or remove happens later in handleMessage, which
 * dispatch reaches with message 0 or 1. onProviderAttached copies one registered client's max
 * latency tag into the engine properties. When a stored client's latency changes, handleMessage
 * re-attaches an active provider so the new value is read again.
 */
package com.draradex.locationengine.apklib.cache;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import app.location.engine.LocationEngine;
import app.location.engine.LocationTask;
import app.location.event.LocationData;
import app.location.tracking.LocationEngineContext;
import app.location.tracking.LocationEngineManager;
import app.matching.model.TrackLocation;
import app.location.common.Logger2;

import com.draradex.locationengine.apklib.ClientCacheManager;
import com.draradex.locationengine.apklib.ClientDatabase;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.util.EngineUtils;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.apklib.model.Response2;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InVehicleLocationServiceController
		extends
		ClientCacheManager
{
	/**
	 * Does nothing when the service is gone, the data is not a TrackLocation or no client of this
	 * type is registered. Any failure is logged and swallowed, so event delivery never throws to
	 * the caller.
	 */
	@Override
	protected void onEvent(final LocationData data)
	{
		final Service svc = getService();
		
		if (svc != null)
		{
			try
			{
				if (data instanceof TrackLocation)
				{
					final Map<ClientKey, Client> mClient = findClientsByType("InVehicleLocation");
					
					if (mClient != null && mClient.size() > 0)
					{
						final TrackLocation trackLocation = (TrackLocation)data;
						final Location location = EngineUtils.toLocation(trackLocation);
						final Bundle extras = new Bundle();
						final List<TrackLocation> pointList = trackLocation.getChildren();
						final int numPoints = pointList != null ? pointList.size() : 0;
						
						if (numPoints > 0)
						{
							// each point is stored as a quoted, pipe-separated list under "p_<index>"
							for (int i = 0; i < numPoints; i++)
							{
								final TrackLocation point = (TrackLocation)pointList.get(i);
								// With three children this writes p_0, p_1 and p_2. Each value
								// holds eight quoted fields in this order: latitude, longitude,
								// accuracy, timestamp, altitude, speed, bearing, sample time.
								extras.putString("p_" + i, "[\"" + point.getLatitude() + "\"|\"" + point.getLongitude() + "\"|\"" + point.getAccuracy() + "\"|\"" + point.getTimestampValue() + "\"|\"" + point.getAltitude() + "\"|\"" + point.getSpeed() + "\"|\"" + point.getBearing() + "\"|\"" + point.getSampleTime() + "\"]");
							}
						}
						
						// numPoints is written even when it is zero, and it is written as a
						// string, so receivers read it with getString before they look for p_
						// keys.
						extras.putString("numPoints", String.valueOf(numPoints));
						
						// One Location with one extras bundle is built once and shared by every
						// broadcast below.
						location.setExtras(extras);
						
						final Collection<Client> cClient = mClient.values();
						final Iterator<Client> iClient = cClient.iterator();
						
						while (iClient.hasNext())
						{
							// A client that fails is logged and skipped, so the remaining clients
							// still get the update.
							try
							{
								final Client client = (Client)iClient.next();
								final Intent intent = new Intent();
								// The explicit component, built from the client's package and
								// receiver class, sends the broadcast only to that receiver.
								intent.setComponent(new ComponentName(client.getPackageName(), client.getReceiverClass()));
								intent.putExtra("location", location);
								svc.sendBroadcast(intent);
							}
							catch (final Exception e)
							{
								e.printStackTrace();
								Logger2.log("LocationEngineInVehicleLocationServiceController", e);
							}
						}
					}
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				Logger2.log("LocationEngineInVehicleLocationServiceController", e);
			}
		}
	}
	
	@Override
	protected void onProviderAttached(final LocationTask locationTask)
	{
		final LocationEngineManager inVehicleLocationManager = (LocationEngineManager)locationTask;
		final LocationEngineContext context = (LocationEngineContext)getOwner();
		
		if (context != null)
		{
			final Map<ClientKey, Client> mClient = findClientsByType("InVehicleLocation");
			
			if (mClient != null && mClient.size() > 0)
			{
				// With several clients registered, the value comes from whichever client the map's
				// iterator yields first. It is null if that client has no such tag.
				final String maxLatency = mClient.values().iterator().next().getTag("inVehicleLocationMaxLatency");
				context.getEngineProperties().setString("inVehicleLocationMaxLatency", maxLatency);
			}
		}
	}
	
	public InVehicleLocationServiceController(final LocationEngineContext context, final LocationEngineManager locationManager, final LocationEngineService service, final LocationEngine mgr)
	{
		// The same "InVehicleLocation" string is used in findClientsByType and setType, so every
		// use must stay in step.
		super("LocationEngineInVehicleLocationServiceController", context, locationManager, service, mgr, new String[] {"InVehicleLocation"});
	}
	
	/**
	 * Runs the work queued by register (0) and unregister (1), with obj being the Client passed to
	 * dispatch. Any other code is ignored.
	 */
	@Override
	protected void handleMessage(final int msg, final Object obj)
	{
		final Client client = (Client)obj;
		
		switch (msg)
		{
			case 0: // register
			{
				final LocationEngineService service = getService();
				final ClientDatabase db = service == null ? null : ClientDatabase.getInstance(service);
				final LocationEngine mgr = getListener();
				final LocationEngineManager locationManager = (LocationEngineManager)getProvider();
				
				// If any of these is missing, the registration is dropped silently, even though
				// register has already answered 200.
				if (service != null && db != null && mgr != null && locationManager != null)
				{
					try
					{
						// The type must be set before getKey, which throws when the type is null.
						client.setType("InVehicleLocation");
						
						// A missing or unparsable latency tag counts as 0, both here and for the
						// stored client.
						final int maxLatency = client.getInt("inVehicleLocationMaxLatency", 0);
						final Client storedClient = db.getClient(client.getKey());
						
						if (storedClient != null)
						{
							final int storedMaxLatency = storedClient.getInt("inVehicleLocationMaxLatency", 0);
							final boolean maxLatencyChanged = maxLatency != storedMaxLatency;
							
							// A stored client whose latency is unchanged is left as it is, so
							// changes to its other tags are not written.
							if (maxLatencyChanged)
							{
								updateClient(client);
								
								// re-attach an active provider so the new latency takes effect
								if (locationManager.isActive())
								{
									detachProvider(mgr, locationManager);
									attachProvider(mgr, locationManager);
								}
							}
						}
						else
						{
							storeClient(client);
						}
					}
					catch (final Exception e)
					{
						e.printStackTrace();
						Logger2.log("LocationEngineInVehicleLocationServiceController", e);
					}
				}
			}
			break;
			
			case 1: // unregister
			{
				try
				{
					// Setting the type lets getKey build the same key that register stored the
					// client under.
					client.setType("InVehicleLocation");
					removeClient(client.getKey());
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					Logger2.log("LocationEngineInVehicleLocationServiceController", e);
				}
			}
			break;
		}
	}
	
	/**
	 * The checks run in order: latency, then packageName, then receiverClass, and only the first
	 * failure is reported. A 200 means the client was queued, not stored.
	 */
	public Response2 register(final Client client)
	{
		final LocationEngineService service = getService();
		final Response2 response = new Response2();
		
		if (service != null)
		{
			try
			{
				final int mLatency = (client != null ? client.getInt("inVehicleLocationMaxLatency", -1) : -1);
				
				// A missing tag gives -1 and a null client also gives -1, so both fail here. For
				// example "45" passes, while "301" or "abc" gives 500.
				if (mLatency >= 0 && mLatency <= 300)
				{
					final String packageName = (client != null ? client.getPackageName() : null);
					
					if (packageName != null)
					{
						final String receiverClass = (client != null ? client.getReceiverClass() : null);
						
						if (receiverClass != null)
						{
							response.setStatusCode(200);
							dispatch(0, client);
						}
						else
						{
							response.setStatusCode(500);
							response.setMessage("Missing parameter: receiverClass");
							
						}
					}
					else
					{
						response.setStatusCode(500);
						response.setMessage("Missing parameter: packageName");
					}
				}
				else
				{
					response.setStatusCode(500);
					response.setMessage("maxLatency must be between 0 and 300 s");
				}
			}
			catch (final Exception e)
			{
				response.setStatusCode(500);
				response.setMessage(e.getMessage());
				e.printStackTrace();
				Logger2.log("LocationEngineInVehicleLocationServiceController", e);
			}
		}
		else
		{
			response.setStatusCode(500);
			response.setMessage("in-vehicle location not running");
		}
		
		return (response);
	}
	
	/**
	 * Only packageName is checked here. A 200 means the removal was queued.
	 */
	public Response2 unregister(final Client client)
	{
		final LocationEngineService service = getService();
		final Response2 response = new Response2();
		
		if (service != null)
		{
			try
			{
				final String packageName = (client != null ? client.getPackageName() : null);
				
				if (packageName != null)
				{
					response.setStatusCode(200);
					dispatch(1, client);
				}
				else
				{
					response.setStatusCode(500);
					response.setMessage("Missing parameter: packageName");
				}
			}
			catch (final Exception e)
			{
				response.setStatusCode(500);
				response.setMessage(e.getMessage());
				e.printStackTrace();
				Logger2.log("LocationEngineInVehicleLocationServiceController", e);
			}
		}
		else
		{
			response.setStatusCode(500);
			response.setMessage("in-vehicle location not running");
		}
		
		return (response);
	}
}
