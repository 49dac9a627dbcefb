/*
 * Contract for objects that release their resources when dispose is called.
 */
package app.location.engine;

public interface Disposable {
    void dispose();
}
