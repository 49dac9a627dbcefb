package app.geom.cache;

/**
 * Marker type; DownloadTask requires instances to be GeomManager.ManagerHandle.
 */
public interface DownloadListener {

}
