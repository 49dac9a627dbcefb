/*
 * Unchecked wrapper the cache and reader throw for failed I/O or parsing.
 */
package app.geom.cache;

public class DataException extends RuntimeException {
  public DataException(String msg) {
    super(msg);
  }

  public DataException(Throwable cause) {
    super(cause);
  }

}
