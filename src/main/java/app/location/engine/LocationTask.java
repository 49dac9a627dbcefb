/*
 * Base for work run by LocationEngine. It holds the accessor and the handle that createHandle
 * builds from it, and cancel disposes and clears that handle.
 */
package app.location.engine;

import app.location.base.TaggedTask;

public abstract class LocationTask<T extends ServiceAccessor, V extends TaggedTask<T>> implements Disposable {
    T accessor;
    V handle;

    protected abstract V createHandle(T accessor);

    public synchronized void cancel() {
        if (this.handle != null) {
            handle.dispose();
            handle = null;
        }
    }

    @Override
    public final void dispose() {
        accessor = null;
        cancel();
        this.onReset();
    }

    public boolean isActive() {
        return this.handle != null;
    }


    protected void onReset() {
    }

    public LocationTask(T accessor) {
        this.accessor = accessor;
    }
}
