/*
 * Manages a two-level store of road segments: a memory cache in front of a database that is filled
 * from per-area zip archives kept in a cache directory and downloaded when absent. Callers use
 * getTileKeys or getTile; a miss schedules a SegmentPlanTask, which chains request, load, refresh
 * and evict tasks over three single-thread executors, and those tasks call back into
 * unscheduleSegment, deliverSegment and evictSegment. segmentTimes, pendingKeys and
 * pendingPrefixes record which tiles are stored, awaited or already loading. Each step bumps a
 * counter and notifies listeners, and size and age checks evict data away from the user and the
 * plan center.
 */
package app.geom.cache;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import app.geo.BoundingBox;
import app.geo.GeoUtils;
import app.geo.TileCoord;
import app.location.tracking.GeomCacheService;
import app.location.tracking.GeomDatabaseService;
import app.matching.model.Quadtile;
import app.matching.model.Segment;
import app.matching.model.SegmentKey;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.cache.GeomDatabase;
import com.draradex.locationengine.apklib.cache.DefaultGeomCacheService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class GeomManager {

	/**
	 * Event codes 0 to 9; notifyListeners maps each one to a single GeomListener callback and its
	 * counter.
	 */
	static final int MISS_EVENT = 0;
	
	static final int REQUEST_EVENT = 1;
	
	static final int STORE_EVENT = 2;
	
	static final int FETCH_EVENT = 3;
	
	static final int EVICT_EVENT = 4;
	
	static final int FAIL_EVENT = 5;
	
	static final int CACHE_EVENT = 6;
	
	static final int DISK_EVENT = 7;
	
	static final int INTERNET_EVENT = 8;
	
	static final int DELETE_EVENT = 9;
	
	/**
	 * Limit of 64,000,000 checked against both the database size and the summed file lengths in
	 * the cache directory; above it, data outside the needed tile range is evicted.
	 */
	static final int WIFI_UPDATE_SIZE = 64000000;

	/**
	 * Running totals per event type, each raised just before its notifyListeners call, so
	 * listeners see a count that includes the current event.
	 */
	int missCount = 0;

	int requestCount = 0;
	
	int storeCount = 0;

	int fetchCount = 0;
	
	int evictCount = 0;
	
	int failCount = 0;
	
	int memoryHitCount = 0;
	
	int diskHitCount = 0;
	
	int networkCount = 0;
	
	int deleteCount = 0;
	
	/**
	 * Seeds segmentTimes with every quadtile already in the database, keyed by quadkey with its
	 * creation date, so stored tiles count as present without another fetch.
	 */
	public GeomManager(StorageRef storage, GeomDatabaseService dataSource, GeomCacheService memoryCache) {
		this.storage = storage;
		this.dataSource = dataSource;
		this.memoryCache = memoryCache;
		List<Quadtile> quadtiles = ((GeomDatabase) dataSource).listQuadtiles();
		int size = quadtiles != null ? quadtiles.size() : 0;
		for (int i = 0; i < size; i++) {
			Quadtile quadtile = quadtiles.get(i);
			segmentTimes.put(quadtile.getQuadkey(), quadtile.getCreateDate());
		}
	}
	
	/**
	 * Read only by getNeededBounds, where a coordinate of exactly 0 means no location is set.
	 */
	public void setUserLocation(double latitude, double longitude) {
		userLat = latitude;
		userLng = longitude;
	}
	
	/**
	 * Locks the listener queue, which SegmentPlanTask also locks while registering its tracker; an
	 * exception from one listener is logged and the others still get the event.
	 */
	void notifyListeners(int action, String key) {
		synchronized (listeners) {
			Iterator<GeomListener> it = listeners.iterator();
			while (it.hasNext()) {
				try {
					GeomListener listener = it.next();
					switch (action) {
					case MISS_EVENT:
						listener.onMissed(key, missCount);
						break;
					case REQUEST_EVENT:
						listener.onRequested(key, requestCount);
						break;
					case STORE_EVENT:
						listener.onStored(key, storeCount);
						break;
					case FETCH_EVENT:
						listener.onFetched(key, fetchCount);
						break;
					case EVICT_EVENT:
						listener.onEvicted(key, evictCount);
						break;
					case FAIL_EVENT:
						listener.onFailed(key, failCount);
						break;
					case CACHE_EVENT:
						listener.onCached(key, memoryHitCount);
						break;
					case DISK_EVENT:
						listener.onDiskLoaded(key, diskHitCount);
						break;
					case INTERNET_EVENT:
						listener.onNetworkFetched(key, networkCount);
						break;
					case DELETE_EVENT:
						listener.onDeleted(key, deleteCount);
						break;
					}
				} catch (Exception x) {
					x.printStackTrace();
					Logger2.log("GeomManager", x);
				}
			}
		}
	}
	
	/**
	 * Reads the stamp only once and afterwards serves it from lastCleanupTime. geom.pid holds
	 * decimal milliseconds; if it is missing or unreadable, the directory's modification time is
	 * used, and with no cache directory the value stays -1, so cleanup is due at once.
	 */
	long getLastCleanupTime() {
		if (lastCleanupTime == null) {
			long time = -1;
			File cacheDir = ((AbstractDataCache) storage).getCacheDir();
			if (cacheDir != null) {
				File lastCleanupFile = new File(cacheDir, "geom.pid");
				if (lastCleanupFile.exists()) {
					try {
						InputStream in = new FileInputStream(lastCleanupFile);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						try {
							byte[] buffer = new byte[4096];
							for (;;) {
								int count = in.read(buffer);
								if (count == -1)
									break;
								out.write(buffer, 0, count);
							}
							out.flush();
							byte[] timeData = out.toByteArray();
				            // Non-numeric text throws here and is caught below, leaving time at -1
				            // so the directory timestamp is used instead.
				            time = new Long(new String(timeData));
						} finally {
							out.close();
							in.close();
						}
					} catch (Exception x) {
						Logger2.log("MulticastStorageService", x);
					}
				}
				if (time == -1)
					time = cacheDir.lastModified();
			}
			lastCleanupTime = new AtomicLong(time);
		}
		long time = lastCleanupTime.get();
		return time;
	}
	
	/**
	 * Runs at most once per 86,400,000 ms (24 hours); for example, a stamp of 1,000 and a current
	 * time of 86,401,000 just pass. Archive keys are the .zip file names with everything from
	 * ".zip" onward removed.
	 */
	void cleanupStorage() {
		long time = System.currentTimeMillis();
		long lastTime = getLastCleanupTime();
		if (time - lastTime >= 86400000L) {
			File cacheDir = ((AbstractDataCache) storage).getCacheDir();
			List<String> fileKeys = null;
			if (cacheDir != null) {
				String[] fileNames = cacheDir.list();
				int fileCount = fileNames != null ? fileNames.length : 0;
				if (fileCount > 0) {
					fileKeys = new ArrayList<String>(fileCount);
					for (int i = 0; i < fileCount; i++) {
						String fileName = fileNames[i];
						int zipIndex = fileName.indexOf(".zip");
						if (zipIndex != -1) {
							fileKeys.add(fileName.substring(0, zipIndex));
						}
					}
				}
			}
			int fileKeyCount = fileKeys != null ? fileKeys.size() : 0;
			if (fileKeyCount > 0) {
				// Walks backwards so remove(i) only shifts entries that have already been visited.
				for (int i = fileKeyCount - 1; i > -1; i--) {
					String fileKey = fileKeys.get(i);
					long cacheTime = -1;
					cacheDir = ((AbstractDataCache) storage).getCacheDir();
					if (cacheDir != null) {
						File cacheFile = new File(cacheDir, fileKey + ".zip");
						if (cacheFile.exists())
							cacheTime = cacheFile.lastModified();
					}
					if (time - cacheTime >= 86400000L) {
						// an archive is only dropped when the server holds a newer copy of it
						boolean modified = false;
						AbstractDataCache geomStorage = (AbstractDataCache) storage;
						cacheDir = geomStorage.getCacheDir();
						if (cacheDir != null) {
							File cacheFile = new File(cacheDir, fileKey + ".zip");
							if (cacheFile.exists() && geomStorage.isEnabled()) {
								try {
									HttpURLConnection connection = null;
									boolean newer;
									try {
										// A HEAD request marks the archive stale only on a 200
										// reply whose Last-Modified is later than the local
										// file's; any network error leaves modified false and
										// keeps the archive.
										connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(
												new URL(geomStorage.baseUrl + "/" + cacheFile.getName()).openConnection());
										connection.setRequestMethod("HEAD");
										connection.setConnectTimeout(600000);
										connection.setReadTimeout(600000);
										connection.connect();
										newer = connection.getResponseCode() == 200
												&& connection.getLastModified() > cacheFile.lastModified();
									} finally {
										if (connection != null)
											connection.disconnect();
									}
									modified = newer;
								} catch (Exception x) {
									Logger2.log("MulticastStorageService", x);
								}
							}
						}
						// Taking the key out of fileKeys keeps the evicted archive out of the size
						// pass below.
						if (modified) {
							evictSegment(fileKey);
							fileKeys.remove(i);
							fileKeyCount--;
						}
					}
				}
				if (fileKeyCount > 0) {
					// Sums every file in the directory, not just archives; it stays -1 when the
					// directory is empty or missing, so the size check fails.
					long cacheSize = -1;
					cacheDir = ((AbstractDataCache) storage).getCacheDir();
					if (cacheDir != null) {
						String[] fileNames = cacheDir.list();
						int fileCount = fileNames != null ? fileNames.length : 0;
						if (fileCount > 0) {
							cacheSize = 0;
							for (int i = 0; i < fileCount; i++) {
								String fileName = fileNames[i];
				            	File tmpFile = new File(cacheDir, fileName);
				            	cacheSize += tmpFile.length();
							}
						}
					}							
					if (cacheSize > WIFI_UPDATE_SIZE) {
						// Needed archives are the first ten characters of each zoom-14 key in the
						// range; null bounds skip size-based eviction.
						int[] indices = getNeededBounds();
						if (indices != null) {
							Set<String> neededKeys = new HashSet<String>();
							for (int i = indices[0]; i <= indices[2]; i++) {
								for (int j = indices[1]; j <= indices[3]; j++) {
									String quadkey = GeoUtils.getQuadkey(i, j, 14);
									String fileKey = quadkey.substring(0, 10);
									neededKeys.add(fileKey);
								}
							}
							for (String fileKey : fileKeys) {
								if (!neededKeys.contains(fileKey)) {
									evictSegment(fileKey);
								}
							}
						}
					}
				}
	            // The stamp is written and lastCleanupTime updated only when at least one archive
	            // existed at the start, so an empty directory leaves cleanup due on the next call.
	            cacheDir = ((AbstractDataCache) storage).getCacheDir();
	            if (cacheDir != null) {
	            	try {
		    			File lastCleanupFile = new File(cacheDir, "geom.pid");
		    			if (lastCleanupFile.exists() || lastCleanupFile.createNewFile()) {
		    				OutputStream out = new FileOutputStream(lastCleanupFile, false);
		    				PrintWriter writer = new PrintWriter(out);
		    				try {
		    					writer.write(time + "");
		    					writer.flush();
		    				} finally {
		    					out.close();
		    					writer.close();
		    				}
		    			}
	            	} catch (Exception x) {
	            		Logger2.log("MulticastStorageService", x);
	            	}
	            }
	            if (lastCleanupTime == null) {
	            	lastCleanupTime = new AtomicLong(time);
				} else {
		            lastCleanupTime.set(time);
				}
			}
		}
	}
	
	/**
	 * Returns null while any zoom-14 tile of bbox is missing from segmentTimes. Every memory-cache
	 * miss first queues a SegmentPlanTask, so a null result also starts the loads that a later
	 * retry needs. Results are cached per bbox string, and each segment is cached under its key
	 * string.
	 */
	@SuppressWarnings("unchecked")
	public List<SegmentKey> getTileKeys(BoundingBox bbox) {
		List<SegmentKey> keys = (List<SegmentKey>) ((DefaultGeomCacheService) memoryCache).get(BoundingBox.class.getName() + "segmentKeys" + bbox.toString());
		if (keys == null) {
			SegmentPlanTask planTask = new SegmentPlanTask(this, bbox);
			prepareExecutor.execute(planTask);
			// The fifth element of the range is used as the zoom for each quadkey.
			int[] xyRange = GeoUtils.getTileRange(bbox, 14);
			for (int x = xyRange[0]; x <= xyRange[2]; x++) {
				for (int y = xyRange[1]; y <= xyRange[3]; y++) {
					String quadkey = GeoUtils.getQuadkey(x, y, xyRange[4]);
					if (!segmentTimes.containsKey(quadkey)) {
						return null;
					}
				}
			}
			Map<SegmentKey, Segment> segments = ((GeomDatabase) dataSource).getSegments(bbox);
			int segmentCount = segments != null ? segments.size() : 0;
			keys = new ArrayList<SegmentKey>(segmentCount);
			for (SegmentKey key : segments.keySet()) {
				Segment segment = segments.get(key);
				keys.add(key);
				((DefaultGeomCacheService) memoryCache).put(segment.getKey().toString(), segment);
			}
			((DefaultGeomCacheService) memoryCache).put(BoundingBox.class.getName() + "segmentKeys" + bbox.toString(), keys);
		}
		return keys;
	}
	
	/**
	 * Checks memory, then the database, and puts database hits back into memory; returns null if
	 * neither has the segment.
	 */
	public Segment getTile(SegmentKey tile) {
		Segment segment = (Segment) ((DefaultGeomCacheService) memoryCache).get(tile.toString());
		if (segment == null) {
			segment = ((GeomDatabase) dataSource).getSegment(tile);
			if (segment != null) {
				((DefaultGeomCacheService) memoryCache).put(segment.getKey().toString(), segment);
			}
		}
		return segment;
	}
	
	/**
	 * Entries are zoom-14 tile keys; the single download thread runs one SegmentRequestTask per
	 * key in list order.
	 */
	void requestSegments(List<String> fileKeys) {
		int fileCount = fileKeys.size();
		for (int i = 0; i < fileCount; i++) {
			String fileKey = fileKeys.get(i);
			SegmentRequestTask requestTask = new SegmentRequestTask(this, fileKey);
			downloadExecutor.execute(requestTask);
		}
	}
	
	/**
	 * Frees the archive key so a later request for one of its tiles can schedule a new
	 * SegmentLoadTask.
	 */
	void unscheduleSegment(String fileKey) {
		synchronized (pendingPrefixes) {
			Iterator<String> it = pendingPrefixes.iterator();
			while (it.hasNext()) {
				String pendingKey = it.next();
				if (fileKey.equals(pendingKey)) {
					it.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Matches pending tile keys to the archive by their first ten characters. With a source, each
	 * match is read into the database, stamped in segmentTimes and reported as stored; with null,
	 * each match is reported as missed. Either way the matches leave pendingKeys.
	 */
	void deliverSegment(String fileKey, DataSource src) {
		synchronized (pendingKeys) {
			if (src != null) {
				long currentTime = System.currentTimeMillis();
				Iterator<String> it = pendingKeys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					String keyString = key.substring(0, 10);
					if (fileKey.equals(keyString)) {
						((ZipProtoReader) src).readGeometry(key, dataSource);
						segmentTimes.put(key, currentTime);
						storeCount++;
						notifyListeners(STORE_EVENT, key);
						it.remove();
					}
				}
				// Trimming and cleanup run only once no tile is left pending.
				if (pendingKeys.isEmpty()) {
					if (((GeomDatabase) dataSource).getDatabaseSize() > WIFI_UPDATE_SIZE)
						trimCache();
					if (currentTime - getLastCleanupTime() >= 86400000L) {
						cleanupStorage();
					}
				}
			} else {
				Iterator<String> it = pendingKeys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					String keyString = key.substring(0, 10);
					if (fileKey.equals(keyString)) {
						missCount++;
						notifyListeners(MISS_EVENT, key);
						it.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Merges the 3×3 zoom-14 tiles around the user and around the plan center into one tile range,
	 * or returns null when neither is set; a latitude or longitude of exactly 0 marks a point as
	 * unset.
	 */
	int[] getNeededBounds() {
		double lat = userLat;
        double lng = userLng;
        double planLat = centerLat;
        double planLng = centerLng;
        if ((lat != 0 && lng != 0) || (planLat != 0 && planLng != 0)) {
            int zoom = 14;
            BoundingBox bbox = new BoundingBox();
            if (lat != 0 && lng != 0) {
	        	TileCoord tileCoord = GeoUtils.getTile(lat, lng, zoom, null);
	        	int tileX = tileCoord.getX();
	        	int tileY = tileCoord.getY();
	
	        	zoom = tileCoord.getZoom();
	        	for(int x = tileX - 1; x <= tileX + 1; x++) {
	        		for(int y = tileY - 1; y <= tileY + 1; y++) {
	        			BoundingBox tileBounds = GeoUtils.getTileBounds(x, y, zoom);
	        			bbox.extend(tileBounds);
	        		}
	        	}
            }
            if (planLat != 0 && planLng != 0) {
            	TileCoord tileCoord = GeoUtils.getTile(planLat, planLng, 14, null);
            	int tileX = tileCoord.getX();
            	int tileY = tileCoord.getY();

            	zoom = tileCoord.getZoom();
            	for(int x = tileX - 1; x <= tileX + 1; x++) {
            		for(int y = tileY - 1; y <= tileY + 1; y++) {
            			BoundingBox tileBounds = GeoUtils.getTileBounds(x, y, zoom);
            			bbox.extend(tileBounds);
            		}
            	}
            }
        	return GeoUtils.getTileRange(bbox, 14);
        }
        return null;
	}
	
	/**
	 * Acts only when the database is over the limit and a location is known.
	 */
	void trimCache() {
		if (((GeomDatabase) dataSource).getDatabaseSize() > WIFI_UPDATE_SIZE) {
			int[] indices = getNeededBounds();
			if (indices == null)
				return;
			Set<String> neededKeys = new HashSet<String>();
			for (int i = indices[0]; i <= indices[2]; i++) {
				for (int j = indices[1]; j <= indices[3]+1; j++) {
					String key = GeoUtils.getQuadkey(i, j, 14);
					neededKeys.add(key);
				}
			}
			Set<String> keys = segmentTimes.keySet();
			// Iterating a synchronized map's key set needs the map's lock, and it.remove() deletes
			// the entry from segmentTimes.
			synchronized (segmentTimes) {
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String quadkey = it.next();
					if (!neededKeys.contains(quadkey)) {
						((GeomDatabase) dataSource).deleteQuadkey(quadkey);
						evictCount++;
						notifyListeners(EVICT_EVENT, quadkey);
						it.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Sends one evict event per tile whose key starts with the archive key, then deletes the file
	 * and sends one delete event for the archive.
	 */
	void evictSegment(String fileKey) {
		Set<String> keys = segmentTimes.keySet();
		synchronized (segmentTimes) {
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String quadkey = it.next();
				if (quadkey.startsWith(fileKey)) {
					((GeomDatabase) dataSource).deleteQuadkey(quadkey);
					evictCount++;
					notifyListeners(EVICT_EVENT, quadkey);
					it.remove();
				}
			}
		}
		File cacheDir = ((AbstractDataCache) storage).getCacheDir();
		if (cacheDir != null) {
			File cacheFile = new File(cacheDir, fileKey + ".zip");
			cacheFile.delete();
		}
		deleteCount++;
		notifyListeners(DELETE_EVENT, fileKey);
	}
	
	StorageRef storage;
	
	GeomDatabaseService dataSource;
	
	GeomCacheService memoryCache;
	
	/**
	 * downloadExecutor runs request tasks, prepareExecutor runs plan tasks, and ioExecutor runs
	 * load, refresh, evict and cleanup work, each strictly in submission order.
	 */
	ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
	
	ExecutorService prepareExecutor = Executors.newSingleThreadExecutor();
	
	ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * Maps a tile key to the time it was stored; a key's presence is what marks a tile as
	 * available.
	 */
	Map<String, Long> segmentTimes = Collections.synchronizedMap(new HashMap<String, Long>());
	
	Queue<GeomListener> listeners = new ConcurrentLinkedQueue<GeomListener>();
	
	/**
	 * Center of the last planned bbox, written by SegmentPlanTask.
	 */
	double centerLat;
	
	double centerLng;
	
	double userLat;
	
	double userLng;
	
	Runnable cleanupTask = new Runnable() {
		
		@Override
		public void run() {
			cleanupStorage();
		}
		
	};
	
	/**
	 * Tile keys requested but not yet delivered or dropped.
	 */
	Set<String> pendingKeys = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Archive keys with a load in flight, so tiles of one archive share a single load.
	 */
	Set<String> pendingPrefixes = Collections.synchronizedSet(new HashSet<String>());
	
	AtomicLong lastCleanupTime;
	
	/**
	 * Download callback given to DownloadTask; it carries only the manager.
	 */
	static class ManagerHandle implements DownloadListener {
		
		GeomManager manager;
		
		ManagerHandle(GeomManager manager) {
			this.manager = manager;
		}
		
	}
	
}
