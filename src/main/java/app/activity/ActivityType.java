/*
 * Activity kinds with integer codes; codes 0 to 3 index the classifier's probability array.
 */
package app.activity;

public enum ActivityType {
	IN_VEHICLE(0),
	ON_FOOT(1),
	STILL(2),
	TILTING(3),
	WALKING(4),
	HOLDING(5),
	IN_VEHICLE_HOLDING(6),
	UNKNOWN(7);

	private int value;
	
	private ActivityType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
