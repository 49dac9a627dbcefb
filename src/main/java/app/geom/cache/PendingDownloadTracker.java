/*
 * Clears a tile from its pending set when the tile is stored, requested or missed. It also sums
 * the remaining counts that come with each miss. The callback receives that sum and runs while the
 * set's lock is held.
 */
package app.geom.cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tracks the quad tiles still outstanding and calls onStateChanged once when the last one is
 * cleared.
 */
public class PendingDownloadTracker implements GeomListener {
  /**
   * Sum of the remaining values passed to onMissed, so misses reporting 2 and then 3 give 5.
   */
  int              count;
  Set<String>      pending;
  IdleCallback     listener;

  public interface IdleCallback {
    void onStateChanged(int state);
  }

  public PendingDownloadTracker(List<String> quadtiles) {
    pending = Collections.synchronizedSet(new HashSet<String>());
    // Duplicate tile names collapse into one entry, and an empty list never triggers the callback,
    // since nothing can ever be removed.
    pending.addAll(quadtiles);
  }

  void removePending(String quadTile) {
    boolean removed = false;
    synchronized (pending) {
      Iterator<String> iter = pending.iterator();
      while (iter.hasNext()) {
        String next = iter.next();
        if (quadTile.equals(next)) {
          removed = true;
          iter.remove();
          break;
        }
      }
      // Because an actual removal is required, a repeated or unknown tile name cannot fire the
      // callback again once the set is empty; with no listener set, reaching empty is silent.
      if (removed && pending.size() == 0 && listener != null) {
        listener.onStateChanged(count);
      }
    }
  }

  @Override
  public void onStored(String quadtile, int size) {
    removePending(quadtile);
  }

  @Override
  public void onRequested(String quadtile, int remainingRequestQueueSize) {
    removePending(quadtile);
  }

  @Override
  public void onFetched(String quadtile, int httpStatusCode) {
  }

  @Override
  public void onFailed(String quadtile, int httpStatusCode) {
  }

  @Override
  public void onDeleted(String quadtile, int size) {
  }

  @Override
  public void onDiskLoaded(String directory, int quadtileCount) {
  }

  @Override
  public void onCached(String quadtile, int cacheSize) {
  }

  @Override
  public void onMissed(String directory, int remaining) {
    // Accumulates the missed count reported to onStateChanged; the directory argument is treated
    // as a pending tile name.
    count += remaining;
    removePending(directory);
  }

  @Override
  public void onNetworkFetched(String quadtile, int cacheSize) {
  }

  @Override
  public void onEvicted(String quadtile, int remaining) {
  }

}
