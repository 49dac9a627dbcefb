package app.location.tracking;

import app.location.base.TaggedTask;
import app.location.engine.LocationTask;
import app.location.engine.ServiceAccessor;
import app.routing.tracker.RouteTracker;

/**
 * Location task that creates a route tracker for the location engine context.
 */
public class LocationEngineManager extends LocationTask {

  @Override
  protected TaggedTask createHandle(ServiceAccessor context) {
    // Assumes the context is a LocationEngineContext; any other type throws ClassCastException.
    return new RouteTracker((LocationEngineContext) context);
  }

  public LocationEngineManager(LocationEngineContext context) {
    super(context);
  }
}
