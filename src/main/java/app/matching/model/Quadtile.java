/*
 * Mutable serializable record of a quadkey string and a creation time stored as a long, filled
 * through setters and printed for logging.
 */
package app.matching.model;

import java.io.Serializable;

public class Quadtile implements Serializable
{
    private String quadkey;
    private long createDate;

    public long getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate(long createDate)
    {
        this.createDate = createDate;
    }

    public void setQuadkey(String quadkey)
    {
        this.quadkey = quadkey;
    }

    public String getQuadkey()
    {
        return quadkey;
    }

    @Override
    public String toString()
    {
        // Quotes the quadkey so its exact boundaries show in logs; a null key prints as 'null'.
        StringBuilder b = new StringBuilder();
        b.append("ModelQuadtile");
        b.append("{");
        b.append("quadkey=");
        b.append("'");
        b.append(quadkey);
        b.append("'");
        b.append(", ");
        b.append("createDa=");
        b.append(createDate);
        b.append("}");
        return b.toString();
    }
}
