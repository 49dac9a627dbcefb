/*
 * Static helpers for the location engine, grouped by concern: Play services and platform-version
 * checks, small vector and angle math, converting between Android or Play services types and the
 * engine's data types, a text form for geofence key lists, null-aware SQLite binding, a streaming
 * parser for sensor frame series, and identity-based collection edits. The methods keep no shared
 * state, so they can be called in any order. Several of them read Build.VERSION.SDK_INT, so
 * results depend on the device's Android version.
 */
package com.draradex.locationengine.apklib.util;

import app.location.engine.EngineProperties;
import app.activity.model.FeatureFrame;
import app.activity.model.FrameSeries;
import app.activity.model.SensorFeatures;
import app.location.event.ActivityEventData;
import app.location.event.LocationData;
import app.geofence.model.GeofenceKey;
import app.matching.model.LatLng;
import app.geo.GeoUtils;
import app.location.json.JsonStreamReader;
import app.location.common.Logger2;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.draradex.locationengine.apklib.PropertiesConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EngineUtils {

	//
	// Static - Methods

	public static int withPendingIntentFlags(int flags, boolean mutable) {
		// From Android 12 (S) on, a PendingIntent must state whether it is mutable, so one of the
		// two flags is ORed in; on older versions the flags pass through unchanged.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? flags | (mutable
						? PendingIntent.FLAG_MUTABLE
						: PendingIntent.FLAG_IMMUTABLE)
				: flags;
	}

	public static boolean isLocationServicesAvailable(Context context) {
		boolean available = false;
		// Both conditions must hold: Play services must report SUCCESS on the device, and the
		// location API class must be on the classpath.
		if (EngineUtils.isPlayServicesAvailable(context)) {
			try {
				// Loading the class by name turns a missing library into a caught
				// ClassNotFoundException, which leaves the result false.
				Class.forName("com.google.android.gms.location.LocationServices");
				available = true;
			} catch (ClassNotFoundException cne) {
				// we don't have location services
			}
		}
		return available;
	}

	public static boolean isActivityRecognitionAvailable(Context context) {
		boolean available = false;
		if (EngineUtils.isPlayServicesAvailable(context)) {
			try {
				Class.forName("com.google.android.gms.location.ActivityRecognition");
				available = true;
			} catch (ClassNotFoundException cne) {
				// we don't have activity recognition
			}
		}
		return available;
	}

	public static boolean isPlayServicesAvailable(Context context) {
		boolean available = false;
		try {
			// The class lookup runs before the Play services call, so a missing library gives
			// false instead of reaching the call.
			Class.forName("com.google.android.gms.common.GoogleApiAvailability");
			available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
		} catch (ClassNotFoundException cne) {
			// we don't have play services
		}
		return available;
	}

	public static double gaussianExponent(double distanceValue, double sigmaValue) {
		// Returns -d²/(2σ²), for example d=2, σ=1 gives -2.0; any sigma below 1e-5, including a
		// negative one, yields 0.0.
		return (sigmaValue < 0.00001)
			? 0.0
			: -(distanceValue * distanceValue) / (2.0 * sigmaValue * sigmaValue);
	}

	public static String withVendorPrefix(String s) {
		// Leaves an already prefixed string as it is, so calling this twice adds the prefix only
		// once. The 1 in %1s is a minimum width, so any non-empty s is appended unchanged. A null
		// s throws NullPointerException.
		return (s.startsWith("ACME_")) ? s : String.format("ACME_%1s", s);
	}

	/**
	 * The Play services request id of a geofence; LocationEngineGeofenceEventReceiver strips the
	 * "DRARADEX_" prefix again.
	 */
	public static String toRequestId(GeofenceKey key) {
		return "DRARADEX_" + key.getId();
	}

	public static double cosineSimilarity(double [] a, double [] b) {
		if (a.length != b.length)
			throw new RuntimeException("vectors have incompatible dimensions");

		double dotProduct = 0.0;
		for (int i = 0; i < a.length; i++)
			dotProduct += a[i] * b[i];
		// The 1e-10 added to each norm keeps the division finite, so a zero vector gives 0 rather
		// than NaN; [1,0] against [1,0] gives about 1.0.
		return dotProduct / (euclideanNorm(a) + 1e-10) / (euclideanNorm(b) + 1e-10);
	}
	/**
	 * Scales the array in place so it sums to 1 and returns the same array, for example [1,3]
	 * becomes [0.25,0.75]. When the sum is zero or negative, every entry is divided by 1e-10
	 * instead.
	 */
	public static double[] normalize(double [] x) {
		double total = 0.0;

		for (double a : x) {
			total += a;
		}
		for (int i = 0; i < x.length; i++) {
			x[i] /= ((total > 0.0) ? total : 1e-10);
		}
		return x;
	}
	public static double euclideanNorm(double[] x) {
		double sumSquares = 0.0;
		for (double val: x)
			sumSquares += val * val;
		return Math.sqrt(sumSquares);
	}
	/**
	 * Wraps a value into the span by whole periods of max-min. For example, with 0..360, 370 gives
	 * 370-360*floor(370/360)=10, and -10 gives -10+360*floor(370/360)=350. Values inside the
	 * bounds, including max itself, are returned unchanged.
	 */
	public static double wrapToRange(double value, double min, double max) {
		double mod = max - min;
		if (value > max) {
			return value - mod * Math.floor((value - min) / mod);
		} else if (value < min) {
			return value + mod * Math.floor((max - value) / mod);
		} else {
			return value;
		}
	}

	/**
	 * At most one activity flag and one transition flag are set. An activity or transition code
	 * not listed in the switches leaves all of its flags false.
	 */
	public static ActivityEventData toActivityTransition(ActivityTransitionEvent activityTransitionEvent) {
		ActivityEventData result = new ActivityEventData();

		switch (activityTransitionEvent.getActivityType()) {
			case DetectedActivity.IN_VEHICLE:
				result.setInVehicle(true);
				break;
			case DetectedActivity.ON_BICYCLE:
				result.setOnBicycle(true);
				break;
			case DetectedActivity.ON_FOOT:
				result.setOnFoot(true);
				break;
			case DetectedActivity.RUNNING:
				result.setRunning(true);
				break;
			case DetectedActivity.STILL:
				result.setStill(true);
				break;
			case DetectedActivity.TILTING:
				result.setTilting(true);
				break;
			case DetectedActivity.WALKING:
				result.setWalking(true);
				break;
			case DetectedActivity.UNKNOWN:
				result.setUnknown(true);
				break;
		}

		switch (activityTransitionEvent.getTransitionType()) {
			case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
				result.setEnter(true);
				break;
			case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
				result.setExit(true);
				break;
		}

		return result;
	}

	/**
	 * Returns null for a null location. Otherwise the result copies the fix and adds how old it
	 * is, measured against the current clocks.
	 */
	public static LocationData fromLocation(String provider, Location location) {
		LocationData result = null;
		if (location != null) {
			// Despite its name, this holds the current wall-clock time. Capping the fix time to it
			// keeps a timestamp from lying in the future.
			long millisAgo = System.currentTimeMillis();
			result = new LocationData();
			result.setTimestamp(Math.min(millisAgo, location.getTime()));
			result.setProvider(LocationData.providerFromName(location.getProvider()));
			result.setLatitude(location.getLatitude());
			result.setLongitude(location.getLongitude());
			result.setAltitude(location.getAltitude());
			result.setSpeed(location.getSpeed());
			result.setBearing(location.getBearing());
			result.setAccuracy(location.getAccuracy());

			long elapsedMillis;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				long nanosAgo = SystemClock.elapsedRealtimeNanos();
				// The sample time is capped to the current elapsed-realtime clock in the same way,
				// so the elapsed time computed below is never negative. For example, a fix
				// 3,000,000,000 ns older than now gives 3000 ms.
				long sampleTime = Math.min(nanosAgo, location.getElapsedRealtimeNanos());
				result.setSampleTime(sampleTime);
				elapsedMillis = (nanosAgo - sampleTime) / 1000 / 1000;
			} else {
				// Before API 17 there is no elapsed-realtime stamp on a fix, so the age comes from
				// the wall clock instead.
				elapsedMillis = millisAgo - result.getTimestampValue();
			}
			result.setElapsedTime(elapsedMillis);
			result.getElapsedTime();
		}
		return (result);
	}

	/**
	 * The reverse of fromLocation. The argument must not be null, and speed, bearing and accuracy
	 * are narrowed to float.
	 */
	public static Location toLocation(LocationData location) {
		Location result = new Location(location.getProviderName());
		result.setLatitude(location.getLatitude());
		result.setLongitude(location.getLongitude());
		result.setAltitude(location.getAltitude());
		result.setSpeed((float)location.getSpeed());
		result.setBearing((float)location.getBearing());
		result.setAccuracy((float)location.getAccuracy());
		result.setTime(location.getTimestampValue());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Restores the elapsed-realtime stamp only where the platform supports it.
			result.setElapsedRealtimeNanos(location.getSampleTime());
		}
		return result;
	}

	public static String activityRecognitionPermission() {
    	// From Android 10 (Q), activity recognition is a platform runtime permission. Earlier
    	// versions use the Play services permission string.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? Manifest.permission.ACTIVITY_RECOGNITION
				: "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
	}
	/**
	 * Writes each key as ["id"|"value"] and joins the keys with commas. A '|' inside an id is
	 * written as %7C so that deserializeList can find the separator. For example, keys (a|b,1) and
	 * (c,2) give ["a%7Cb"|"1"],["c"|"2"]. A null or empty list returns null, not an empty string.
	 */
	public static String serializeList(List<GeofenceKey> activeKeys) {
		int count = activeKeys != null ? activeKeys.size() : 0;
		String result = null;
		if (count > 0) {
			StringBuilder sb = new StringBuilder();
			GeofenceKey item;
			String id;
			for (int i = 0; i < count; ++i) {
				item = activeKeys.get(i);
				if (i > 0) {
					sb.append(",");
				}
				id = item.getId();
				if (id.indexOf("|") != -1) {
					id = id.replaceAll("\\|", "%7C");
				}
				sb.append("[\"").append(id).append("\"|\"").append(item.getValue()).append("\"]");
			}
			result = sb.toString();
		}
		return (result);
	}

	/**
	 * Parses the output of serializeList and expects a non-null argument. Splitting
	 * ["a%7Cb"|"1"],["c"|"2"] on ']' gives ["a%7Cb"|"1" and ,["c"|"2". In the first piece the '|'
	 * sits at index 8, the key is substring(2,7) = a%7Cb, which becomes a|b, and the value is
	 * substring(10,11) = 1. Pieces without a '|' are skipped, so an empty string yields an empty
	 * list.
	 */
	public static List<GeofenceKey> deserializeList(String activeKeyIds) {
		String[] values = activeKeyIds.split("]");
		int count = values != null ? values.length : 0;
		List<GeofenceKey> result = null;
		if (count > 0) {
			result = new ArrayList<GeofenceKey>(count);
			String key;
			String value;
			int keyStart;
			int keyEnd;
			int valueEnd;
			for (int i = 0; i < count; ++i) {
				String item = values[i];
				keyEnd = item.indexOf("|");
				if (keyEnd != -1) {
					// Every piece after the first starts with the comma that joined it, which
					// moves the opening quote one character further along.
					keyStart = item.startsWith(",") ? 3 : 2;
					// keyEnd-1 drops the closing quote before the '|'; keyEnd+2 below skips the
					// '|' and the value's opening quote.
					key = item.substring(keyStart, keyEnd - 1);
					if (key.indexOf("%7C") != -1) {
						key = key.replaceAll("%7C", "|");
					}
					valueEnd = item.length() - 1;
					value = item.substring(keyEnd + 2, valueEnd);
					result.add(new GeofenceKey(key, value));
				}
			}
		}
		return (result);
	}

	/**
	 * This and the next three binders store SQL NULL for a null value, so callers can pass
	 * optional columns straight through.
	 */
	public static void bindNullableDouble(SQLiteStatement sqLiteStatement, int pos, Double value) {
		if (null != value) {
			sqLiteStatement.bindDouble(pos, value);
		} else {
			sqLiteStatement.bindNull(pos);
		}
	}

	public static void bindNullableInt(SQLiteStatement sqLiteStatement, int pos, Integer value) {
		if (null != value) {
			sqLiteStatement.bindLong(pos, value);
		} else {
			sqLiteStatement.bindNull(pos);
		}
	}

	public static void bindNullableLong(SQLiteStatement sqLiteStatement, int pos, Long value) {
		if (null != value) {
			sqLiteStatement.bindLong(pos, value);
		} else {
			sqLiteStatement.bindNull(pos);
		}
	}

	public static void bindNullableString(SQLiteStatement sqLiteStatement, int pos, String value) {
		// A blank or whitespace-only string is stored as NULL, not as the text.
		if (null != value && value.trim().length() > 0) {
			sqLiteStatement.bindString(pos, value);
		} else {
			sqLiteStatement.bindNull(pos);
		}
	}

	public static void unregisterReceiverSafely(String tag, Context context,
												BroadcastReceiver broadcastReceiver) {
		// Exceptions are caught, logged under the given tag and not rethrown. Unregistering a
		// receiver that is not registered, which Android reports with an exception, therefore does
		// not crash the caller.
		try {
			context.unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();

			Logger2.log(tag, e);
		}
	}

	public static boolean isOreoOrLaterSetting(EngineProperties engineProperties) {
		// Reads the API level from the engine's configuration instead of the device. The
		// properties object must be a PropertiesConfig, or the cast throws ClassCastException.
		int apiVersion = ((PropertiesConfig) engineProperties).getInt("sdk_int");
		return apiVersion >= Build.VERSION_CODES.O;
	}

	public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean isLatLngChanged(LocationData location1, LocationData locationData2) {
		// Uses exact double equality, so any tiny coordinate difference counts as a change.
		// Neither argument may be null.
		return !(location1.getLatitude() == locationData2.getLatitude() &&
				location1.getLongitude() == locationData2.getLongitude());
	}

	public static boolean areLocationsDifferent(final LocationData locationData2, final LocationData location) {
		// Both null counts as the same location, and exactly one null counts as different.
		boolean tie = locationData2 != null && location != null ||
				locationData2 == null && location == null;

		if (locationData2 != null && location != null) {
			// With both present, the locations count as the same only if provider, latitude,
			// longitude and accuracy all match exactly. Time, speed and the other fields are
			// ignored.
			tie = locationData2.getProvider() == location.getProvider() &&
					locationData2.getLatitude() == location.getLatitude() &&
					locationData2.getLongitude() == location.getLongitude() &&
					locationData2.getAccuracy() == location.getAccuracy();
		}

		return !tie;
	}

	public static boolean isPlausibleMovement(LocationData locationData2, LocationData location,
											  long timeThresholdMillis, double distanceThresholdKilometers) {
		// compares the squared distance, scaled by the combined accuracies, against the threshold
		if (locationData2 != null && location != null && areLocationsDifferent(locationData2, location)) {
			// Returns false when either fix is missing, when the fixes are identical, or when the
			// newer fix is not strictly later. A gap at or above timeThresholdMillis returns true
			// without checking distance.
			final long deltaTime = location.getTimestampValue() - locationData2.getTimestampValue();
			if (deltaTime > 0) {
				if (deltaTime < timeThresholdMillis) {
					Double distance =
							        GeoUtils.distance(
									location.getLatitude(), location.getLongitude(),
									locationData2.getLatitude(), locationData2.getLongitude());
					Double combinedAccuracy = distance * distance;
					// For example, a distance of 30 with accuracies 10 and 20 gives
					// 900/(100+400)=1.8, which is below a threshold of 2, so the movement is
					// rejected. When both accuracies are 0, the raw squared distance is compared.
					Double error = location.getAccuracy() * location.getAccuracy() + locationData2.getAccuracy() * locationData2.getAccuracy();
					if (error > 0) {
						combinedAccuracy /= error;
					}
					if (combinedAccuracy < distanceThresholdKilometers) {
						return false;
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	// reads a frame series written with single-letter keys
	public static FrameSeries readActivityData(JsonStreamReader jsonReader) {
		// The series' sensor type defaults to 0 when the top-level "z" key is missing. The reader
		// must be positioned at the opening of an object.
		FrameSeries res = new FrameSeries();
		res.setSensorType(0);
		// Each beginObject and beginArray is matched by an end call after its loop, so the reader
		// is left just past this object. Unknown keys are skipped so that the parse stays aligned.
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			switch (name) {
				case "z":
					res.setSensorType(jsonReader.nextInt());
					break;
				case "a":
					jsonReader.beginArray();
					while (jsonReader.hasNext()) {
						FeatureFrame obj = new FeatureFrame();
						jsonReader.beginObject();
						while (jsonReader.hasNext()) {
							name = jsonReader.nextName();
							switch (name) {
								case "m":
									jsonReader.beginArray();
									while (jsonReader.hasNext()) {
										SensorFeatures sensorFeatures = new SensorFeatures();
										jsonReader.beginObject();
										while (jsonReader.hasNext()) {
											name = jsonReader.nextName();
											switch (name) {
												case "z":
													sensorFeatures.setSensorType(jsonReader.nextInt());
													break;
												case "e":
													sensorFeatures.setActivityId(jsonReader.nextInt());
													break;
												case "t":
													sensorFeatures.setEnergy(jsonReader.nextDouble());
													break;
												case "j":
													jsonReader.beginArray();
													// Collects the values into a list first, since the
													// array's length is known only after reading it,
													// then copies them into a primitive array.
													ArrayList<Double> tmp = new ArrayList<>();
													while (jsonReader.hasNext()) {
														tmp.add(jsonReader.nextDouble());
													}
													jsonReader.endArray();
													double[] tmpvec = new double[tmp.size()];
													for (int i = 0; i < tmp.size(); i++) {
														tmpvec[i] = tmp.get(i);
													}
													sensorFeatures.setFeatures(tmpvec);
													break;
												case "y":
													sensorFeatures.setWindowCount(jsonReader.nextInt());
													break;
												case "u":
													// The "u" value is read and dropped so that the
													// reader moves on to the next name.
													jsonReader.nextDouble();
													break;
												case "d":
													sensorFeatures.setValid(jsonReader.nextBoolean());
													break;
												case "l":
													sensorFeatures.setWindowStart(jsonReader.nextInt());
													break;
												case "c":
													sensorFeatures.setWindowEnd(jsonReader.nextInt());
													break;
												default:
													jsonReader.skipValue();
													break;
											}
										}
										jsonReader.endObject();
										obj.addFeature(sensorFeatures);
									}
									jsonReader.endArray();
									break;
								case "z":
									obj.setSensorType(jsonReader.nextInt());
									break;
								default:
									jsonReader.skipValue();
									break;
							}
						}
						jsonReader.endObject();
						res.addFrame(obj);
					}
					jsonReader.endArray();
					break;
				default:
					jsonReader.skipValue();
					break;
			}
		}
		jsonReader.endObject();
		return res;
	}
	/**
	 * Great-circle distance between two points, with the result in the same unit as the radius
	 * below (meters). The coordinates are taken in radians.
	 */
	public static double haversineDistance(LatLng latLng1, LatLng point) {
		double dLat = point.getLatitudeRad() - latLng1.getLatitudeRad();

		double dLon = point.getLongitudeRad() - latLng1.getLongitudeRad();

		// 6.3728E06 is the earth radius in meters
		return 2.0 * 6.3728E06 * Math.asin(Math.sqrt(Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
				Math.cos(latLng1.getLatitudeRad()) * Math.cos(point.getLatitudeRad()) *
						(Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0))));
	}

	/**
	 * Returns the radius and a finite-difference scale: the haversine distance over a longitude
	 * step of 1e-6, divided by that step, at the given point.
	 */
	public static double[] metricAt(LatLng latLng2) {
		double metricX = 6.3728E06;
		double metricXprime =
                haversineDistance(latLng2,
                        new LatLng(
								latLng2.getLatitudeRad(),
										latLng2.getLongitudeRad() + 1e-06
                                )
                ) / 1e-06;
		return new double[] {metricX,metricXprime};
    }

	/**
	 * Compares by identity (==), not equals(), so an equal but distinct object is still added.
	 * Returns true only when it was added. The scan is linear.
	 */
	public static <T> boolean addIfAbsent(Collection<T> collection, T candidate) {
		boolean result = true;
		for (T element : collection) {
			if (candidate == element) {
				result = false;
				break;
			}
		}
		if (result) {
			collection.add(candidate);
		}
		return result;
	}

	/**
	 * Removes only the first element identical to the candidate and returns whether one was found.
	 * The collection's iterator must support remove().
	 */
	public static <T> boolean removeByIdentity(Collection<T> collection, T candidate) {
		boolean result = false;
		Iterator<T> elements = collection.iterator();
		T element;
		while (elements.hasNext()) {
            element = elements.next();
            if (candidate == element) {
				elements.remove();
				result = true;
				break;
            }
        }
		return result;
	}
}
