/*
 * Ends a failed archive load: it frees the archive key, reports a failure, then reports each
 * waiting tile as missed.
 */
package app.geom.cache;

class SegmentEvictTask implements Runnable {
	
	final String key;
	
	final GeomManager manager;
	
	SegmentEvictTask(GeomManager manager, String key) {
		this.manager = manager;
		this.key = key;
	}

	@Override
	public void run() {
		manager.unscheduleSegment(key);
		manager.failCount++;
		manager.notifyListeners(GeomManager.FAIL_EVENT, key);
		manager.deliverSegment(key, null);
	}
	
}
