/*
 * Fixed set of every data source and service the location engine uses, plus a ProviderRegistry
 * built from three runner factories. A Builder collects the parts, and build passes it to the
 * private constructor. The constructor reads every component through the Builder's null-checking
 * getters, so a missing one fails before any wiring. Only after all final fields are assigned does
 * it hand this container to the registry and to each service so they can call back into it. engine
 * is the only mutable field: LocationEngine's constructor sets it and release clears it.
 */
package app.location.engine;

import app.location.data.AccelDataSource;
import app.location.data.BatteryDataSource;
import app.location.data.ErrorDataSource;
import app.location.data.GroundTruthDataSource;
import app.location.data.LocationDataSource;
import app.location.data.NetworkLocationDataSource;
import app.location.data.PassiveLocationDataSource;
import app.location.data.ProximityDataService;
import app.location.data.SampleSource;
import app.location.data.SensorDataService;
import app.location.data.SignificantMotionDataService;
import app.location.data.WakeLockDataService;
import app.location.data.WifiScanService;
import app.location.runner.DelayedExecutor;
import app.location.runner.Factory;
import app.location.runner.NetworkThreadPoolBase;
import app.location.runner.Pool;
import app.location.runner.ProviderRegistry;
import com.draradex.locationengine.apklib.providers.EngineServiceBridge;

final public class ServiceContainer implements ServiceProvider {
    /**
     * Copied from the Builder and false by default. ServiceAccessor.isDebug reads it.
     */
    final boolean debug;
    final AccelDataSource accelDataService;
    /**
     * Handed to LocationEngine, which starts it in doStart and stops it in doStop.
     */
    final BatteryDataSource batteryDataService;
    /**
     * Part of the ServiceProvider view. LocationEngine subscribes to it while started.
     */
    final ErrorDataSource errorDataService;
    final SampleSource foregroundServiceDataService;
    final LocationDataSource locationDataService;
    final EngineProperties engineProperties;
    final SimpleDataStore simpleDataStore;
    final GroundTruthDataSource groundTruthDataService;
    final NetworkLocationDataSource networkLocationDataService;
    final PassiveLocationDataSource passiveLocationDataService;
    final ProximityDataService proximityDataService;
    final SensorDataService sensorDataService;
    final SignificantMotionDataService significantMotionDataService;
    final WakeLockDataService wakeLockDataService;
    final WifiScanService wifiScanDataService;
    /**
     * Not final: setEngine writes it and ServiceAccessor.getEngine reads it, with no
     * synchronization in this class.
     */
    LocationEngine engine;
    /**
     * Created in the constructor rather than supplied, so each container owns its own registry.
     */
    final ProviderRegistry runnerRegistry;

    /**
     * Only some fields have public getters here. ServiceAccessor, in the same package, reads the
     * rest directly.
     */
    @Override
    public ErrorDataSource getErrorDataService() {
        return errorDataService;
    }

    public BatteryDataSource getBatteryDataService() {
        return batteryDataService;
    }

    /**
     * LocationEngine passes itself on construction and null on release. A second engine built on
     * the same container replaces the first.
     */
    public void setEngine(LocationEngine engine) {
        this.engine = engine;
    }

    public EngineProperties getEngineProperties() {
        return engineProperties;
    }

    public SimpleDataStore getSimpleDataStore() {
        return this.simpleDataStore;
    }

    public SampleSource getForegroundServiceDataService() {
        return foregroundServiceDataService;
    }

    @Override
    public WakeLockDataService getWakeLockDataService() {
        return this.wakeLockDataService;
    }


