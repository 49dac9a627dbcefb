/*
 * Callbacks for segment cache events; each gets the tile or archive key and the running count of
 * that event type when it fired.
 */
package app.geom.cache;

public interface GeomListener {
	
	void onStored(String key, int statusCode);
	
	void onRequested(String key, int statusCode);
	
	void onFetched(String key, int statusCode);
	
	void onFailed(String key, int statusCode);
	
	void onDeleted(String key, int statusCode);
	
	void onDiskLoaded(String key, int statusCode);
	
	void onCached(String key, int statusCode);
	
	void onMissed(String key, int statusCode);
	
	void onNetworkFetched(String key, int statusCode);
	
	void onEvicted(String key, int statusCode);
	
}
