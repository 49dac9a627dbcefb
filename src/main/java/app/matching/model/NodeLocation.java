/*
 * Road-graph node: a LatLng position tagged with a node id, where identity comes from the id
 * alone.
 */
package app.matching.model;

public class NodeLocation extends LatLng
{
    private final long nodeId;

    @Override
    public boolean equals(Object object)
    {
        // Two nodes with the same id are equal even if their coordinates differ. hashCode hashes
        // the same id, so the two stay consistent.
        return object instanceof NodeLocation && nodeId == ((NodeLocation) object).nodeId;
    }

    public NodeLocation(long nodeId, double latitudeRad, double longitudeRad)
    {
        super(latitudeRad, longitudeRad);
        this.nodeId = nodeId;
    }

    public long getNodeId()
    {
        return nodeId;
    }

    @Override
    public int hashCode()
    {
        return Long.valueOf(nodeId).hashCode();
    }

    @Override
    public String toString()
    {
        // Prints as ModelNode with the id and the radian coordinates.
        StringBuilder b = new StringBuilder();
        b.append("ModelNode");
        b.append("{");
        b.append("nodeId=");
        b.append(nodeId);
        b.append(", ");
        b.append("latituderad=");
        b.append(getLatitudeRad());
        b.append(", ");
        b.append("longituderad=");
        b.append(getLongitudeRad());
        b.append("}");
        return b.toString();
    }
}
