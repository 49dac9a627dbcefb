/*
 * Immutable chain of segment keys with an accumulated turn cost, grown by copying a previous route
 * and appending one segment. The last segment is kept in full for the next turn computation. A
 * head-and-tail RouteKey is derived lazily from the key array.
 */
package app.matching.model;

import app.geo.math.GeoMath;
import java.io.Serializable;

public class Route implements Serializable
{
    /**
     * Sentinel with no segment, a null key array and zero length. Its getKey returns null.
     */
    public static final Route EMPTY = new Route();

    private final Segment segment;
    private final SegmentKey nodes[];
    private RouteKey cachedKey;
    private final double length;

    private Route()
    {
        segment = null;
        nodes = null;
        length = 0;
    }

    public Route(Route route, Segment segment)
    {
        SegmentKey[] route1 = route.getNodes();
        int count = 0;
        if (route1 != null)
        {
            count = route1.length;
        }

        // Copies the earlier keys into a fresh array one slot longer, leaving the original route
        // unchanged.
        nodes = new SegmentKey[count + 1];
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                nodes[i] = route1[i];
            }
        }

        nodes[count] = segment.getKey();
        this.segment = segment;

        Segment segment1 = route.getSegment();
        double weight = GeoMath.turnWeight(segment1, segment);
        double length = route.getLength() + weight;

        // A one-key route, such as one from Route(segment), adds only the turn weight between its
        // segment and the new one. From two keys on, the previous segment's turn rate is added as
        // well.
        if (count > 1)
        {
            weight = GeoMath.turnRate(segment1);
            length = length + weight;
        }

        this.length = length;
    }

    public Route(Segment segment)
    {
        nodes = new SegmentKey[1];
        nodes[0] = segment.getKey();
        this.segment = segment;
        length = 0;
    }

    public double getLength()
    {
        return length;
    }

    public RouteKey getKey()
    {
        if (cachedKey == null)
        {
            int count = 0;
            if (nodes != null)
            {
                count = nodes.length;
            }

            // Head and tail are the first and last segment keys, so routes sharing both ends get
            // equal keys even when their middles differ.
            cachedKey = count > 0 ? new RouteKey(nodes[0], nodes[count-1]) : null;

        }
        return cachedKey;
    }

    public SegmentKey[] getNodes()
    {
        return nodes;
    }

    public Segment getSegment()
    {
        return segment;
    }

    public void clearKey()
    {
        cachedKey = null;
    }
}
