/*
 * Collects an ordered list of SensorFeatures for one frame. addFeature appends an entry and also
 * overwrites the frame's sensor type with that entry's type. Equality and hashing depend only on
 * the list contents, so two frames with the same features but different sensor types are equal.
 */
package app.activity.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FeatureFrame implements Serializable {

    public List<SensorFeatures> getFeatureList() {

        return this.featureList;
    }

    public void setSensorType(int sensorType) {

        this.sensorType = sensorType;
    }

    public void addFeature(SensorFeatures feature) {

        this.featureList.add(feature);
        // Each add overwrites the type. After adding features of type 1 and then type 4,
        // getSensorType returns 4.
        this.sensorType = feature.getSensorType();
    }

    public int getSensorType() {

        return this.sensorType;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;
        }
        if (!(obj instanceof FeatureFrame)) {

            return false;
        }

        FeatureFrame other = (FeatureFrame) obj;
        // The list comparison uses SensorFeatures.equals element by element and in order, so a
        // reordered list is not equal.
        if (!this.featureList.equals(other.featureList)) {

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        return this.featureList.hashCode();
    }

    /*
     * Sensor type of the last added feature.
     */
    private int sensorType;

    private final List<SensorFeatures> featureList = new ArrayList<SensorFeatures>();
}
