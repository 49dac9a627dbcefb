/*
 * Sets up shared engine state when the service creates its engine: a ServiceContainer of
 * Android-backed data services, the handler factories supplied by a subclass, and the notification
 * factory. The constructor publishes the object as the static instance, and
 * DefaultNotificationFactory reads that instance to reach the engine properties. Subclasses must
 * supply createHandlers and may override buildConfig or createNotificationFactory.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;
import android.util.Log;

import app.location.engine.EngineProperties;
import app.location.engine.ServiceContainer;
import app.location.data.ErrorDataSource;

import com.draradex.locationengine.apklib.providers.AccelerometerDataService;
import com.draradex.locationengine.apklib.providers.BatteryDataService;
import com.draradex.locationengine.apklib.providers.EngineServiceBridge;
import com.draradex.locationengine.apklib.providers.GpsGroundTruthDataService;
import com.draradex.locationengine.apklib.providers.GpsLocationDataService;
import com.draradex.locationengine.apklib.providers.MotionSensorDataService;
import com.draradex.locationengine.apklib.providers.NetworkLocationDataService;
import com.draradex.locationengine.apklib.providers.PassiveLocationDataService;
import com.draradex.locationengine.apklib.providers.PowerStateDataService;
import com.draradex.locationengine.apklib.providers.ProximityDataService;
import com.draradex.locationengine.apklib.providers.SignificantMotionDataService;
import com.draradex.locationengine.apklib.providers.WifiScanDataService;
import com.draradex.locationengine.apklib.runner.HandlerRunnerFactory;
import com.draradex.locationengine.apklib.runner.NetworkLocationRunnerServiceFactory;
import com.draradex.locationengine.apklib.runner.ScheduledRunnerServiceFactory;

import java.util.List;

/**
 * Base class for Service implementations.
 * 
 */
public abstract class LocationEngineBase
{
    /** A global instance.  Set when the service is created. */
    static LocationEngineBase instance;
    
    /* Services and configuration. */
    final ServiceContainer config;
    
    /* List of delegate handlers. */
    final List<ClientCacheManagerFactory> handlers;
    
    /**
     * Always a DefaultNotificationFactory when it comes from the default
     * createNotificationFactory.
     */
    final NotificationFactory notificationFactory;


    /**
     * Overridable methods are called from this constructor, so subclass overrides run before the
     * subclass's own field initializers and should rely only on their arguments. The static
     * instance is assigned last, after the client database has been opened.
     */
    protected LocationEngineBase(LocationEngineService engineService)
    {
        // set up services/config
        Context context = engineService.getApplicationContext();

        // Config is built first because createHandlers receives it and createNotificationFactory
        // reads its properties.
        this.config = buildConfig(context);
        
        // add all registered handlers per a register factory
        this.handlers = createHandlers(this.config, context);
        
        this.notificationFactory = createNotificationFactory(this.config);
        
        // open the client db
        ClientDatabase.getInstance(context);
        
        // store for later
        instance = this;
    }

    protected ServiceContainer buildConfig(Context context)
    {
        // Every data service receives the application context, and debug is fixed off. A subclass
        // can override this method to swap individual services.
        return new ServiceContainer.Builder()
                .setDebug(false)
                // factories/services
                .setAccelDataService(new AccelerometerDataService(context))
                .setBatteryDataService(new BatteryDataService(context))
                .setErrorDataService(new ErrorDataSource())
                .setLocationDataService(new GpsLocationDataService(context))
                .setEngineProperties(new PropertiesConfig(context))
                // shared preferences data store
                .setSimpleDataStore(new PreferencesStore(context))
                .setLocationGroundTruthDataService(new GpsGroundTruthDataService(context))
                .setNetworkLocationDataService(new NetworkLocationDataService(context))
                .setProximityDataService(new ProximityDataService(context))
                .setWakeLockDataService(new PowerStateDataService(context))
                .setNetworkLocationRunnerServiceFactory(new NetworkLocationRunnerServiceFactory(context))
                .setRunnerServiceFactory(new HandlerRunnerFactory(context))
                .setScheduledRunnerServiceFactory(new ScheduledRunnerServiceFactory(context))
                .setWifiScanDataService(new WifiScanDataService(context))

                // set up service implementations
                .setSensorDataService(new MotionSensorDataService(context))
                .setForegroundServiceDataService(new EngineServiceBridge())
                .setPassiveLocationDataService(new PassiveLocationDataService(context))
                .setSignificantMotionDataService(new SignificantMotionDataService(context))

                .build();
    }
     
    /**
     * Called once during construction with the freshly built container; the returned list is
     * stored as given.
     */
    protected abstract List<ClientCacheManagerFactory> createHandlers(ServiceContainer container, Context context);

    
    protected NotificationFactory createNotificationFactory(ServiceContainer config)
    {
        // use any specific factory, if specified
        EngineProperties props = config.getEngineProperties();
        NotificationFactory factory = null;
        if (props != null)
        {
            String factoryClass = props.getRawString("notification_factory_class");
            // A missing or blank class name skips reflection entirely.
            if (factoryClass != null && factoryClass.trim().length() > 0)
            {
                try
                {
                   // The named class needs an accessible no-argument constructor and must
                   // implement NotificationFactory. Any failure, including a ClassCastException,
                   // is logged and leaves the delegate null.
                   factory = (NotificationFactory) Class.forName(factoryClass).newInstance();
                }
                catch (Exception e)
                {
                    Log.w("LocationEngineApplication", "Initialization error: cannot instantiate " + factoryClass, e);
                    factory = null;
                }
            }
        }

        // use a default factory, wrapping the delegate
        return new DefaultNotificationFactory(factory);
    }

}
