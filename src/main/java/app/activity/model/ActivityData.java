package app.activity.model;

import app.activity.ActivityType;

import java.io.Serializable;

/**
 * Activity data for an instant.
 * 
 */
public class ActivityData implements Comparable, Serializable {
	
    /**
     * Orders by descending confidence, then ascending type value, then descending timestamp; 0.8
     * sorts before 0.3. Double.compare puts NaN above every number, so a NaN confidence sorts
     * first.
     */
    @Override
    public int compareTo(Object obj) {
        
	// A null argument throws here, and an object of another class throws ClassCastException.
	ActivityData other = (ActivityData) obj; // don't check for null (error).
	
	int result = Double.compare(other.confidence, this.confidence);
	if (result == 0) {
	    
	    result = (this.activityType.getValue() == other.activityType.getValue()) ? 0
			: (this.activityType.getValue() < other.activityType.getValue()) ? -1
			: 1;
	    
	    if (result == 0) {

		result = (other.timestamp == this.timestamp) ? 0
			: (other.timestamp < this.timestamp) ? -1
			: 1;
	    }
	}

	return result;
   }

    /**
     * @return Confidence level.
     */
    public double getConfidence() {
	
	return this.confidence;
    }

    /**
     * @param confidence confidence level.
     */
    public void setConfidence(double confidence) {
		
	this.confidence = confidence;
    }

    /**
     * @param timestamp A timestamp in milliseconds.
     */
    public void setTimestamp(long timestamp) {
	
	this.timestamp = timestamp;
    }

    /**
     * @param type An activity type.
     */
    public void setActivityType(ActivityType type) {
	
	this.activityType = type;
    }
    
    /**
     * @return An activity type.
     */
    public ActivityType getActivityType() {
	
	return this.activityType;
    }

    /**
     * @return A timestamp in milliseconds.
     */
    public long getTimestamp() {
	
	return this.timestamp;
    }

    @Override
    public String toString() {
        
	StringBuffer buf = new StringBuffer();
	
	buf.append("ModelActivityData{");
	
	buf.append("detectedActivity=");
	buf.append(this.activityType);
	buf.append(", confidence=");
	buf.append(this.confidence);
	buf.append(", timestamp=");
	buf.append(this.timestamp);
	buf.append("}");
	
	return buf.toString();
    }

    /*
     * The detected activity type.
     */
    private ActivityType activityType;

    /*
     * The detection timestamp.
     */
    private long timestamp;
    
    /*
     * The confidence level.
     */
    private double confidence;
}
