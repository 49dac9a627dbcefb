/*
 * Keeps per-app registrations for three kinds of activity-recognition broadcasts and sends each
 * registered receiver the latest classified activities. The public register and subscribe calls
 * check the client's package and receiver fields, set a status code, and pass a numeric code to
 * dispatch; handleMessage then saves or removes the client under the type name "ActivityChange",
 * "ActivityUpdate" or "DeviceHolding". Once this controller is added as the module's listener on
 * attach, each onActivityData call rebuilds the cached bundle list and flags, then broadcasts to
 * the matching clients. Registering for change or holding also replays the cached snapshot at once
 * when the module is active.
 */
package com.draradex.locationengine.apklib.activity;

import app.activity.ActivityServiceConfig;
import app.activity.ActivityType;
import app.activity.LocationEngineActivityModule;
import app.activity.model.ActivityData;
import app.activity.model.ActivityDataArray;
import app.location.engine.LocationEngine;
import app.location.engine.LocationTask;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.draradex.locationengine.apklib.ClientCacheManager;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.apklib.model.Response2;

import app.location.common.Logger2;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

/**
 * Extends ClientCacheManager, whose inherited getProvider, getService, saveClient, removeClient,
 * findClientsByType and dispatch carry the client store and message flow used below.
 */
public class ActivityServiceController extends ClientCacheManager implements LocationEngineActivityModule.ActivityListener {

	/**
	 * Flags from the latest onActivityData call, kept so a client registering later can be sent
	 * them straight away.
	 */
	boolean deviceHolding, stationary;
	/**
	 * Cached bundles from the latest non-empty result, each with the keys type, confidence and
	 * timestamp; null before the first result and after onClosed.
	 */
	ArrayList<Bundle> detectedActivities;
	/**
	 * Activity type last broadcast to change clients; null means no change has been sent yet, so
	 * the next result always counts as a change.
	 */
	ActivityType lastResult;

	@Override
	protected void onProviderAttached(LocationTask provider) {
		// The cast assumes the attached task is a LocationEngineActivityModule; any other task
		// type throws ClassCastException here and in onProviderDetached.
		LocationEngineActivityModule activityProvider = (LocationEngineActivityModule) provider;
		activityProvider.addListener(this);
	}

	@Override
	protected void onProviderDetached(LocationTask provider) {
		LocationEngineActivityModule activityProvider = (LocationEngineActivityModule) provider;
		activityProvider.removeListener(this);
	}

	public ActivityServiceController(ActivityServiceConfig config, LocationEngineActivityModule activityProvider, LocationEngineService service, LocationEngine locationEngine) {
		// The three strings passed to the base class are the same type names that handleMessage
		// sets on clients and onActivityData looks up with findClientsByType.
		super("LocationEngineActivityServiceController", config, activityProvider, service, locationEngine, new String[] {"ActivityChange", "ActivityUpdate", "DeviceHolding"});
	}

