/*
 * Handles geofence requests from client packages and sends geofence breaches back to them as
 * broadcasts. The add, has, remove and clear methods check a Client and answer at once with a
 * Response2. Add, remove and clear pass the store work to handleMessage through dispatch codes 0,
 * 1 and 2. Attaching the provider takes two steps: attachProvider restores saved ingress state and
 * starts the data service, and onStateChanged finishes the superclass attachment once that service
 * reports it has started. onEvent groups each breach batch by owner package and broadcasts to the
 * receiver class saved with that owner's client.
 */
package com.draradex.locationengine.apklib.geofence;

import app.location.engine.LocationEngine;
import app.location.engine.EngineProperties;
import app.location.engine.LocationTask;
import app.location.engine.ServiceAccessor;
import app.location.engine.SimpleDataStore;
import app.geofence.GeofenceHub;
import app.geofence.GeofenceManager2;
import app.geofence.GeofenceProvider;
import app.geofence.data.GeofenceDataService;
import app.geofence.data.GeofenceEventDataService;
import app.geofence.model.GeofenceBatch;
import app.geofence.model.GeofenceEvent;
import app.geofence.model.GeofenceKey;
import app.geofence.model.GeofenceData;
import app.location.event.LocationData;
import app.location.runner.ThreadedComponent;
import app.location.common.Logger2;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import com.draradex.locationengine.apklib.ClientCacheManager;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.apklib.model.Response2;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class GeofenceServiceController extends ClientCacheManager implements ThreadedComponent.StateListener, GeofenceManager2.GeofenceListener {

	/**
	 * Taken from the hub in the constructor and set to null by onClosed. The request methods copy
	 * it to a local and treat null as "not running".
	 */
	GeofenceManager2 geofenceManager;
	/**
	 * Threaded component started by attachProvider. This controller listens to it only until the
	 * service reports it has started.
	 */
	GeofenceDataService dataService;
	GeofenceEventDataService eventDataService;

	@Override
	protected void handleMessage(int what, Object object) {
		// Codes 0, 1 and 2 are the add-or-update, remove and clear requests passed on by
		// addGeofence, removeGeofence and clearGeofences, each with the Client as its object.
		Client client = (Client) object;
		GeofenceManager2 geofenceManager = this.geofenceManager;
		switch (what) {
		case 0:
			if (geofenceManager != null) {
				try {
					String geofenceId = client.getTag("geofenceId");
					// Missing values default to 0 here. The range checks are in addGeofence, which
					// dispatches code 0 only after they pass.
					double geofenceLatitude = client.getDouble("geofenceLatitude", 0);
					double geofenceLongitude = client.getDouble("geofenceLongitude", 0);
					int geofenceRadius = client.getInt("geofenceRadius", 0);
					int geofenceEvent = client.getInt("geofenceEvent", 0);
					String packageName = client.getPackageName();
					
					GeofenceData geofence = new GeofenceData(geofenceId, geofenceLatitude, geofenceLongitude, geofenceRadius, geofenceEvent);
					geofence.setOwner(packageName);

					// The key joins the id and the owner package, so the same id from two packages
					// names two separate geofences.
					GeofenceData existingGeofence = geofenceManager.findGeofence(geofence.getKey());
					if (existingGeofence != null) {
						// The stored geofence is written back only when applyChangesTo returns
						// true. Re-adding an identical geofence leaves the store untouched.
						if (geofence.applyChangesTo(existingGeofence)) {
							geofenceManager.updateGeofence(existingGeofence);
						}
					} else {
						geofenceManager.addGeofence(geofence);
					}
					
					// Saving the client under type Geofence lets onEvent look it up later by
					// ClientKey("Geofence", package) to find its receiver class.
					client.setType("Geofence");
					saveClient(client);

				} catch (Exception e) {
					e.printStackTrace();
					Logger2.error("LocationEngineGeofenceServiceController", e);
				}
			}
			break;
		case 1:
			if (geofenceManager != null) {
				try {
					String geofenceId = client.getTag("geofenceId");
					String packageName = client.getPackageName();
					GeofenceKey key = new GeofenceKey(geofenceId, packageName);
					GeofenceData geofence = geofenceManager.findGeofence(key);
					if (geofence != null) {
						geofenceManager.removeGeofence(geofence);
					}

					int count = 0;
					// Relies on the hub's manager being the GeofenceDatabase set by
					// GeofenceControllerFactory, whose raw database is queried directly here.
					GeofenceDatabase database = (GeofenceDatabase) geofenceManager;
					// If there is no database handle, the count stays 0, so the client record is
					// removed as if no geofences remained.
					if (database.database != null) {
						Cursor c = null;
						try {
							c = database.database.rawQuery("select count(1) from geofence where owner = ?", new String[]{packageName});
							c.moveToNext();
							count = c.getInt(0);
							// The cursor is closed and nulled inside the try, so the finally block
							// closes it only when an earlier step threw.
							c.close();
							c = null;
						} finally {
							if (c != null) {
								c.close();
							}
						}						
					} 
					// The client record, and with it the receiver class, is kept while the owner
					// still has any geofence. For example, removing one of three leaves a count of
					// 2, so the client stays.
					if (count == 0) {
						client.setType("Geofence");
						removeClient(client.getKey());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Logger2.error("LocationEngineGeofenceServiceController", e);
				}
			}
			break;
		case 2:
			if (geofenceManager != null) {
				try {
					String packageName = client.getPackageName();
					// Removes each of the package's geofences in turn, then always drops the
					// client record, even when the package had no geofences.
					List<GeofenceData> geofences = geofenceManager.findGeofences(packageName);
					int numRemoved = geofences!= null? geofences.size(): 0;
					if (numRemoved > 0) {
						for (int i = 0; i < numRemoved; i++) {
							GeofenceData geofence = geofences.get(i);
							geofenceManager.removeGeofence(geofence);
						}
					}
					
					client.setType("Geofence");
					removeClient(client.getKey());
					
				} catch (Exception e) {
					e.printStackTrace();
					Logger2.error("LocationEngineGeofenceServiceController", e);
				}
			}
			break;
		}
	}

	@Override
	protected void onProviderDetached(LocationTask task) {
		GeofenceProvider provider = (GeofenceProvider) task;
		ThreadedComponent dataService = this.dataService;
		GeofenceEventDataService eventDataService = this.eventDataService;
		// Both services are stopped only when both are still set. After onClosed has nulled them,
		// this does nothing.
		if (dataService != null && eventDataService != null) {
			dataService.stop(null);
			eventDataService.stop(null);
		}
	}
	
	@Override
	protected void attachProvider(LocationEngine listener, LocationTask task) {
		GeofenceProvider provider = (GeofenceProvider) task;
		ServiceAccessor owner = (GeofenceHub) getOwner();
		SimpleDataStore simpleDataStore = owner != null? owner.getSimpleDataStore(): null;
		 ThreadedComponent dataService = this.dataService;
		EngineProperties engineProperties = owner != null? owner.getEngineProperties(): null;
		GeofenceEventDataService eventDataService = this.eventDataService;
		// Nothing is started unless every dependency is present. In that case this path never
		// reaches the superclass attachment done in onStateChanged.
		if (owner != null && simpleDataStore != null && dataService != null && engineProperties != null && eventDataService != null) {

			Map<String, Object> state = null;
			List<GeofenceKey> ingressGeofenceKeys = null;
			
			// retrieve state from storage
			String ingressGeofenceKeyString = simpleDataStore.getString("ingressGeofenceKeys");
			// The ingress keys are stored as a serialized list. onEnter removes a geofence's key
			// from it when that geofence fires.
			if (ingressGeofenceKeyString != null) {
				
				// only do this if the process was killed
				String processKilledString = simpleDataStore.getString("processKilled");
				// The list is restored only after the process was killed, and is passed to the
				// data service as its start state. On a normal start the service gets null state.
				if (processKilledString != null && "1".equals(processKilledString)) {
					
					// re-populate state
					ingressGeofenceKeys = (List<GeofenceKey>) EngineUtils.deserializeList(ingressGeofenceKeyString);
					if (ingressGeofenceKeys != null) {
						state = new HashMap<String, Object>();
						state.put("ingressGeofenceKeys", ingressGeofenceKeys);
					}
				}
			} 

			// add listeners
			dataService.addListener(this);

			// start with state
			dataService.start(state);
			// Adding this object as a listener before starting is what lets onStateChanged finish
			// the attachment. The event data service starts only under the Oreo-or-later engine
			// setting.
			if (EngineUtils.isOreoOrLaterSetting(engineProperties)) {
				eventDataService.start((Map) null);
			}

			
		}
	}

	public GeofenceServiceController(GeofenceHub owner, GeofenceProvider provider, LocationEngineService service, LocationEngine listener) {
		// Clients are tracked under the single type Geofence. This matches the type set on clients
		// in handleMessage and the key looked up in onEvent.
		super("LocationEngineGeofenceServiceController", owner, provider, service, listener, new String[]{"Geofence"});
		geofenceManager = owner.getGeofenceManager();
		dataService = owner.getGeofenceDataService();
		eventDataService = owner.getGeofenceEventDataService();
		// Registers for onEnter, onExit and onDwell callbacks. onClosed removes this listener
		// again.
		geofenceManager.addListener(this);
	}

	@Override
	public void onEnter(GeofenceData geofence) {

		GeofenceHub geofenceHub = (GeofenceHub) getOwner();
		SimpleDataStore simpleDataStore = geofenceHub != null? geofenceHub.getSimpleDataStore(): null;
		if (geofenceHub != null && simpleDataStore != null) {

			String ingressGeofenceKeyString = simpleDataStore.getString("ingressGeofenceKeys");
			if (ingressGeofenceKeyString != null) {

				// all geofence keys currently ingressing
				List<GeofenceKey> ingressGeofenceKeys = (List<GeofenceKey>) EngineUtils.deserializeList(ingressGeofenceKeyString);
				// Only the first matching key is removed. For example, a stored list k1, k2 with
				// k1 entered is saved back as k2 alone, and a geofence not in the list leaves the
				// store unchanged.
				int numGeofenceKeys = ingressGeofenceKeys != null? ingressGeofenceKeys.size(): 0;
				if (numGeofenceKeys > 0) {
					boolean removed = false;

					// check against persisted state 
					GeofenceKey key = geofence.getKey();
					Iterator<GeofenceKey> it = ingressGeofenceKeys.iterator();
					while (it.hasNext()) {
						if (key.equals(it.next())) {
							it.remove();
							removed = true;
							break;
						}
					}

					// match found, so update persisted state 
					if (removed) {
						ingressGeofenceKeyString = EngineUtils.serializeList(ingressGeofenceKeys);
						simpleDataStore.setString("ingressGeofenceKeys", ingressGeofenceKeyString);
					}
				}
			}

		}
	}

	/**
	 * Exit and dwell callbacks need no action here. Only entries change the stored ingress list.
	 */
	@Override
	public void onExit(GeofenceData geofence) {
	}

	@Override
	public void onDwell(GeofenceData geofence) {
	}

	// StateListener

	@Override
	public void onStateChanged(boolean started) {

		ThreadedComponent dataService = this.dataService;
		LocationEngine listener = getListener();
		GeofenceProvider provider = (GeofenceProvider) getProvider();
		// The listener is removed on the first started notification, so later state changes do not
		// attach again.
		if (dataService != null && listener != null && provider != null && started) {
			dataService.removeListener(this);
			super.attachProvider(listener, provider);
		}
	}

	/**
	 * Checks parameters in order and returns the first failure, each with status 500. The defaults
	 * are chosen to fail: a missing latitude reads as -91 and a missing radius as 0, both out of
	 * range.
	 */
	public Response2 addGeofence(Client client) {
		GeofenceManager2 geofenceManager = this.geofenceManager;
		Response2 response = new Response2();
		if (geofenceManager != null) {
			try {
				String geofenceId = client != null ? client.getTag("geofenceId") : null;
				if (geofenceId == null || geofenceId.trim().length() == 0) {
					response.setStatusCode(500);
					response.setMessage("Missing parameter: id");
					return response;
				}
				double geofenceLatitude = client != null ? client.getDouble("geofenceLatitude", -91) : -91;
				if (geofenceLatitude < -90 || geofenceLatitude > 90) {
					response.setStatusCode(500);
					response.setMessage("Invalid parameter: latitude");
					return response;
				}
				double geofenceLongitude = client != null ? client.getDouble("geofenceLongitude", -181) : -181;
				if (geofenceLongitude < -180 || geofenceLongitude > 180) {
					response.setStatusCode(500);
					response.setMessage("Invalid parameter: longitude");
					return response;
				}
				int geofenceRadius = client != null? client.getInt("geofenceRadius", 0): 0;
				// The radius is in metres, per the message. 49 is rejected and 50 is accepted.
				if (geofenceRadius < 50) {
					response.setStatusCode(500);
					response.setMessage("radius cannot be less than 50m");
					return response;
				}
				int geofenceEvent = client != null? client.getInt("geofenceEvent", 0): 0;
				// Only event codes 0, 1 and 2 are accepted.
				if (geofenceEvent < 0 || geofenceEvent > 2) {
					response.setStatusCode(500);
					response.setMessage("Invalid parameter: event");
					return response;
				}
				String packageName = client != null? client.getPackageName(): null;
				if (packageName == null) {
					response.setStatusCode(500);
					response.setMessage("Missing parameter: packageName");
					return response;
				}
				String receiverClass = client != null? client.getReceiverClass(): null;
				if (receiverClass == null) {
					response.setStatusCode(500);
					response.setMessage("Missing parameter: receiverClass");
					return response;
				}
				
				// Status 200 means the request passed the checks and was dispatched. Failures
				// later in handleMessage are only logged and never reach this response.
				response.setStatusCode(200);
				dispatch(0, client);
				
			} catch(Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());
				e.printStackTrace();
				Logger2.error("LocationEngineGeofenceServiceController", e);
			}
		} else {
			response.setStatusCode(500);
			response.setMessage("geofencer not running");
		}
		return response;
	}

	@Override
	protected void onEvent(LocationData geofenceData) {
		Service service = getService();
		if (service != null) {
			try {
	
				// Only GeofenceBatch data is delivered. peek just checks that the breach queue is
				// not empty, and neither it nor the for-each loop removes entries.
				if (geofenceData instanceof GeofenceBatch) {
					GeofenceBatch geofenceBatch = (GeofenceBatch) geofenceData;
					Queue<GeofenceEvent> geofenceEvents = geofenceBatch.getBreaches();
					if (geofenceEvents != null) {
						GeofenceEvent geofenceEvent = geofenceEvents.peek();
						if (geofenceEvent != null) {
	
							// group geofences per owner package
							HashMap<String, Object[]> hashMap = new HashMap<String, Object[]>();
							for (GeofenceEvent nextLashGeofenceEvent : geofenceEvents) {
								GeofenceData nextLashGeofence = nextLashGeofenceEvent.getGeofence();
								String nextLashGeofenceId = nextLashGeofence.getId();
								// '|' separates the quoted fields of each geofence string, so it
								// is escaped in ids. For example, the id a|b is sent as a%7Cb.
								if (nextLashGeofenceId.indexOf("|") != -1) {
									// encode '|' in 'id'
									nextLashGeofenceId = nextLashGeofenceId.replaceAll("\\|", "%7C");
								}
								// The fields, in order, are id, latitude, longitude, radius,
								// event, owner, event time and event type, each quoted and joined
								// by '|'.
								String nextLashGeofenceString = "[\"" + nextLashGeofenceId + "\"|\"" + nextLashGeofence.getLatitude() + "\"|\"" + nextLashGeofence.getLongitude() + "\"|\"" + nextLashGeofence.getRadius() + "\"|\"" + nextLashGeofence.getEvent() + "\"|\"" + nextLashGeofence.getOwner() + "\"|\"" + nextLashGeofenceEvent.getTime() + "\"|\"" + nextLashGeofenceEvent.getType() + "\"]";
								String nextLashGeofencePackageName = nextLashGeofence.getOwner();
								Object[] hashMapEntry = hashMap.get(nextLashGeofencePackageName);
								if (hashMapEntry == null) {
									// Each entry holds a count and the list of strings for one
									// owner. For example, breaches from A, A and B give A a count
									// of 2 with two strings, and B a count of 1 with one string.
									hashMapEntry = new Object[]{Integer.valueOf(0), new ArrayList<String>()};
									hashMap.put(nextLashGeofencePackageName, hashMapEntry);
								}
								int numGeofencesPerPackageName = ((Integer) hashMapEntry[0]).intValue();
								List<String> nextLashGeofenceStrings = (List<String>) hashMapEntry[1];
								nextLashGeofenceStrings.add(nextLashGeofenceString);
								numGeofencesPerPackageName++;
								hashMapEntry[0] = Integer.valueOf(numGeofencesPerPackageName);
	
							}

							// per owner
							Iterator<String> geofencePackageNames = hashMap.keySet().iterator();
							while (geofencePackageNames.hasNext()) {
								String geofencePackageName = geofencePackageNames.next();
	
								// An owner with no saved Geofence client, such as one already
								// cleared, gets no broadcast.
								Client client = getClient(new ClientKey("Geofence", geofencePackageName));
								if (client != null) {
	
									// retrieve
									Object[] hashMapEntry = hashMap.get(geofencePackageName);
									int numGeofences = ((Integer) hashMapEntry[0]).intValue();
									List<String> geofenceStrings = (List<String>) hashMapEntry[1];
	
									String receiverClassName = client.getReceiverClass();
	
									// batch receivers get all geofences in one intent, others one intent per geofence
									Class geofenceEventsReceiverClass = Class.forName("com.draradex.android.sdk.location.DraradexGeofenceEventsReceiver");
									// Class.forName throws for a class not found in this process.
									// That exception reaches the outer catch and ends delivery for
									// every owner not yet handled in this batch.
									Class receiverClass = Class.forName(receiverClassName);
									// Receivers assignable to the named batch receiver class get
									// one intent for all their geofences. Others get one intent
									// per geofence.
									if (geofenceEventsReceiverClass.isAssignableFrom(receiverClass)) {
	
										Location location = EngineUtils.toLocation(geofenceBatch);
										Bundle extras = new Bundle();
										String requestContext = geofenceBatch.getTag();
										extras.putString("context", requestContext);
										// Batch extras carry numGeofences and the keys g_0 up to
										// g_(n-1). For owner A above, that is numGeofences 2 with
										// g_0 and g_1.
										extras.putString("numGeofences", String.valueOf(numGeofences));
										for (int i = 0; i < numGeofences; i++) {
											String geofenceName = "g_" + i;
											String geofenceString = geofenceStrings.get(i);
	
											extras.putString(geofenceName, geofenceString);
										}
										location.setExtras(extras);
	
										Intent geofenceIntent = new Intent();
										// The explicit component targets the owner's saved
										// receiver class inside the owner's own package.
										geofenceIntent.setComponent(new ComponentName(geofencePackageName, receiverClassName));
										geofenceIntent.putExtra("location", location);
	
										service.sendBroadcast(geofenceIntent);
	
									} else {
										// Each geofence gets its own Location and intent, under
										// key g_0 with numGeofences 1. A failure on one geofence
										// is logged without stopping the rest.
										for (int i = 0; i < numGeofences; i++) {
											try {
												Location location2 = EngineUtils.toLocation(geofenceBatch);
												Bundle extras2 = new Bundle();
												String requestContext = geofenceBatch.getTag();
												extras2.putString("context", requestContext);
												extras2.putString("numGeofences", String.valueOf(1)); // purposely sent as '1' to per-geofence listeners
												String geofenceName = "g_" + "0";
												String geofenceString = geofenceStrings.get(i);
												extras2.putString(geofenceName, geofenceString);
												location2.setExtras(extras2);
				
												Intent geofenceIntent2 = new Intent();
												geofenceIntent2.setComponent(new ComponentName(geofencePackageName, receiverClassName));
												geofenceIntent2.putExtra("location", location2);
												service.sendBroadcast(geofenceIntent2);
											} catch(Exception e) {
												e.printStackTrace();
												Logger2.error("LocationEngineGeofenceServiceController", e);
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger2.error("LocationEngineGeofenceServiceController", e);
			}
		}
	}

	/**
	 * Looks up the geofence by id and owner right away rather than dispatching. It returns status
	 * 200 with extras Boolean true when the geofence exists and false when it does not.
	 */
	public Response2 hasGeofence(Client client) {
		GeofenceManager2 geofenceManager = this.geofenceManager;
		Response2 response = new Response2();
		if (geofenceManager != null) {
			try {
				String geofenceId = client.getTag("geofenceId");
				if (geofenceId == null || geofenceId.trim().length() == 0) {
					response.setStatusCode(500);
					response.setMessage("Missing parameter: id");
					return response;
				}
				String packageName = client.getPackageName();
				if (packageName == null) {
					response.setStatusCode(500);
					response.setMessage("Missing parameter: packageName");
					return response;
				}
				GeofenceKey key = new GeofenceKey(geofenceId, packageName);
				GeofenceData geofence = geofenceManager.findGeofence(key);
				response.setStatusCode(200);
				response.setExtras(Boolean.valueOf(geofence != null));
			} catch(Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());
				e.printStackTrace();
				Logger2.error("LocationEngineGeofenceServiceController", e);
			}
		} else {
			response.setStatusCode(500);
			response.setMessage("geofencer not running");
		}
		return response;
	}

	/**
	 * Checks only the id and package. Whether a matching geofence exists is checked later in
	 * handleMessage, so removing an unknown id still returns 200.
	 */
	public Response2 removeGeofence(Client client) {
		GeofenceManager2 geofenceManager = this.geofenceManager;
		Response2 response = new Response2();
		if (geofenceManager != null) {
			try {
				String geofenceId = client != null? client.getTag("geofenceId"): null;
				if (geofenceId == null || geofenceId.trim().length() == 0) {
					response.setStatusCode(500);
					response.setMessage("Missing parameter: id");
					return response;
				}
				
				String packageName = client != null? client.getPackageName(): null;
				if (packageName == null) {
					response.setStatusCode(500);
					response.setMessage("Missing parameter: packageName");
					return response;
				}
				
				response.setStatusCode(200);
				dispatch(1, client);
				
			} catch(Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());
				e.printStackTrace();
				Logger2.error("LocationEngineGeofenceServiceController", e);
			}
		} else {
			response.setStatusCode(500);
			response.setMessage("geofencer not running");
		}
		return response;
	}

	/**
	 * Needs only the package name. handleMessage code 2 then removes every geofence of that
	 * package along with its client record.
	 */
	public Response2 clearGeofences(Client client) {
		GeofenceManager2 geofenceManager = this.geofenceManager;
		Response2 response = new Response2();
		if (geofenceManager != null) {
			try {
				String packageName = client != null? client.getPackageName(): null;
				if (packageName == null) {
					response.setStatusCode(500);
					response.setMessage("Missing parameter: packageName");
					return response;
				}
				
				response.setStatusCode(200);
				dispatch(2, client);
				
			} catch(Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());
				e.printStackTrace();
				Logger2.error("LocationEngineGeofenceServiceController", e);
			}
		} else {
			response.setStatusCode(500);
			response.setMessage("geofencer not running");
		}
		return response;

	}

	@Override
	protected void onClosed() {
		// After this, the request methods see a null manager and answer "geofencer not running",
		// and handleMessage skips its work.
		if (geofenceManager != null) {
			geofenceManager.removeListener(this);
			geofenceManager = null;
		}
		if (dataService != null) {
			dataService.removeListener(this);
			dataService = null;
		}
		// This class registered no listener on the event data service, so the field is only
		// cleared.
		if (eventDataService != null) {
			eventDataService = null;
		}
	}

}
