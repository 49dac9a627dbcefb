/*
 * Plans loads for a bbox. It stores the bbox center as the manager's plan center, builds the 3×3
 * zoom-14 tiles around the tile holding that center, and requires every zoom-14 tile of the bbox
 * to be among them. Bbox tiles missing from segmentTimes are requested first; the remaining
 * neighborhood tiles are requested through a tracker once its state becomes 0, or immediately when
 * the bbox is already stored.
 */
package app.geom.cache;

import app.geo.BoundingBox;
import app.geo.GeoUtils;
import app.matching.model.LatLng;
import app.geo.TileCoord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SegmentPlanTask implements Runnable {
	
	final BoundingBox area;
	
	final GeomManager manager;
	
	SegmentPlanTask(GeomManager manager, BoundingBox area) {
		this.manager = manager;
		this.area = area;
	}

	@Override
	public void run() {
		BoundingBox bbox = area;
		LatLng latlng = bbox.getCenter(14);
		Double planLat = latlng.getLatitude();
		Double planLng = latlng.getLongitude();
		manager.centerLat = planLat;
		manager.centerLng = planLng;
    	TileCoord center = GeoUtils.getTile(planLat, planLng, 14, null);
    	int tileX = center.getX();
    	int tileY = center.getY();
    	int zoom = center.getZoom();
    	List<String> extraKeys = new ArrayList<String>(9);
    	List<String> fileKeys = extraKeys;
    	String tileKey = GeoUtils.getQuadkey(tileX, tileY, zoom);
    	extraKeys.add(tileKey);
    	for(int x = tileX - 1; x <= tileX + 1; x++) {
    		for(int y = tileY - 1; y <= tileY + 1; y++) {
    			String neighborKey = GeoUtils.getQuadkey(x, y, zoom);
    			if (!tileKey.equals(neighborKey))
    				extraKeys.add(neighborKey);
    		}
    	}
		bbox = area;
		int[] bounds = GeoUtils.getTileRange(bbox, 14);
		List<String> tmpKeys = new ArrayList<String>();
		for (int x = bounds[0]; x <= bounds[2]; x++) {
			for (int y = bounds[1]; y <= bounds[3]; y++) {
				tileKey = GeoUtils.getQuadkey(x, y, 14);
				// remove both checks membership and leaves only the neighborhood tiles outside the
				// bbox; any bbox tile outside the 3×3 block throws DataException.
				if (!extraKeys.remove(tileKey))
					throw new DataException("bbox exceeds primary cache");
				if (!manager.segmentTimes.containsKey(tileKey))
					tmpKeys.add(tileKey);
			}
		}
    	if (tmpKeys.size() > 0) {
    		final PendingDownloadTracker tracker = new PendingDownloadTracker(tmpKeys);
    		// The tracker, registered below as a listener, unregisters itself on its first state
    		// change and requests the surrounding tiles only when that state is 0.
    		tracker.listener = new PendingDownloadTracker.IdleCallback() {
				
				@Override
				public void onStateChanged(int state) {
					synchronized (manager.listeners) {
						Iterator<GeomListener> it = manager.listeners.iterator();
						while (it.hasNext()) {
							if (it.next() == tracker) {
								it.remove();
								break;
							}
						}
					}
					if (state == 0)
						manager.requestSegments(fileKeys);
				}
				
			};
    		synchronized (manager.listeners) {
				Iterator<GeomListener> it = manager.listeners.iterator();
				boolean setListener = true;
				while (it.hasNext()) {
					if (it.next() == tracker) {
						setListener = false;
						break;
					}
				}
				if (setListener) {
					manager.listeners.add(tracker);
				}
			}
    		manager.requestSegments(tmpKeys);
    	} else {
    		manager.requestSegments(fileKeys);
    	}
	}
	
}
