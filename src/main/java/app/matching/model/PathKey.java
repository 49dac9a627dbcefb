/*
 * Serializable wrapper around a SegmentKey, used as the key of a matched point.
 */
package app.matching.model;

import java.io.Serializable;

public class PathKey implements Serializable
{
    private final SegmentKey key;

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof PathKey == false)
        {
            return false;
        }
        PathKey p = (PathKey) o;
        // Compares the keys' string forms, which encode the start and end node ids, so hashCode on
        // the same string agrees.
        return key.toString().equals(p.key.toString());
    }

    @Override
    public int hashCode()
    {
        return key.toString().hashCode();
    }

    public PathKey(SegmentKey key)
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        return key.toString();
    }
}
