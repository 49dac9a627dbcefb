/*
 * Read-only view of a ServiceContainer, handed to LocationTasks as their accessor. Each getter
 * reads the container's package-private field directly, so it exposes services the container has
 * no public getter for, such as the location, sensor and Wi-Fi sources. Nothing is cached here, so
 * each call sees the container's current value.
 */
package app.location.engine;

import app.location.data.ErrorDataSource;
import app.location.data.LocationDataSource;
import app.location.data.NetworkLocationDataSource;
import app.location.data.PassiveLocationDataSource;
import app.location.data.ProximityDataService;
import app.location.data.SampleSource;
import app.location.data.SensorDataService;
import app.location.data.SignificantMotionDataService;
import app.location.data.WakeLockDataService;
import app.location.data.WifiScanService;
import app.location.runner.ProviderRegistry;

public class ServiceAccessor implements ServiceProvider {
    /**
     * Not checked for null: a null container makes every getter throw NullPointerException.
     */
    final ServiceContainer container;

    /**
     * Mirrors the builder's debug flag, which is false unless setDebug(true) was called.
     */
    public boolean isDebug() {
        return this.container.debug;
    }

    @Override
    public ErrorDataSource getErrorDataService() {
        return this.container.errorDataService;
    }

    public SampleSource getForegroundServiceDataService() {
        return this.container.foregroundServiceDataService;
    }

    public LocationDataSource getLocationDataService() {
        return this.container.locationDataService;
    }

    @Override
    public WakeLockDataService getWakeLockDataService() {
        return this.container.wakeLockDataService;
    }

    /**
     * Null until a LocationEngine is constructed on this container, and null again after that
     * engine is released.
     */
    public LocationEngine getEngine() {
        return this.container.engine;
    }

    @Override
    public ProviderRegistry getRunnerServiceRegistry() {
        return this.container.runnerRegistry;
    }

    public EngineProperties getEngineProperties() {
        return this.container.getEngineProperties();
    }

    public SimpleDataStore getSimpleDataStore() {
        return this.container.getSimpleDataStore();
    }

    public NetworkLocationDataSource getNetworkLocationDataService() {
        return this.container.networkLocationDataService;
    }

    public PassiveLocationDataSource getPassiveLocationDataService() {
        return this.container.passiveLocationDataService;
    }

    public ProximityDataService getProximityDataService() {
        return this.container.proximityDataService;
    }

    public SensorDataService getSensorDataService() {
        return this.container.sensorDataService;
    }

    public SignificantMotionDataService getSignificantMotionDataService() {
        return this.container.significantMotionDataService;
    }

    public WifiScanService getWifiScanDataService() {
        return this.container.wifiScanDataService;
    }


    public ServiceAccessor(ServiceContainer container) {
        this.container = container;
    }
}
