/*
 * Keeps geometry tiles as zip files in a local directory and fetches them from a base URL.
 * downloadWithRetry streams a file into a temporary .part file, renames it into place and retries
 * on I/O errors. open checks a cached tile zip and returns a ZipProtoReader over it. Subclasses
 * decide through isEnabled whether downloads proceed, and DownloadTask removes finished names from
 * the shared pending set.
 */
package app.geom.cache;

import app.location.common.Logger2;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipInputStream;

public abstract class AbstractDataCache implements StorageRef {
  String               directoryPath;
  String               baseUrl;
  ExecutorService      executor = Executors.newSingleThreadExecutor();
  File                 cacheDir;
  /**
   * Names of entries being downloaded; the set is synchronized, so any iteration must hold a lock
   * on the set itself, as DownloadTask does.
   */
  Set<String>          pending  = Collections.synchronizedSet(new HashSet<String>());

  public AbstractDataCache(String directoryPath, String baseUrl) {
    this.directoryPath = directoryPath;
    // Ensures a trailing slash, so "tiles" becomes "tiles/".
    if (!this.directoryPath.endsWith("/")) this.directoryPath += "/";
    this.baseUrl = baseUrl;
  }

  /**
   * The attempt counter i starts at 0, and each failure recurses with i + 1 after a one-second
   * pause, so six attempts are made before the last IOException is thrown.
   */
  final void downloadWithRetry(File directory, File target, String entryName, int i) throws IOException, InterruptedException {
    try {
      HttpURLConnection con = null;
      try {

        URL url = new URL(baseUrl + "/" + target.getName());
        con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        con.setRequestMethod("GET");
        // Both timeouts are 600000 ms, which is ten minutes.
        con.setConnectTimeout(600000);
        con.setReadTimeout(600000);
        InputStream stream = con.getInputStream();

        File tmp = new File(directory, entryName + ".part");
        if (tmp.exists()) tmp.delete();
        FileOutputStream fileout = new FileOutputStream(tmp);
        try {
          byte[] buffer = new byte[4096];
          int bytesRead;
          while ((bytesRead = stream.read(buffer)) != -1) {
            fileout.write(buffer, 0, bytesRead);
          }
          fileout.flush();
          fileout.close();
          stream.close();
          // Because the body goes to the .part file first, the target name only appears after the
          // whole body has been written.
          tmp.renameTo(target);
        } finally {
          fileout.close();
          stream.close();
        }
      } finally {
        if (con != null) con.disconnect();
      }
    } catch (IOException e) {
      Logger2.log("MulticastStorageService", e);
      if (i >= 5) throw e;
      Thread.sleep(1000);
      downloadWithRetry(directory, target, entryName, i + 1);
    } finally {
      // Clears any leftover .part file when an attempt failed; after a successful rename there is
      // nothing left to delete.
      File tmp = new File(directory, entryName + ".part");
      if (tmp.exists()) tmp.delete();
    }
  }

  protected abstract boolean isEnabled();

  /**
   * Creates the directory on the first call and reuses the same File afterwards.
   */
  protected File getCacheDir() {
    if (cacheDir == null) {
      cacheDir = createDirectory(directoryPath);
    }
    return cacheDir;
  }

  protected File createDirectory(String dirstr) {
    File dir;
    dir = new File(dirstr);
    dir.mkdirs();
    return dir;
  }

  public DataSource open(String quadTile) {
    File dir = getCacheDir();
    ZipInputStream in = null;
    ZipProtoReader reader;
    FileInputStream fs = null;
    if (dir != null) {
      try {
        File f = new File(dir, quadTile + ".zip");
        // A tile with no zip on disk yields null rather than an error.
        if (!f.exists()) return null;

        try {
          fs = new FileInputStream(f);
          in = new ZipInputStream(fs);
          try {
            // reading every entry checks that the archive is intact
            while (in.getNextEntry() != null) {
            }
          } catch (IOException e) {
            // A corrupt archive is deleted, so later calls see the tile as missing and return
            // null.
            f.delete();
            return null;
          }
          reader = new ZipProtoReader(f);
          return reader;

        } finally {
          if (in != null) in.close();
          if (fs != null) fs.close();
        }
      } catch (Exception e) {
        // Any other failure, including I/O while opening or closing, surfaces as an unchecked
        // DataException.
        throw new DataException(e);
      }
    }
    return null;
  }

}
