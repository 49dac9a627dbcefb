/*
 * Reads one tile's geometry from a zip archive of length-delimited protobuf records and feeds it
 * to a visitor that must be a GeomDatabase. Nodes are numbered from zero in the order they appear,
 * and segments carry start and end node indices. onDone reports true after the last record, or
 * false when reading the records fails.
 */
package app.geom.cache;

import app.matching.model.NodeLocation;
import app.matching.model.Segment;
import com.draradex.locationengine.apklib.cache.GeomDatabase;
import com.draradex.protobuf.DraradexProtobuf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipProtoReader implements DataSource {
  File file;

  public void readGeometry(String quadTile, GeomVisitor visitor) {
    if (file == null) return;
    ZipInputStream in = null;
    FileInputStream fs = null;
    try {
      fs = new FileInputStream(file);
      in = new ZipInputStream(fs);
      String name = quadTile + ".proto";
      ZipEntry entry;
      entry = in.getNextEntry();
      // If no entry matches, the stream sits past the last entry, reads return end of stream, and
      // no records are parsed.
      while (entry != null) {
        if (name.equals(entry.getName())) {
          break;
        }
        entry = in.getNextEntry();
      }
      try {
        GeomDatabase db = (GeomDatabase) visitor;
        db.addQuadtile(quadTile);
        int nodeIndex = 0;
        DraradexProtobuf.Geom geom = DraradexProtobuf.Geom.parseDelimitedFrom(in);
        while (geom != null) {

          switch (geom.getType().ordinal()) {

          case 0: {
            // Coordinates are degrees scaled by 1e8, so 5234567890 becomes 52.3456789 degrees
            // before the conversion to radians.
            db.onNode(new NodeLocation(geom.getNodeId(), Math.toRadians(geom.getNodeLat() / 1e8), Math.toRadians(geom.getNodeLon() / 1e8)), nodeIndex++);
          }
          break;

          case 1: {
            Segment s = new Segment();
            // Speed is stored in tenths, so 505 becomes 50.5.
            s.setSpeed(geom.getSegmentSpeed() / 10.0);
            db.onSegment(s, geom.getSegmentStartNodeIndex(), geom.getSegmentEndNodeIndex());
          }
          }
          geom = DraradexProtobuf.Geom.parseDelimitedFrom(in);

        }
        db.onDone(true);
      } catch (Exception e) {
        ((GeomDatabase) visitor).onDone(false);
        // A SkipException is swallowed here, and every other failure becomes a DataException.
        if (!(e instanceof SkipException)) throw new DataException(e);
      }

    } catch (IOException e) {
      // passed on unchanged, without being declared
      throw ZipProtoReader.<RuntimeException>rethrow(e);
    } finally {
      try {
        if (in != null) in.close();
        if (fs != null) fs.close();
      } catch (IOException e) {
        throw new DataException(e);
      }
    }
  }

  /**
   * The cast to T is erased, so the Throwable is thrown as it is; callers write throw rethrow(e)
   * only to satisfy the compiler.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public ZipProtoReader(File file) {
    this.file = file;
  }
}
