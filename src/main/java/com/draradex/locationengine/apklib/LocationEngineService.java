/*
 * Hosts the location engine and its modules as an Android service, using the config, module
 * factories and notification factory of the registered LocationEngineBase. On Oreo and later each
 * start enters the foreground, builds the engine and modules once, and schedules shutdown when no
 * module has clients. Before Oreo a plain start goes through LocationEngineHeartbeatService, which
 * starts this service again with the heartbeat action. That start does the same work and then
 * tells the heartbeat service to release its notification, unless background mode runs the engine
 * on passive location updates alone. Passive fixes go as broadcasts to the heartbeat receiver, and
 * shutdown stops every module and schedules the service's end.
 */
package com.draradex.locationengine.apklib;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import app.location.engine.EngineProperties;
import app.location.engine.LocationEngine;
import app.location.engine.ServiceAccessor;
import app.location.engine.ServiceContainer;
import app.location.engine.SimpleDataStore;
import app.location.data.SampleSource;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;
import com.draradex.locationengine.apklib.providers.EngineServiceBridge;
import com.draradex.locationengine.apklib.scheduling.Scheduler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class LocationEngineService extends Service {
	/**
	 * Handed out by every onBind; cleared in onDestroy.
	 */
	ServiceBinder binder = new ServiceBinder(this);
	LocationEngineService instance;
	LocationManager locationManager;
	LocationEngine engine;
	/**
	 * One module per concrete class, so a module of a class already present replaces the earlier
	 * one.
	 */
	Map<Class<? extends ClientCacheManager>, ClientCacheManager> modules = new ConcurrentHashMap<Class<? extends ClientCacheManager>, ClientCacheManager>();
	Scheduler scheduler;

	public static void launch(Context context) {
		launchWithProcessKilled(context, false);
	}

	public static void launchWithProcessKilled(Context context, boolean processKilled) {
		Intent intent = new Intent(context, LocationEngineService.class);
		intent.putExtra("LocationEngineServiceextra.PROCESS_KILLED", processKilled);

		// A service started with startForegroundService must call startForeground soon after,
		// which is why onStartCommand enters the foreground on Oreo and later even when it stops
		// right away.
		if (EngineUtils.isOreoOrLater()) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * The fixed request code and target make every call resolve to the same PendingIntent, so
	 * lookups with FLAG_NO_CREATE find the one registered by requestLocationUpdates, or return
	 * null when there is none.
	 */
	PendingIntent createHeartbeatIntent(int pendingIntentFlags) {
		Intent broadcastIntent = new Intent(LocationEngineService.this, LocationEngineServiceHeartbeatBroadcastReceiver.class);

		// Lets the broadcast reach the app while it is in the stopped state; the flag exists from
		// API 12.
		if (Build.VERSION.SDK_INT >= 12) {
			broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}

		return PendingIntent.getBroadcast(LocationEngineService.this, 123797697, broadcastIntent, pendingIntentFlags);
	}

	/**
	 * Builds the engine and modules once; later calls return while engine is set, and nothing
	 * happens without a registered base, config and factories or with an empty factory list.
	 */
	void initialize(Intent intent) {
		LocationEngineBase base = LocationEngineBase.instance;
		ServiceContainer config = (base != null) ? base.config : null;
		List<ClientCacheManagerFactory> handlers = (base != null) ? base.handlers : null;
		Map<Class<? extends ClientCacheManager>, ClientCacheManager> modules = this.modules;

		if ((base == null) || (config == null) || (handlers == null) || (modules == null)) {
			return;
		}

		if (engine != null) {
			// already initialized
			return;
		}

		int handlersSize = handlers.size();

		if (handlersSize > 0) {
			// Example: a null intent, as on a restart of this sticky service, counts as killed and
			// stores 1; an intent without the extra stores 0.
			int processKilled = ((intent == null) || (intent.getBooleanExtra("LocationEngineServiceextra.PROCESS_KILLED", false)) ? 1 : 0);
			SimpleDataStore dataStore = config.getSimpleDataStore();
			// Requires the config's data store to be a PreferencesStore.
			SharedPreferences preferences = ((PreferencesStore) dataStore).preferences;

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("processKilled", String.valueOf(processKilled));
				// commit writes synchronously, so the value is stored before any module is
				// created.
				editor.commit();
			}

			SampleSource source = config.getForegroundServiceDataService();

			if (source instanceof EngineServiceBridge) {
				((EngineServiceBridge) source).setService(LocationEngineService.this);
			}

			engine = new LocationEngine(config);

			// terminate existing modules
			stopModules();

			for (int i = 0; i < handlersSize; i++) {
				ClientCacheManagerFactory handler = handlers.get(i);
				LocationEngine engineApplication = engine;
				ServiceAccessor accessor = handler.source;
				ClientCacheManager module = null;

				// A factory with no source yields no module.
				if (accessor != null) {
					module = handler.createHandler(accessor, LocationEngineService.this, engineApplication);
				}

				if (module != null) {
					modules.put(module.getClass(), module);
				}
			}
		}
	}

	/**
	 * True when any module has a non-empty client cache; for modules with cache sizes 0 and 2 it
	 * returns true at the second.
	 */
	@SuppressWarnings("rawtypes")
	boolean hasActiveModules() {
		Map<Class<? extends ClientCacheManager>, ClientCacheManager> modules = this.modules;
		boolean result = false;

		if (modules != null) {
			Collection<ClientCacheManager> modulesCol = modules.values();
			ClientCacheManager module;

			synchronized (modules) {
				for (Iterator<ClientCacheManager> iterator = modulesCol.iterator(); iterator.hasNext(); ) {
					module = iterator.next();

					Map clientCache = module.clientCache;

					if ((clientCache != null) && (clientCache.size() > 0)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Example: before Oreo with background_service absent from the properties, the default false
	 * applies and the service runs in the foreground.
	 */
	boolean isBackgroundServiceEnabled() {
		LocationEngineBase base = LocationEngineBase.instance;
		ServiceContainer config = (base != null) ? base.config : null;
		EngineProperties engineProperties = (config != null) ? config.getEngineProperties() : null;

		// background mode only before Oreo and only when enabled in the engine properties
		return ((base != null) && (config != null) && (engineProperties != null) && (!EngineUtils.isOreoOrLater()) && engineProperties.getBooleanOrDefault("background_service", false));
	}

	/**
	 * Cancels any scheduled shutdown first, then enters the foreground unless background mode
	 * applies, and registers the passive updates again.
	 */
	public void enterForeground() {
		LocationEngineBase base = LocationEngineBase.instance;
		NotificationFactory factory = (base != null) ? base.notificationFactory : null;

		if ((base == null) || (factory == null)) {
			return;
		}

		if (scheduler != null) {
			scheduler.cancel();
		}

		if (!isBackgroundServiceEnabled()) {
			Notification notification = factory.createLocationEngineNotification(LocationEngineService.this);

			if (notification != null) {
				startForeground(factory.createLocationEngineNotificationId(LocationEngineService.this), notification);
			}
		}

		requestLocationUpdates();
	}

	void requestLocationUpdates() {
		if (locationManager != null) {
			if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				// ACCESS_FINE_LOCATION required for enabling passive provider
				try {
					// The receiver is enabled before registering, since a disabled receiver gets
					// no broadcasts; minimum time 0 and distance 0 deliver every passive fix.
					ComponentName name = new ComponentName(this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
					this.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0.0F, createHeartbeatIntent(EngineUtils.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true)));
				} catch (Exception exception) {
					Logger2.log("LocationEngineService", exception);
				}
			} else {
				Logger.getLogger("LocationEngineService").severe("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION);
			}
		}
	}

	void removeLocationUpdates() {
		if (locationManager != null) {
			PendingIntent intent = createHeartbeatIntent(EngineUtils.withPendingIntentFlags(PendingIntent.FLAG_NO_CREATE, false));

			// No PendingIntent exists when updates were never requested or it was cancelled, so
			// there is nothing to remove.
			if (intent == null) {
				return;
			}

			if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				// ACCESS_FINE_LOCATION required for disabling passive provider
				try {
					locationManager.removeUpdates(intent);
				} catch (Exception exception) {
					Logger2.log("LocationEngineService", exception);
				}
			} else {
				Logger.getLogger("LocationEngineService").severe("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION);
			}
		}
	}

	@Override
	public void onCreate() {
		identity();

		// already created
		if (instance != null) {
			identity();
			return;
		}

		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		instance = LocationEngineService.this;

		// load DefaultLocationEngineApplication if no application has been registered
		if (LocationEngineBase.instance == null) {
			try {
				new DefaultLocationEngineApplication(LocationEngineService.this);
			} catch (Exception exception) {
				Log.e("LocationEngineService", "Initialization error: cannot instantiate com.draradex.locationengine.apklib.DefaultLocationEngineApplication", exception);
			}

			// Success is judged by whether the instance is registered afterwards, not by the
			// absence of an exception.
			if (LocationEngineBase.instance == null) {
				Log.e("LocationEngineService", "Initialization error: com.draradex.locationengine.apklib.LocationEngineApplication not loaded");
			} else {
				Log.i("LocationEngineService", "com.draradex.locationengine.apklib.DefaultLocationEngineApplication loaded");
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		identity();

		LocationEngineBase base = LocationEngineBase.instance;

		// invalid state, stop; a foreground start must still enter the foreground once first
		if (base == null) {
			if (EngineUtils.isOreoOrLater()) {
				NotificationFactory factory = new DefaultNotificationFactory(null);
				startForeground(factory.createLocationEngineNotificationId(this), factory.createLocationEngineNotification(this));
				stopSelf();
			}
			return Service.START_NOT_STICKY;
		}

		// Oreo and later: no heartbeat round trip; each start calls enterForeground directly.
		if (EngineUtils.isOreoOrLater()) {
			identity();
			enterForeground();
			initialize(intent);

			if (!hasActiveModules()) {
				scheduleShutdown();
			}
		} else {
			identity();
			String action = (intent != null) ? intent.getAction() : null;

			// heartbeat received, run in the foreground
			if ("LocationEngineServiceaction.HEARTBEAT".equals(action)) {
				enterForeground();
				initialize(intent);
				boolean hasActiveModules = hasActiveModules();

				if (!hasActiveModules) {
					// no active modules, stop service
					scheduleShutdown();
				}

				// invoke LocationEngineHeartbeatService to terminate foreground notification
				Intent shutdownIntent = new Intent(LocationEngineService.this, LocationEngineHeartbeatService.class);
				shutdownIntent.setAction("LocationEngineServiceaction.SHUTDOWN");
				// True when no module has clients, so the heartbeat service stops at once instead
				// of waiting for both services to reach the foreground.
				shutdownIntent.putExtra("LocationEngineServiceextra.NOW", !hasActiveModules);
				startService(shutdownIntent);
			} else if (engine == null) {
				if (!isBackgroundServiceEnabled()) {
					Intent heartbeatIntent = new Intent(LocationEngineService.this, LocationEngineHeartbeatService.class);
					heartbeatIntent.setAction("LocationEngineServiceaction.HEARTBEAT");
					// Example: the intent from launch carries no action, so it lands here first;
					// the heartbeat service then starts this service again with the heartbeat
					// action.
					heartbeatIntent.putExtra("LocationEngineServiceextra.PROCESS_KILLED", ((intent != null) && (intent.getBooleanExtra("LocationEngineServiceextra.PROCESS_KILLED", false))));
					startService(heartbeatIntent);
				} else {
					// run location engine in the background
					requestLocationUpdates();
					initialize(intent);

					// Background mode keeps passive updates only while some module has clients.
					if (!hasActiveModules()) {
						removeLocationUpdates();
					}
				}
			}
		}

		// Sticky: after the process is killed the system restarts the service with a null intent,
		// which initialize records as killed.
		return Service.START_STICKY;
	}

	/**
	 * @param className
	 * class name of ClientCacheManager instance
	 * @param <T>
	 * class extends ClientCacheManager
	 * @return instance of ClientCacheManager
	 */
	@SuppressWarnings("unchecked")
	public <T extends ClientCacheManager> T getModule(Class<T> className) {
		// Keyed by each module's exact class, so a lookup by a superclass finds nothing; returns
		// null once onDestroy has cleared the map.
		if (modules == null) {
			return null;
		}

		return (T) modules.get(className);
	}

	/**
	 * Disposes and removes every module, leaving the map empty but usable.
	 */
	void stopModules() {
		Map<Class<? extends ClientCacheManager>, ClientCacheManager> modules = this.modules;

		if (modules != null) {
			Collection<ClientCacheManager> modulesCol = modules.values();
			ClientCacheManager module;

			synchronized (modules) {
				for (Iterator<ClientCacheManager> iterator = modulesCol.iterator(); iterator.hasNext(); ) {
					module = iterator.next();
					module.dispose();
					iterator.remove();
				}
			}
		}
	}

	String identity() {
		return super.hashCode() + "|" + getApplication().hashCode();
	}

	/**
	 * Reached through the SDK's shutdown request; returns without action before initialize has
	 * built the engine. Each module is stopped with the shutdown parameter before all are
	 * disposed, and the heartbeat receiver is disabled so passive broadcasts no longer arrive.
	 */
	public void shutdown() {
		Map<Class<? extends ClientCacheManager>, ClientCacheManager> modules = this.modules;
		LocationEngine engine = this.engine;

		if ((modules == null) || (engine == null)) {
			return;
		}

		if (modules.size() > 0) {
			HashMap<String, Object> params = new HashMap<String, Object>(1);
			params.put("shutdown", "1");

			Collection<ClientCacheManager> modulesCol = modules.values();
			ClientCacheManager module;

			synchronized (modules) {
				for (Iterator<ClientCacheManager> iterator = modulesCol.iterator(); iterator.hasNext(); ) {
					module = iterator.next();
					module.stop(params);
				}
			}
		}

		stopModules();
		ComponentName name = new ComponentName(this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
		getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		scheduleShutdown();
		stopSelf();
	}

	/**
	 * Called by EngineServiceBridge when the first module starts: the engine runs in the
	 * foreground again.
	 */
	public void onBridgeStart() {
		enterForeground();
	}

	/**
	 * Called by EngineServiceBridge when the last module stops.
	 */
	public void onBridgeStop() {
		scheduleShutdown();
	}

	/**
	 * Arms the scheduler and removes the passive location updates.
	 */
	public void scheduleShutdown() {
		if (scheduler == null) {
			scheduler = new Scheduler(this, "LocationEngineService");
		}

		// Arms the scheduler with a 1000 ms delay; enterForeground cancels it again.
		scheduler.schedule(1000L);
		removeLocationUpdates();
	}

	@Override
	public void onDestroy() {
		identity();
		super.onDestroy();

		// release bindable service instance
		binder = null;

		if (engine != null) {
			engine.dispose();
			engine = null;
		}

		// release service instance
		instance = null;

		// Set to null afterwards, so later getModule and shutdown calls return at once.
		if (modules != null) {
			stopModules();
			modules = null;
		}

		if (scheduler != null) {
			scheduler.release();
			scheduler = null;
		}

		// removeLocationUpdates looks up this same PendingIntent and needs locationManager, so the
		// intent is cancelled only after it and locationManager is cleared last.
		PendingIntent intent = createHeartbeatIntent(EngineUtils.withPendingIntentFlags(PendingIntent.FLAG_NO_CREATE, false));

		if (intent != null) {
			removeLocationUpdates();
			intent.cancel();
		}

		locationManager = null;
	}
}
