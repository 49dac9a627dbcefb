package app.geom.cache;

/**
 * Marker type; DownloadTask requires instances to be StorageService.DownloadCallback.
 */
public interface DownloadListener {

}
