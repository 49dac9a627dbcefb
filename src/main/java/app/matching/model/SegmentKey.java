/*
 * Immutable, serializable pair of start and end node ids identifying a directed segment.
 */
package app.matching.model;

import java.io.Serializable;

public class SegmentKey implements Serializable
{
    private final long startNodeId;
    private final long endNodeId;

    public SegmentKey(long startNodeId, long endNodeId)
    {
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
    }

    public long getEndNodeId()
    {
        return endNodeId;
    }

    public long getStartNodeId()
    {
        return startNodeId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SegmentKey == false)
        {
            return false;
        }
        SegmentKey k = (SegmentKey) o;
        // Compares the printed forms, which contain both ids in order, so (5, 7) equals only
        // another (5, 7). hashCode hashes the same string to stay consistent.
        return toString().equals(k.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        // This text is the basis of equality here and in PathKey, so changing its format changes
        // which keys match.
        StringBuilder b = new StringBuilder();
        b.append("ModelSegmentKey");
        b.append("{");
        b.append("startNodeId=");
        b.append(startNodeId);
        b.append(", endNodeId=");
        b.append(endNodeId);
        b.append("}");
        return b.toString();
    }
}
