/*
 * Loads one archive for its waiting tiles. If storage opens it, the tiles are delivered at once;
 * otherwise a zip already on disk gets a SegmentRefreshTask, and a missing zip starts one
 * DownloadTask.
 */
package app.geom.cache;

import java.io.File;

class SegmentLoadTask implements Runnable {
	
	final String key;
	
	final GeomManager manager;
	
	SegmentLoadTask(GeomManager manager, String key) {
		this.manager = manager;
		this.key = key;
	}

	@Override
	public void run() {
		DataSource src = ((AbstractDataCache) manager.storage).open(key);
		if (src != null) {
			manager.unscheduleSegment(key);
			manager.memoryHitCount++;
			manager.notifyListeners(GeomManager.CACHE_EVENT, key);
			manager.deliverSegment(key, src);
		} else {
			manager.networkCount++;
			manager.notifyListeners(GeomManager.INTERNET_EVENT, key);
			GeomManager.ManagerHandle handle = new GeomManager.ManagerHandle(manager);
			AbstractDataCache storage = (AbstractDataCache) manager.storage;
			File cacheDir = storage.getCacheDir();
			if (cacheDir != null) {
				File cacheFile = new File(cacheDir, key + ".zip");
				// Without a cache directory nothing further is scheduled.
				if (cacheFile.exists()) {
					GeomManager handleManager = handle.manager;
					handleManager.ioExecutor.execute(new SegmentRefreshTask(handleManager, key));
				} else if (!storage.pending.contains(key)) {
					storage.pending.add(key);
					storage.executor.execute(new DownloadTask(storage, cacheDir, cacheFile, key, handle));
				}
			}
		}
	}
	
}