    @Override
    public ProviderRegistry getRunnerServiceRegistry() {
        return this.runnerRegistry;
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private ServiceContainer(Builder builder) {
        this.debug = builder.isDebug();

        // All components are read before any wiring, so an incomplete builder throws here and
        // never leaves a service attached to a container that failed to build.
        this.accelDataService = builder.getAccelDataService();
        this.batteryDataService = builder.getBatteryDataService();
        this.errorDataService = builder.getErrorDataService();
        this.foregroundServiceDataService = builder.getForegroundServiceDataService();
        this.locationDataService = builder.getLocationDataService();
        this.engineProperties = builder.getEngineProperties();
        this.simpleDataStore = builder.getSimpleDataStore();
        this.groundTruthDataService = builder.getLocationGroundTruthDataService();
        this.networkLocationDataService = builder.getNetworkLocationDataService();
        this.passiveLocationDataService = builder.getPassiveLocationDataService();
        this.proximityDataService = builder.getProximityDataService();
        this.sensorDataService = builder.getSensorDataService();
        this.significantMotionDataService = builder.getSignificantMotionDataService();
        // Arguments are evaluated left to right. With both the runner and network factories unset,
        // the message is runnerServiceFactory.
        this.runnerRegistry = new ProviderRegistry(builder.getRunnerServiceFactory(), builder.getScheduledRunnerServiceFactory(), builder.getNetworkLocationRunnerServiceFactory());

        this.wakeLockDataService = builder.getWakeLockDataService();
        this.wifiScanDataService = builder.getWifiScanDataService();

        // The container becomes visible to other objects from here on. Every final field is
        // already set, while engine is still null because no LocationEngine can exist before build
        // returns.
        this.runnerRegistry.setContext(this);

        // The accel, battery and error sources are wired with setSource, and most of the rest with
        // attach.
        this.accelDataService.setSource(this);
        this.batteryDataService.setSource(this);
        this.errorDataService.setSource(this);
        ((EngineServiceBridge) foregroundServiceDataService).consume(this);
        locationDataService.attach(this);
        engineProperties.attach(this);
        simpleDataStore.attach(this);
        groundTruthDataService.attach(this);
        networkLocationDataService.attach(this);
        passiveLocationDataService.attach(this);
        proximityDataService.attach(this);
        sensorDataService.attach(this);
        significantMotionDataService.attach(this);
        wakeLockDataService.attach(this);

        // Wi-Fi scanning is wired last, after every other service has been given the container.
        wifiScanDataService.dispatchData(this);
    }

    /**
     * Mutable and unsynchronized. Setters return the builder for chaining and accept null, leaving
     * all checks to the getters build uses. Each build call creates a new container from the same
     * component instances, so those instances are wired again.
     */
    public static final class Builder {
        /**
         * Only field with a usable default. Every other field must be set before build.
         */
        boolean debug;
        AccelDataSource accelDataService;
        BatteryDataSource batteryDataService;
        ErrorDataSource errorDataService;
        SampleSource foregroundServiceDataService;
        LocationDataSource locationDataService;
        EngineProperties engineProperties;
        SimpleDataStore simpleDataStore;
        GroundTruthDataSource groundTruthDataService;
        NetworkLocationDataSource networkLocationDataService;
        /**
         * The three runner factories are not stored in the container. They only feed the
         * ProviderRegistry.
         */
        Factory<NetworkThreadPoolBase> networkLocationRunnerServiceFactory;
        PassiveLocationDataSource passiveLocationDataService;
        ProximityDataService proximityDataService;
        Factory<Pool> runnerServiceFactory;
        Factory<DelayedExecutor> scheduledRunnerServiceFactory;
        SensorDataService sensorDataService;
        SignificantMotionDataService significantMotionDataService;
        WakeLockDataService wakeLockDataService;
        WifiScanService wifiScanDataService;

        public Builder setEngineProperties(EngineProperties engineProperties) {
            this.engineProperties = engineProperties;
            return this;
        }

        public Builder setSimpleDataStore(SimpleDataStore simpleDataStore) {
            this.simpleDataStore = simpleDataStore;
            return this;
        }

        public Builder setNetworkLocationRunnerServiceFactory(Factory<NetworkThreadPoolBase> networkLocationRunnerServiceFactory) {
            this.networkLocationRunnerServiceFactory = networkLocationRunnerServiceFactory;
            return this;
        }

        public Builder setAccelDataService(AccelDataSource accelDataService) {
            this.accelDataService = accelDataService;
            return this;
        }

        public Builder setBatteryDataService(BatteryDataSource batteryDataService) {
            this.batteryDataService = batteryDataService;
            return this;
        }

        public Builder setErrorDataService(ErrorDataSource errorDataService) {
            this.errorDataService = errorDataService;
            return this;
        }

        public Builder setForegroundServiceDataService(SampleSource foregroundServiceDataService) {
            this.foregroundServiceDataService = foregroundServiceDataService;
            return this;
        }

        public Builder setLocationDataService(LocationDataSource locationDataService) {
            this.locationDataService = locationDataService;
            return this;
        }

        public Builder setLocationGroundTruthDataService(GroundTruthDataSource groundTruthDataService) {
            this.groundTruthDataService = groundTruthDataService;
            return this;
        }

        public Builder setNetworkLocationDataService(NetworkLocationDataSource networkLocationDataService) {
            this.networkLocationDataService = networkLocationDataService;
            return this;
        }

        public Builder setPassiveLocationDataService(PassiveLocationDataSource passiveLocationDataService) {
            this.passiveLocationDataService = passiveLocationDataService;
            return this;
        }

        public Builder setProximityDataService(ProximityDataService proximityDataService) {
            this.proximityDataService = proximityDataService;
            return this;
        }

        public Builder setSensorDataService(SensorDataService sensorDataService) {
            this.sensorDataService = sensorDataService;
            return this;
        }

        public Builder setSignificantMotionDataService(SignificantMotionDataService significantMotionDataService) {
            this.significantMotionDataService = significantMotionDataService;
            return this;
        }

        public Builder setWakeLockDataService(WakeLockDataService wakeLockDataService) {
            this.wakeLockDataService = wakeLockDataService;
            return this;
        }

        public Builder setWifiScanDataService(WifiScanService wifiScanDataService) {
            this.wifiScanDataService = wifiScanDataService;
            return this;
        }

        public Builder setRunnerServiceFactory(Factory<Pool> runnerServiceFactory) {
            this.runnerServiceFactory = runnerServiceFactory;
            return this;
        }

        public Builder setScheduledRunnerServiceFactory(Factory<DelayedExecutor> scheduledRunnerServiceFactory) {
            this.scheduledRunnerServiceFactory = scheduledRunnerServiceFactory;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Example: setting everything except wakeLockDataService makes this throw
         * NullPointerException with message wakeLockDataService. That check runs before
         * setContext, so nothing is wired.
         */
        public ServiceContainer build() {
            return new ServiceContainer(this);
        }

        /**
         * Each getter rejects an unset field with a NullPointerException whose message is a name,
         * so the first missing component, in constructor order, is reported.
         */
        public AccelDataSource getAccelDataService() {
            if (this.accelDataService == null)
                throw new NullPointerException("accelDataService");
            return accelDataService;
        }

        public BatteryDataSource getBatteryDataService() {
            if (this.batteryDataService == null)
                throw new NullPointerException("batteryDataService");
            return batteryDataService;
        }

        /**
         * A primitive cannot be null, so no check is made and an unset flag reads as false.
         */
        public boolean isDebug() {
            return debug;
        }

        public ErrorDataSource getErrorDataService() {
            if (this.errorDataService == null)
                throw new NullPointerException("errorDataService");
            return errorDataService;
        }

        public SampleSource getForegroundServiceDataService() {
            if (this.foregroundServiceDataService == null)
                throw new NullPointerException("foregroundServiceDataService");
            return foregroundServiceDataService;
        }

        public LocationDataSource getLocationDataService() {
            if (this.locationDataService == null)
                throw new NullPointerException("locationDataService");
            return locationDataService;
        }

        /**
         * This getter and the next two use longer message names than their fields, e.g.
         * locationEngineProperties.
         */
        public EngineProperties getEngineProperties() {
            if (this.engineProperties == null)
                throw new NullPointerException("locationEngineProperties");
            return engineProperties;
        }

        public SimpleDataStore getSimpleDataStore() {
            if (this.simpleDataStore == null)
                throw new NullPointerException("locationEngineSimpleDataStore");
            return simpleDataStore;
        }

        public GroundTruthDataSource getLocationGroundTruthDataService() {
            if (this.groundTruthDataService == null)
                throw new NullPointerException("locationGroundTruthDataService");
            return groundTruthDataService;
        }

        public NetworkLocationDataSource getNetworkLocationDataService() {
            if (this.networkLocationDataService == null)
                throw new NullPointerException("networkLocationDataService");
            return networkLocationDataService;
        }

        public Factory<NetworkThreadPoolBase> getNetworkLocationRunnerServiceFactory() {
            if (this.networkLocationRunnerServiceFactory == null)
                throw new NullPointerException("networkLocationRunnerServiceFactory");
            return this.networkLocationRunnerServiceFactory;
        }

        public PassiveLocationDataSource getPassiveLocationDataService() {
            if (this.passiveLocationDataService == null)
                throw new NullPointerException("passiveLocationDataService");
            return passiveLocationDataService;
        }

        public ProximityDataService getProximityDataService() {
            if (this.proximityDataService == null)
                throw new NullPointerException("proximityDataService");
            return proximityDataService;
        }

        public Factory<Pool> getRunnerServiceFactory() {
            if (this.runnerServiceFactory == null)
                throw new NullPointerException("runnerServiceFactory");
            return this.runnerServiceFactory;
        }

        public Factory<DelayedExecutor> getScheduledRunnerServiceFactory() {
            if (this.scheduledRunnerServiceFactory == null)
                throw new NullPointerException("scheduledRunnerServiceFactory");
            return this.scheduledRunnerServiceFactory;
        }

        public SensorDataService getSensorDataService() {
            if (this.sensorDataService == null)
                throw new NullPointerException("sensorDataService");
            return sensorDataService;
        }

        public SignificantMotionDataService getSignificantMotionDataService() {
            if (this.significantMotionDataService == null)
                throw new NullPointerException("significantMotionDataService");
            return significantMotionDataService;
        }

        public WakeLockDataService getWakeLockDataService() {
            if (this.wakeLockDataService == null)
                throw new NullPointerException("wakeLockDataService");
            return wakeLockDataService;
        }

        public WifiScanService getWifiScanDataService() {
            if (this.wifiScanDataService == null)
                throw new NullPointerException("wifiScanDataService");
            return wifiScanDataService;
        }
    }
}