	@Override
	protected void handleMessage(int msg, Object obj) {
		// Every case casts obj to Client, so each of the six codes must be dispatched with a
		// Client.
		Client client = (Client) obj;
		LocationEngineActivityModule activityProvider;
		LocationEngineService service;
		Intent intent;

		switch (msg) {

			case 0: // register - activity change

				activityProvider = (LocationEngineActivityModule) getProvider();
				service = getService();

				// With no provider or service the client is not saved and nothing is logged; the
				// register call has already set status 200 before dispatching.
				if (activityProvider == null || service == null) {
					return;
				}

				try {
					client.setType("ActivityChange");
					saveClient(client);

					// The client stays saved either way; only the immediate replay is skipped when
					// the module is inactive or no activities have been cached yet, for example
					// right after onClosed.
					if (!activityProvider.isActive() || detectedActivities == null || detectedActivities.size() <= 0) {
						return;
					}

					// A failed broadcast is caught here so it is logged on its own and does not
					// undo the save above.
					try {
						String packageName = client.getPackageName();
						String receiverName = client.getReceiverClass();

						intent = new Intent();

						// The intent is explicit, naming the client's receiver class in its
						// package, so it goes to that one component.
						intent.setComponent(new ComponentName(packageName, receiverName));
						intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);
						intent.putExtra("stationary", stationary);

						service.sendBroadcast(intent);
					} catch (Exception e) {
						e.printStackTrace();

						Logger2.log("LocationEngineActivityServiceController", e);
					}
				} catch (Exception e) {
					e.printStackTrace();

					Logger2.log("LocationEngineActivityServiceController", e);
				}
				break;

			case 1: // register - activity update

				try {
					client.setType("ActivityUpdate");
					saveClient(client);
				} catch (Exception e) {
					e.printStackTrace();

					Logger2.log("LocationEngineActivityServiceController", e);
				}
				break;

			case 2: // register - device holding

				activityProvider = (LocationEngineActivityModule) getProvider();
				service = getService();

				if (activityProvider == null || service == null) {
					return;
				}

				try {
					client.setType("DeviceHolding");
					saveClient(client);

					if (!activityProvider.isActive()) {
						return;
					}

					Boolean deviceHolding = this.deviceHolding;
					ArrayList<Bundle> detectedActivities = this.detectedActivities;
					// A null cache counts as size 0, so the holding replay only happens once at
					// least one bundle is cached.
					int size = detectedActivities == null ? 0 : detectedActivities.size();

					if (deviceHolding != null && size > 0) {

						try {
							String packageName = client.getPackageName();
							String receiverName = client.getReceiverClass();

							intent = new Intent();

							intent.setComponent(new ComponentName(packageName, receiverName));
							intent.putExtra("deviceHolding", deviceHolding);
							intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);

							service.sendBroadcast(intent);
						} catch (Exception e) {
							e.printStackTrace();

							Logger2.log("LocationEngineActivityServiceController", e);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

					Logger2.log("LocationEngineActivityServiceController", e);
				}

				break;

			// setType runs before getKey in each unregister case, so the key is read with the type
			// this case handles.
			case 3: // unregister - activity change

				try {
					client.setType("ActivityChange");
					removeClient(client.getKey());
				} catch (Exception e) {
					e.printStackTrace();

					Logger2.log("LocationEngineActivityServiceController", e);
				}
				break;

			case 4: // unregister - activity update

				try {
					client.setType("ActivityUpdate");
					removeClient(client.getKey());
				} catch (Exception e) {
					e.printStackTrace();

					Logger2.log("LocationEngineActivityServiceController", e);
				}
				break;

			case 5: // unregister - device holding

				try {
					client.setType("DeviceHolding");
					removeClient(client.getKey());
				} catch (Exception e) {
					e.printStackTrace();

					Logger2.log("LocationEngineActivityServiceController", e);
				}
				break;
		}
	}

