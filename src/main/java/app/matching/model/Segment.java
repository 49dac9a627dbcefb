/*
 * Mutable directed road segment between a start and an end node, with a speed and an array of
 * outgoing ids set after construction. Its identity is a SegmentKey rebuilt from the two node ids
 * on every call. Both nodes must therefore be set before getKey, equals or hashCode are used.
 */
package app.matching.model;

import java.io.Serializable;
import java.util.Arrays;

public class Segment implements Serializable
{
    private NodeLocation startNode;
    private NodeLocation endNode;
    private double speed;
    private long outgoing[];

    @Override
    public int hashCode()
    {
        return getKey().toString().hashCode();
    }

    public NodeLocation getEndNode()
    {
        return endNode;
    }

    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public void setEndNode(NodeLocation endNode)
    {
        this.endNode = endNode;
    }

    public void setOutgoing(long[] outgoing)
    {
        // The array is stored as given, without a copy, and getOutgoing returns that same array.
        this.outgoing = outgoing;
    }

    public SegmentKey getKey()
    {
        // Reads the start node first and then the end node, so the key is directional: a segment
        // from node 5 to 7 is not equal to one from 7 to 5.
        long to = startNode.getNodeId();
        long from = endNode.getNodeId();
        return new SegmentKey(to, from);
    }

    public void setStartNode(NodeLocation startNode)
    {
        this.startNode = startNode;
    }

    public long[] getOutgoing()
    {
        return outgoing;
    }

    public double getSpeed()
    {
        return speed;
    }

    public NodeLocation getStartNode()
    {
        return startNode;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Segment && getKey().equals(((Segment) obj).getKey());
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("ModelSegment");
        b.append("{");
        b.append("startNode=");
        b.append(startNode);
        b.append(", endNode=");
        b.append(endNode);
        b.append(", speed=");
        b.append(speed);
        b.append(", outgoing=");
        b.append(Arrays.toString(outgoing));
        b.append("}");
        return b.toString();
    }
}
