/*
 * Immutable serializable holder pairing a segment with a node and a point, with no computation
 * beyond a readable toString.
 */
package app.matching.model;

import java.io.Serializable;

public class Projection implements Serializable
{
    private final Segment segment;
    private final NodeLocation node;
    private final LatLng point;

    public Projection(Segment segment, NodeLocation node, LatLng point)
    {
        this.segment = segment;
        this.node = node;
        this.point = point;
    }

    public NodeLocation getNode()
    {
        return node;
    }

    public LatLng getPoint()
    {
        return point;
    }

    public Segment getSegment()
    {
        return segment;
    }

    @Override
    public String toString()
    {
        // Nested values print through their own toString, so the segment appears with both nodes,
        // its speed and its outgoing ids.
        StringBuilder b = new StringBuilder();
        b.append("ModelProjection");
        b.append("{");
        b.append("segment=");
        b.append(segment);
        b.append(", node=");
        b.append(node);
        b.append(", point=");
        b.append(point);
        b.append("}");
        return b.toString();
    }
}
