/*
 * Handles one zoom-14 tile key and does nothing if the key is already pending. A stored tile
 * counts as a request and queues cleanup when due; otherwise the key becomes pending and is
 * reported as fetched, and a SegmentLoadTask is queued only for the first request of its archive,
 * named by the key's first ten characters.
 */
package app.geom.cache;

class SegmentRequestTask implements Runnable {
	
	final String key;

	final GeomManager manager;

	SegmentRequestTask(GeomManager manager, String key) {
		this.manager = manager;
		this.key = key;
	}

	@Override
	public void run() {
		if (!manager.pendingKeys.contains(key)) {
			if (manager.segmentTimes.containsKey(key)) {
				manager.requestCount++;
				manager.notifyListeners(GeomManager.REQUEST_EVENT, key);
				long time = System.currentTimeMillis();
				long lastCleanup = manager.getLastCleanupTime();
				if (time - lastCleanup >= 86400000L)
					manager.ioExecutor.execute(manager.cleanupTask);
			} else {
				manager.pendingKeys.add(key);
				manager.fetchCount++;
				manager.notifyListeners(GeomManager.FETCH_EVENT, key);
				String fileKey = key.substring(0, 10);
				if (!manager.pendingPrefixes.contains(fileKey)) {
					manager.pendingPrefixes.add(fileKey);
					Runnable loadTask = new SegmentLoadTask(manager, fileKey);
					manager.ioExecutor.execute(loadTask);
				}
			}
		}
	}
	
}
