/*
 * Ends a geometry read early without ZipProtoReader wrapping it as DataException.
 */
package app.geom.cache;

public class SkipException extends RuntimeException{

}
