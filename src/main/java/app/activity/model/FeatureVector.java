/*
 * Holds one feature vector: an index plus an array of double values, with a length field that the
 * constructor copies from the array. Equality compares the index, the length and the array
 * contents element by element, and hashCode combines the same three in the same order.
 */
package app.activity.model;

import java.io.Serializable;
import java.util.Arrays;

public class FeatureVector implements Serializable {

    public FeatureVector(int index, double[] values) {

        this.index = index;
        this.values = values;
        // A null array throws NullPointerException here. Only this line derives length from the
        // array; setValues leaves length as it was, and setLength can change it separately.
        this.length = values.length;
    }

    public int getIndex() {

        return this.index;
    }

    public void setIndex(int index) {

        this.index = index;
    }

    public void setValues(double[] values) {

        this.values = values;
    }

    public void setLength(int length) {

        this.length = length;
    }

    public double[] getValues() {

        return this.values;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;
        }
        if (!(obj instanceof FeatureVector)) {

            return false;
        }

        FeatureVector other = (FeatureVector) obj;

        // Two vectors with equal values but indexes 2 and 3 are not equal.
        if (this.index != other.index) {

            return false;
        }
        if (this.length != other.length) {

            return false;
        }
        if (!Arrays.equals(this.values, other.values)) {

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        int result = this.index;
        result = 31 * result + this.length;
        // A null array contributes 0. Otherwise the contents hash is used, matching the
        // Arrays.equals test in equals.
        result = 31 * result + ((this.values != null) ? Arrays.hashCode(this.values) : 0);

        return result;
    }

    /*
     * Feature vector index.
     */
    private int index;

    /*
     * Length of values vector.
     */
    private int length;

    /*
     * Feature vector values.
     */
    private double[] values;
}
