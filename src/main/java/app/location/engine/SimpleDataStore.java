/*
 * Disposable store that ServiceContainer requires and attaches. attach and dispose have empty
 * bodies, and the string accessors throw.
 */
package app.location.engine;

import java.util.Properties;

public class SimpleDataStore<T extends ServiceProvider> implements Disposable {
    public final void attach(T provider) {}

    // Always fails with a NullPointerException.
    public String getString(String name) {
        throw null;
    }

    // Always fails with a NullPointerException.
    public void setString(String name, String value) {
        throw null;
    }

    public SimpleDataStore() {
        super();
        new Properties();
    }

    @Override
    public void dispose() {
    }
}
