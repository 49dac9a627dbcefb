/*
 * Stores the features computed for one window of one sensor: the feature array, sensor type,
 * window start, end and count, an energy value, a validity flag and an activity id. equals
 * compares the int and boolean fields exactly, compares energy within 0.0001 and compares each
 * feature within 0.001. hashCode uses only the exactly compared fields, so objects that are equal
 * within these tolerances still hash alike.
 */
package app.activity.model;

import java.io.Serializable;

public class SensorFeatures implements Serializable {

    public int getWindowStart() {

        return this.windowStart;
    }

    public void setWindowStart(int windowStart) {

        this.windowStart = windowStart;
    }

    public int getWindowEnd() {

        return this.windowEnd;
    }

    public void setWindowEnd(int windowEnd) {

        this.windowEnd = windowEnd;
    }

    public int getWindowCount() {

        return this.windowCount;
    }

    public void setWindowCount(int windowCount) {

        this.windowCount = windowCount;
    }

    public int getSensorType() {

        return this.sensorType;
    }

    public void setSensorType(int sensorType) {

        this.sensorType = sensorType;
    }

    public double[] getFeatures() {

        return this.features;
    }

    public void setFeatures(double[] features) {

        this.features = features;
    }

    public double getEnergy() {

        return this.energy;
    }

    public boolean isValid() {

        return this.valid;
    }

    public int getActivityId() {

        return this.activityId;
    }

    public void setEnergy(double energy) {

        this.energy = energy;
    }

    public void setActivityId(int activityId) {

        this.activityId = activityId;
    }

    public void setValid(boolean valid) {

        this.valid = valid;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;
        }
        if (!(obj instanceof SensorFeatures)) {

            return false;
        }

        SensorFeatures other = (SensorFeatures) obj;
        if (this.activityId != other.activityId) {

            return false;
        }
        if (this.windowStart != other.windowStart) {

            return false;
        }
        if (this.windowEnd != other.windowEnd) {

            return false;
        }
        if (this.windowCount != other.windowCount) {

            return false;
        }
        if (this.valid != other.valid) {

            return false;
        }
        if (this.sensorType != other.sensorType) {

            return false;
        }
        // The energy tolerance is absolute. For example, 2.00000 and 2.00008 are equal, but 2.0
        // and 2.0002 are not.
        if (Math.abs(other.energy - this.energy) > 0.0001) {

            return false;
        }

        double[] thisFeatures = this.features;
        double[] thatFeatures = other.features;
        // If both arrays are null the features match. If only one is null, the objects are
        // unequal.
        if ((thisFeatures != null) || (thatFeatures != null)) {

            // Length is checked before the loop, so the index i is valid for both arrays.
            if ((thisFeatures == null) || (thatFeatures == null) || (thisFeatures.length != thatFeatures.length)) {

                return false;
            }
            for (int i = 0; i < thisFeatures.length; i++) {

                // The per-feature tolerance is looser than the energy one. For example, 0.5 and
                // 0.5009 pass, while 0.5 and 0.502 fail.
                if (Math.abs(thisFeatures[i] - thatFeatures[i]) > 0.001) {

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The hash leaves out energy and feature values, which equals compares with tolerances; only the
     * features array length is used.
     */
    @Override
    public int hashCode() {

        int result = this.activityId;
        result = 31 * result + this.windowStart;
        result = 31 * result + this.windowEnd;
        result = 31 * result + this.windowCount;
        result = 31 * result + (this.valid ? 1 : 0);
        result = 31 * result + this.sensorType;
        // Adding 1 keeps an empty array (hash term 1) apart from a null array (term 0). This
        // matches equals, which treats null and empty as different.
        result = 31 * result + ((this.features != null) ? (this.features.length + 1) : 0);

        return result;
    }

    /*
     * Aggregated features.
     */
    private double[] features;

    private int sensorType;

    private int windowStart;

    private int windowEnd;

    private int windowCount;

    private double energy;

    private boolean valid;

    private int activityId;
}
