/*
 * Extends Pool with delayed submission; the returned handle is what DurablePool later passes to
 * release.
 */
package app.location.runner;

public interface DelayedExecutor extends Pool {

    Object submitDelayed(Runnable r, long delay);


}
