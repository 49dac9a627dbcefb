/*
 * Value key formed from the first and last segment keys of a route.
 */
package app.matching.model;

import java.io.Serializable;

public class RouteKey implements Serializable
{
    private final SegmentKey head;
    private final SegmentKey tail;

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof RouteKey == false)
        {
            return false;
        }
        RouteKey k = (RouteKey) o;
        // Equality and hashing use the printed form, which embeds both segment keys. Two keys
        // therefore match only when head and tail match in order. Null parts print as null and
        // still compare.
        return toString().equals(k.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    public RouteKey(SegmentKey head, SegmentKey tail)
    {
        this.head = head;
        this.tail = tail;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("ModelRouteKey");
        b.append("{");
        b.append("head=");
        b.append(head);
        b.append(", tail=");
        b.append(tail);
        b.append("}");
        return b.toString();
    }
}
