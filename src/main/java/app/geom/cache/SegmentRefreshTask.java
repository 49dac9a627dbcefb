/*
 * Reads an archive already on disk: it frees the archive key and reports a disk event, then
 * delivers the archive and runs cleanup, or queues a SegmentEvictTask if storage cannot open it.
 */
package app.geom.cache;

class SegmentRefreshTask implements Runnable {
	
	final String key;

	final GeomManager manager;

	SegmentRefreshTask(GeomManager manager, String key) {
		this.manager = manager;
		this.key = key;
	}

	@Override
	public void run() {
		manager.unscheduleSegment(key);
		manager.diskHitCount++;
		manager.notifyListeners(GeomManager.DISK_EVENT, key);
		DataSource src = ((AbstractDataCache) manager.storage).open(key);
		if (src != null) {
			manager.deliverSegment(key, src);
			manager.cleanupStorage();
		} else {
			Runnable evictTask = new SegmentEvictTask(manager, key);
			manager.ioExecutor.execute(evictTask);
		}
	}
	
}
