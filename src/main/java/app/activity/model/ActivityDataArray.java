package app.activity.model;

import app.location.event.SensorDataArray;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * Activity data list.
 * 
 */
public class ActivityDataArray implements Serializable {
	
    /**
     * @return A sorted set of ActivityData objects (descending order).
     */
    public TreeSet<ActivityData> getActivityDataSet() {
	
	return this.activityDataSet;
    }
    
    /**
     * The remaining flags and the window count are plain values; ActivityDataService never sets
     * them, so they stay false and 0 there.
     */
    public int getNumActivityWindows() {

        return this.numActivityWindows;
    }

    public boolean isDeviceHolding() {

        return this.deviceHolding;
    }

    public boolean isStationary() {

        return this.stationary;
    }

    public void setNumActivityWindows(int n) {

        this.numActivityWindows = n;
    }

    public void setDeviceHolding(boolean b) {

        this.deviceHolding = b;
    }

    public void setStationary(boolean b) {

        this.stationary = b;
    }
    
    /**
     * @param set A sorted set of ActivityData objects (descending order).
     */
    public void setActivityDataSet(TreeSet<ActivityData> set) {
	
	// The set is kept as given, not copied, and its comparator decides what "first" means.
	this.activityDataSet = set;
    }
    
    /**
     * @return The accel data corresponding to this activity data, or null.
     */
    public SensorDataArray getAccel() {
	
	return this.accel;
    }
    
    /**
     * @param array The associated accelerometer data.
     */
    public void setAccel(SensorDataArray array) {
    	
	this.accel = array;
    }
    
    /**
     * @return The gyro data corresponding to this activity data, or null.
     */
    public SensorDataArray getGyro() {
	
	return this.gyro;
    }
    
    /**
     * @param array The associated gyro data.
     */
    public void setGyro(SensorDataArray array) {
    	
	this.gyro = array;
    }
    
    /**
     * @return The gravity data corresponding to this activity data, or null.
     */
    public SensorDataArray getGravity() {
	
	return this.gravity;
    }
    
    /**
     * @param array The associated gravity data.
     */
    public void setGravity(SensorDataArray array) {
    	
	this.gravity = array;
    }
    
    /**
     * @return The 1st activity data, after sorting, if any.
     */
    public ActivityData getFirstActivityData() {
	
	// Returns the highest-confidence entry under ActivityData ordering, or null when the set is
	// null or empty.
	ActivityData data = null;
	TreeSet<ActivityData> array = this.activityDataSet;
	if ((array != null) && (array.size() > 0)) {
	    
	    data = array.first();
	}
	return data;
    }

    @Override
    public String toString() {
        
	StringBuffer buf = new StringBuffer();
	
	buf.append("ModelActivityDataArray{");
	
	buf.append("activityDataSet=");
	buf.append(this.activityDataSet);
	buf.append(", accel=");
	buf.append(this.accel);
	buf.append(", gyro=");
	buf.append(this.gyro);
	buf.append(", gravity=");
	buf.append(this.gravity);
	buf.append(", stationary=");
	buf.append(this.stationary);
	buf.append(", deviceHolding=");
	buf.append(this.deviceHolding);
	buf.append(", numActivityWindows=");
	buf.append(this.numActivityWindows);
	buf.append("}");
	
	return buf.toString();
    }

    /*
     * Set to store the activity data, sorted from high to low confidence.
     */
    private TreeSet<ActivityData> activityDataSet;
    
    /*
     * Associated accelerometer data.
     */
    private SensorDataArray accel;
    
    /*
     * Associated gyro data.
     */
    private SensorDataArray gyro;
    
    /*
     * Associated gravity data.
     */
    private SensorDataArray gravity;

    /*
     * Whether device is stationary or in-motion.
     */
    private boolean stationary;

    /*
     * Whether device is holding (handheld) or not (non-handheld).
     */
    private boolean deviceHolding;

    /*
     * Number of activity windows.
     */
    private int numActivityWindows;
}