	/**
	 * Both packageName and receiverClass are required because the broadcasts target that
	 * component; a null client reports the packageName message. Status 200 is set before
	 * dispatch(0), and an exception from dispatch turns it into 500 with the exception's message.
	 */
	public Response2 registerActivityChange(Client client) {

		LocationEngineService service = getService();
		Response2 response = new Response2();
		String err;

		if (service != null) {

			try {
				String value = client == null ? null : client.getPackageName();

				if (value == null) {

					err = "Missing parameter: packageName";

					response.setStatusCode(500);
					response.setMessage(err);

					return response;
				}

				value = client == null ? null : client.getReceiverClass();

				if (value == null) {

					err = "Missing parameter: receiverClass";

					response.setStatusCode(500);
					response.setMessage(err);

					return response;
				}

				response.setStatusCode(200);

				dispatch(0, client);

			} catch (Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());

				e.printStackTrace();

				Logger2.log("LocationEngineActivityServiceController", e);
			}
		} else {
			// Without the service nothing is dispatched, so the client is not registered.
			response.setStatusCode(500);
			response.setMessage("activity recognition not running");
		}
		return response;
	}

	/**
	 * Same checks and status handling as registerActivityChange, but dispatches code 1, which
	 * saves the client as an update client with no immediate replay.
	 */
	public Response2 registerActivityUpdate(Client client) {

		LocationEngineService service = getService();
		Response2 response = new Response2();
		String err;

		if (service != null) {

			try {
				String value = client == null ? null : client.getPackageName();

				if (value == null) {

					err = "Missing parameter: packageName";

					response.setStatusCode(500);
					response.setMessage(err);

					return response;
				}

				value = client == null ? null : client.getReceiverClass();

				if (value == null) {

					err = "Missing parameter: receiverClass";

					response.setStatusCode(500);
					response.setMessage(err);

					return response;
				}

				response.setStatusCode(200);

				dispatch(1, client);

			} catch (Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());

				e.printStackTrace();

				Logger2.log("LocationEngineActivityServiceController", e);
			}
		} else {
			response.setStatusCode(500);
			response.setMessage("activity recognition not running");
		}
		return response;
	}

	/**
	 * Same checks and status handling as registerActivityChange, dispatching code 2, which saves
	 * the client and replays the cached holding flag and activities when available.
	 */
	public Response2 registerDeviceHolding(Client client) {

		LocationEngineService service = getService();
		Response2 response = new Response2();
		String err;

		if (service != null) {

			try {
				String value = client == null ? null : client.getPackageName();

				if (value == null) {

					err = "Missing parameter: packageName";

					response.setStatusCode(500);
					response.setMessage(err);

					return response;
				}

				value = client == null ? null : client.getReceiverClass();

				if (value == null) {

					err = "Missing parameter: receiverClass";

					response.setStatusCode(500);
					response.setMessage(err);

					return response;
				}

				response.setStatusCode(200);

				dispatch(2, client);

			} catch (Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());

				e.printStackTrace();

				Logger2.log("LocationEngineActivityServiceController", e);
			}
		} else {
			response.setStatusCode(500);
			response.setMessage("activity recognition not running");
		}
		return response;
	}

	/**
	 * Sends code 3, which handleMessage handles by removing the client from the ActivityChange
	 * registrations; only packageName is checked here, not receiverClass.
	 */
	public Response2 subscribeActivityChange(Client client) {

		LocationEngineService service = getService();
		Response2 response = new Response2();
		String err;

		if (service != null) {

			try {
				String value = client == null ? null : client.getPackageName();

				if (value == null) {

					err = "Missing parameter: packageName";

					response.setStatusCode(500);
					response.setMessage(err);

					return response;
				}

				response.setStatusCode(200);

				dispatch(3, client);

			} catch (Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());

				e.printStackTrace();

				Logger2.log("LocationEngineActivityServiceController", e);
			}
		} else {
			response.setStatusCode(500);
			response.setMessage("activity recognition not running");
		}
		return response;
	}

	/**
	 * Sends code 4, which removes the client from the ActivityUpdate registrations; only
	 * packageName is checked.
	 */
	public Response2 subscribeActivityUpdate(Client client) {

		LocationEngineService service = getService();
		Response2 response = new Response2();
		String err;

		if (service != null) {

			try {
				String value = client == null ? null : client.getPackageName();

				if (value == null) {

					err = "Missing parameter: packageName";

					response.setStatusCode(500);
					response.setMessage(err);

					return response;
				}

				response.setStatusCode(200);

				dispatch(4, client);

			} catch (Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());

				e.printStackTrace();

				Logger2.log("LocationEngineActivityServiceController", e);
			}
		} else {
			response.setStatusCode(500);
			response.setMessage("activity recognition not running");
		}
		return response;
	}

	/**
	 * Sends code 5, which removes the client from the DeviceHolding registrations; only
	 * packageName is checked.
	 */
	public Response2 subscribeDeviceHolding(Client client) {

		LocationEngineService service = getService();
		Response2 response = new Response2();
		String err;

		if (service != null) {

			try {
				String value = client == null ? null : client.getPackageName();

				if (value == null) {

					err = "Missing parameter: packageName";

					response.setStatusCode(500);
					response.setMessage(err);

					return response;
				}

				response.setStatusCode(200);

				dispatch(5, client);

			} catch (Exception e) {
				response.setStatusCode(500);
				response.setMessage(e.getMessage());

				e.printStackTrace();

				Logger2.log("LocationEngineActivityServiceController", e);
			}
		} else {
			response.setStatusCode(500);
			response.setMessage("activity recognition not running");
		}
		return response;
	}

	@Override
	public void onActivityData(ActivityDataArray activityData) {

		LocationEngineService service = getService();

		if (service == null) {
			return;
		}

		try {
			TreeSet<ActivityData> activityDataSet = activityData == null ? null : activityData.getActivityDataSet();
			int activityDataSetSize = activityDataSet == null ? 0 : activityDataSet.size();

			// A null array or an empty set returns early, leaving the previous cache, flags and
			// lastResult unchanged.
			if (activityDataSetSize <= 0) {
				return;
			}

			// A new list replaces the cached one instead of being filled in place, so the list
			// object handed to earlier intents is left as it was.
			ArrayList<Bundle> detectedActivities = new ArrayList<Bundle>(activityDataSetSize);

			for (ActivityData data : activityDataSet) {
				Bundle bundle = new Bundle();

				// The type is stored as the ActivityType's int value; bundles follow the TreeSet's
				// iteration order.
				bundle.putInt("type", data.getActivityType().getValue());
				bundle.putDouble("confidence", data.getConfidence());
				bundle.putLong("timestamp", data.getTimestamp());

				detectedActivities.add(bundle);
			}

			// Cached before any broadcast so handleMessage can replay this snapshot to clients
			// that register later.
			this.detectedActivities = detectedActivities;
			stationary = activityData.isStationary();
			deviceHolding = activityData.isDeviceHolding();

			// The change check uses getFirstActivityData, not the TreeSet entries above. The bundles
			// can therefore list several types while only this one decides whether a change is
			// sent.
			ActivityType result = activityData.getFirstActivityData().getActivityType();

			// With types A, A, B over three calls and change clients present: the first call sends
			// because lastResult is null, the second sends nothing, the third sends because B
			// differs from A.
			if (lastResult == null || lastResult != result) {

				// send to clients registered for activity changes

				Map<ClientKey, Client> clients = findClientsByType("ActivityChange");

				if (clients != null && clients.size() > 0) {

					for (Client client : clients.values()) {
						try {
							Intent intent = new Intent();

							String packageName = client.getPackageName();
							String receiverName = client.getReceiverClass();

							intent.setComponent(new ComponentName(packageName, receiverName));
							intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);
							intent.putExtra("stationary", stationary);

							service.sendBroadcast(intent);
						} catch (Exception e) {
							e.printStackTrace();

							Logger2.log("LocationEngineActivityServiceController", e);
						}
					}

					// lastResult only advances when at least one change client exists, so with
					// none registered the same type still counts as a change on a later call.
					lastResult = result;
				}
			}

			// send to clients registered for activity updates

			Map<ClientKey, Client> clients = findClientsByType("ActivityUpdate");

			// Update clients receive every non-empty result, whether or not the type changed.
			if (clients != null && clients.size() > 0) {

				for (Client client : clients.values()) {
					try {
						Intent intent = new Intent();

						String packageName = client.getPackageName();
						String receiverName = client.getReceiverClass();

						intent.setComponent(new ComponentName(packageName, receiverName));
						intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);
						intent.putExtra("stationary", stationary);

						service.sendBroadcast(intent);
					} catch (Exception e) {
						e.printStackTrace();

						Logger2.log("LocationEngineActivityServiceController", e);
					}
				}
			}

			// send to device holding changes

			clients = findClientsByType("DeviceHolding");

			// Holding clients also receive every non-empty result, carrying the deviceHolding flag
			// in place of stationary.
			if (clients != null && clients.size() > 0) {

				for (Client client : clients.values()) {
					try {
						Intent intent = new Intent();

						String packageName = client.getPackageName();
						String receiverName = client.getReceiverClass();

						intent.setComponent(new ComponentName(packageName, receiverName));
						intent.putExtra("deviceHolding", deviceHolding);
						intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);

						service.sendBroadcast(intent);

					} catch (Exception e) {
						e.printStackTrace();

						Logger2.log("LocationEngineActivityServiceController", e);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			Logger2.log("LocationEngineActivityServiceController", e);
		}
	}

	@Override
	protected void onClosed() {

		// Dropping the cache stops handleMessage from replaying old activities to clients that
		// register after close.
		if (detectedActivities != null) {
			detectedActivities.clear();
			detectedActivities = null;
		}

		// Resetting lastResult makes the first result after close count as a change for change
		// clients.
		lastResult = null;
	}
}
