/*
 * Runs one download for the cache and reports the outcome to the GeomManager behind the listener.
 * A successful download queues a SegmentRefreshTask on the manager's ioExecutor. A disabled cache
 * or any exception queues a SegmentEvictTask instead. In every case the entry name is then dropped
 * from the cache's pending set.
 */
package app.geom.cache;

import app.location.common.Logger2;

import java.io.File;
import java.util.Iterator;

/**
 * Downloads one entry and then posts a refresh or evict task on the manager's executor.
 */
class DownloadTask implements Runnable {
  final File                directory;
  final File                target;
  final String              entryName;
  final AbstractDataCache   owner;
  final DownloadListener    listener;

  @Override
  public void run() {
    try {
      if (owner.isEnabled()) {
        // Blocks for up to six attempts; if the last one fails, control jumps to the catch below.
        owner.downloadWithRetry(directory, target, entryName, 0);
        if (listener != null) {
          // A non-null listener must be a GeomManager.ManagerHandle.
          GeomManager manager = ((GeomManager.ManagerHandle) listener).manager;
          manager.ioExecutor.execute(new SegmentRefreshTask(manager, entryName));
        }
      }
      else {
        if (listener != null) {
          GeomManager manager = ((GeomManager.ManagerHandle) listener).manager;
          manager.ioExecutor.execute(new SegmentEvictTask(manager, entryName));
        }
      }
    } catch (Exception e) {
      Logger2.log("MulticastStorageService", e);
      if (listener != null) {
        GeomManager manager = ((GeomManager.ManagerHandle) listener).manager;
        manager.ioExecutor.execute(new SegmentEvictTask(manager, entryName));
      }
    } finally {
      // Iterating a synchronized set requires holding its lock, and only the first matching name
      // is removed.
      synchronized (owner.pending) {
        Iterator<String> iter = owner.pending.iterator();
        while (iter.hasNext()) {
          String next = iter.next();
          if (entryName.equals(next)) {
            iter.remove();
            break;
          }
        }
      }
    }
  }

  /**
   * The listener may be null, in which case no follow-up task is queued.
   */
  DownloadTask(AbstractDataCache owner, File directory, File target, String entryName, DownloadListener listener) {
    this.owner = owner;
    this.directory = directory;
    this.target = target;
    this.entryName = entryName;
    this.listener = listener;
  }
}
