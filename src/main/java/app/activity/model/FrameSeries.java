/*
 * Keeps an ordered list of FeatureFrame objects. addFrame appends a frame and copies that frame's
 * sensor type into the series, so the stored type is always that of the last frame added unless
 * setSensorType is called later. Equality and hashCode rest only on the frame list.
 */
package app.activity.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FrameSeries implements Serializable {

    public int getSensorType() {

        return this.sensorType;
    }

    public void setSensorType(int sensorType) {

        this.sensorType = sensorType;
    }

    public void addFrame(FeatureFrame frame) {

        this.frameList.add(frame);
        // The series takes the type of the frame at the moment of adding. Frames added later
        // overwrite it.
        this.sensorType = frame.getSensorType();
    }

    public List<FeatureFrame> getFrameList() {

        return this.frameList;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;
        }
        if (!(obj instanceof FrameSeries)) {

            return false;
        }

        FrameSeries other = (FrameSeries) obj;
        // This compares FeatureFrame lists in order, and those in turn compare only their feature
        // lists.
        if (!this.frameList.equals(other.frameList)) {

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        return this.frameList.hashCode();
    }

    /*
     * Sensor type of the last added frame.
     */
    private int sensorType;

    private final List<FeatureFrame> frameList = new ArrayList<FeatureFrame>();
}
