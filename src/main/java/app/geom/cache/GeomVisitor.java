/*
 * Receives a tile's nodes by index, then its segments by node indices, then completion.
 */
package app.geom.cache;

import app.matching.model.NodeLocation;
import app.matching.model.Segment;

public interface GeomVisitor {
  void onNode(NodeLocation l, int index);

  void onSegment(Segment s, int startIndex, int endIndex);

  void onDone(boolean toCache);

}
