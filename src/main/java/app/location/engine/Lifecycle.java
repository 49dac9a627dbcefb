/*
 * Start/stop template. The public start and stop overloads pass their options, or null, to the
 * subclass hooks doStart and doStop. dispose runs stop and then release.
 */
package app.location.engine;

import java.util.Map;

public abstract class Lifecycle implements Disposable {

    protected abstract void release();

    public void start(Map<String, Object> options) {
        doStart(options);
    }

    public void start() {
        this.start(null);
    }

    public void stop() {
        this.stop(null);
    }

    public void stop(Map<String, Object> options) {
        doStop(options);
    }

    protected abstract void doStart(Map<String, Object> options);

    protected abstract void doStop(Map<String, Object> options);

    @Override
    public void dispose() {
        // Stopping first lets doStop still use the state that release clears.
        stop(null);
        release();
    }
}
