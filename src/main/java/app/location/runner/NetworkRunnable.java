/*
 * A Runnable that can also be run with a LocationData value.
 */
package app.location.runner;

import app.location.event.LocationData;

public interface NetworkRunnable extends Runnable {
    public void runWith(LocationData location);
}
