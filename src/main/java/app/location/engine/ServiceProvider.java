/*
 * Minimal view that ServiceContainer and ServiceAccessor both implement: the error service, the
 * wake-lock service and the runner registry.
 */
package app.location.engine;

import app.location.data.ErrorDataSource;
import app.location.data.WakeLockDataService;
import app.location.runner.ProviderRegistry;

public interface ServiceProvider {
    public ErrorDataSource getErrorDataService();
    public WakeLockDataService getWakeLockDataService();
    public ProviderRegistry getRunnerServiceRegistry();
}
