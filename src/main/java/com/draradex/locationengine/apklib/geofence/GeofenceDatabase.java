package com.draradex.locationengine.apklib.geofence;

import app.geofence.GeofenceManager2;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceKey;
import com.draradex.locationengine.apklib.util.EngineUtils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

public class GeofenceDatabase extends GeofenceManager2 {

	/**
	 * Database helper.
	 */

	static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Constructor.
		 *
		 * @param context The context.
		 */

		DatabaseHelper(Context context) {
			// Schema version 2; raising this number drops all stored data through onUpgrade.
			super(context.getApplicationContext(), "DraradexGeofenceDatabase.db", null, 2);
		}

		/**
		 * Called when the database is created for the first time. Creates the
		 * geofence table and its indexes.
		 *
		 * @param db The database.
		 */

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql;
			// create table
			sql = "create table geofence ("
					+ "_id integer primary key autoincrement,"
					+ "geofence_id text,"
					+ "latitude real,"
					+ "longitude real,"
					+ "radius integer,"
					+ "event integer,"
					+ "accuracy real,"
					+ "timestamp integer,"
					+ "duration integer,"
					+ "owner text,"
					+ "sandbox integer"
					+ ");";
			db.execSQL(sql);
			// create index
			sql = "create unique index geofence_geofence_id_owner_idx on geofence(geofence_id, owner);";
			db.execSQL(sql);
			// create index
			sql = "create index geofence_owner_idx on geofence(owner);";
			db.execSQL(sql);
		}

		/**
		 * Called when the database needs to be upgraded. Drops the geofence
		 * table and creates it again.
		 *
		 * @param db The database.
		 * @param oldVersion The old database version.
		 * @param newVersion The new database version.
		 */

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists geofence");
			// Any schema version change wipes every stored geofence, because the table is dropped
			// and rebuilt empty rather than migrated.
			onCreate(db);
		}

		/**
		 * Called when the database needs to be downgraded. Like
		 * {@link #onUpgrade}, drops the geofence table and creates it again.
		 *
		 * @param db The database.
		 * @param oldVersion The old database version.
		 * @param newVersion The new database version.
		 */

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A downgrade loses all stored geofences in the same way as an upgrade.
			db.execSQL("drop table if exists geofence");
			onCreate(db);
		}
	}
	
	/**
	 * Singleton instance.
	 */

	static GeofenceDatabase instance;

	/**
	 * The database helper.
	 */
	
	DatabaseHelper helper;
	
	/**
	 * The database.
	 */

	SQLiteDatabase database;

	/**
	 * Reads all remaining rows of the cursor into the given collection.
	 *
	 * @param cursor The cursor.
	 * @param geofences The collection to fill.
	 * @return The given collection.
	 */

	<T extends Collection<GeofenceData>> T readGeofences(Cursor cursor, T geofences) {
		// look up the column indices once
		HashMap<String, Integer> columns = new HashMap<String, Integer>(9);
		// getColumnIndex returns -1 for a column missing from the projection, so each name here
		// must appear in the query's column list.
		columns.put("geofence_id", cursor.getColumnIndex("geofence_id"));
		columns.put("latitude", cursor.getColumnIndex("latitude"));
		columns.put("longitude", cursor.getColumnIndex("longitude"));
		columns.put("radius", cursor.getColumnIndex("radius"));
		columns.put("accuracy", cursor.getColumnIndex("accuracy"));
		columns.put("event", cursor.getColumnIndex("event"));
		columns.put("timestamp", cursor.getColumnIndex("timestamp"));
		columns.put("duration", cursor.getColumnIndex("duration"));
		columns.put("owner", cursor.getColumnIndex("owner"));
		// Reading starts from the cursor's current position, so a cursor that has already been
		// advanced loses the rows before it.
		while (cursor.moveToNext()) {
			// create geofence
			GeofenceData geofence = new GeofenceData();
			// get geofence id
			int idx = columns.get("geofence_id");
			// A NULL id or owner comes back as null, but the numeric columns below have no such
			// fallback.
			geofence.setId(cursor.isNull(idx) ? null : cursor.getString(idx));
			// get latitude
			idx = columns.get("latitude");
			// When the column is NULL, the conditional expression yields a null Double, and
			// unboxing it throws NullPointerException. Every numeric column must therefore be
			// non-NULL for a row to be read.
			geofence.setLatitude((cursor.isNull(idx) ? null : cursor.getDouble(idx)).doubleValue());
			// get longitude
			idx = columns.get("longitude");
			geofence.setLongitude((cursor.isNull(idx) ? null : cursor.getDouble(idx)).doubleValue());
			// get radius
			idx = columns.get("radius");
			geofence.setRadius((cursor.isNull(idx) ? null : cursor.getInt(idx)).intValue());
			// get accuracy
			idx = columns.get("accuracy");
			geofence.setAccuracy((cursor.isNull(idx) ? null : cursor.getDouble(idx)).doubleValue());
			// get event
			idx = columns.get("event");
			geofence.setEvent((cursor.isNull(idx) ? null : cursor.getInt(idx)).intValue());
			// get timestamp
			idx = columns.get("timestamp");
			geofence.setTimestamp((cursor.isNull(idx) ? null : cursor.getLong(idx)).longValue());
			// get duration
			idx = columns.get("duration");
			geofence.setDuration((cursor.isNull(idx) ? null : cursor.getLong(idx)).longValue());
			// get owner
			idx = columns.get("owner");
			geofence.setOwner(cursor.isNull(idx) ? null : cursor.getString(idx));
			geofences.add(geofence);
		}
		return geofences;
	}

	/**
	 * Constructor.
	 *
	 * @param context The context.
	 */
	
	private GeofenceDatabase(Context context) {
		this.helper = new DatabaseHelper(context);
		// The database is opened eagerly and stays open for the singleton's lifetime, since no
		// code here closes it.
		this.database = this.helper.getWritableDatabase();
	}
	
	/**
	 * Gets the instance.
	 */
	
	public static synchronized GeofenceDatabase getInstance(Context context) {
		// Synchronized, so only one instance and one open connection are created. The context
		// passed on later calls is ignored.
		if (GeofenceDatabase.instance == null) {
			GeofenceDatabase.instance = new GeofenceDatabase(context);
		}
		return GeofenceDatabase.instance;
	}
	
	/**
	 * Gets all geofences of the given owner.
	 *
	 * @return The geofences, or null if the database is not open.
	 */

	@Override
	public List<GeofenceData> findGeofences(String apiKey) {
		// A null result means the database is not open, while an empty list means the owner has no
		// geofences.
		if (this.database == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			// query database
			cursor = this.database.query(
					"geofence",
					new String[] {
							"geofence_id",
							"latitude",
							"longitude",
							"radius",
							"event",
							"accuracy",
							"timestamp",
							"duration",
							"owner"
					},
					"owner = ?",
					new String[] {
							apiKey
					},
					null,
					null,
					null
			);
			// create geofence list
			List<GeofenceData> geofences = new ArrayList<GeofenceData>();
			// read geofences
			return GeofenceDatabase.this.readGeofences(cursor, geofences);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Gets all geofences for all owners.
	 *
	 * @return All geofences for all owners, or null if the database is not
	 *      open.
	 */
	
	@Override
	public Queue<GeofenceData> getAllGeofences() {
		if (this.database == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			// query database
			cursor = this.database.query(
					"geofence",
					new String[] {
							"geofence_id",
							"latitude",
							"longitude",
							"radius",
							"event",
							"accuracy",
							"timestamp",
							"duration",
							"owner"
					},
					null,
					null,
					null,
					null,
					null
			);
			// create geofence queue
			Queue<GeofenceData> geofences = new LinkedList<GeofenceData>();
			// read geofences
			return GeofenceDatabase.this.readGeofences(cursor, geofences);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Inserts the geofence.
	 */
	
	@Override
	public void addGeofence(GeofenceData geofence) {
		Objects.toString(geofence);
		if (this.database == null) {
			return;
		}
		SQLiteStatement statement = null;
		// The insert, its commit mark, and the added callback run inside one transaction. If the
		// callback throws, setTransactionSuccessful has already been called, so the row still
		// commits when endTransaction runs.
		this.database.beginTransaction();
		try {
			// insert geofence
			statement = this.database
					.compileStatement("insert into geofence (geofence_id, latitude, longitude, radius, event, accuracy, timestamp, duration, owner, sandbox) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			EngineUtils.bindNullableString(statement, 1, geofence.getId());
			EngineUtils.bindNullableDouble(statement, 2, geofence.getLatitude());
			EngineUtils.bindNullableDouble(statement, 3, geofence.getLongitude());
			EngineUtils.bindNullableInt(statement, 4, geofence.getRadius());
			EngineUtils.bindNullableInt(statement, 5, geofence.getEvent());
			EngineUtils.bindNullableDouble(statement, 6, geofence.getAccuracy());
			EngineUtils.bindNullableLong(statement, 7, geofence.getTimestamp());
			EngineUtils.bindNullableLong(statement, 8, geofence.getDuration());
			EngineUtils.bindNullableString(statement, 9, geofence.getOwner());
			// The sandbox column is always written as 0 and is never read back by any query in
			// this class.
			EngineUtils.bindNullableInt(statement, 10, 0);
			statement.execute();
			// commit
			this.database.setTransactionSuccessful();
			// created: listeners index the new fence (onDwell)
			notifyDwell(geofence);
		} finally {
			if (statement != null) {
				statement.close();
			}
			this.database.endTransaction();
		}
	}
	
	/**
	 * Deletes the geofence.
	 */
	
	@Override
	public void removeGeofence(GeofenceData geofence) {
		Objects.toString(geofence);
		if (this.database == null) {
			return;
		}
		SQLiteStatement statement = null;
		this.database.beginTransaction();
		try {
			// delete geofence
			GeofenceKey key = geofence.getKey();
			// The row is matched by the key's id and owner rather than by _id. Deleting a pair
			// that does not exist still commits and still fires the removed callback.
			statement = this.database.compileStatement("delete from geofence where geofence_id = ? and owner = ?");
			EngineUtils.bindNullableString(statement, 1, key.getId());
			EngineUtils.bindNullableString(statement, 2, key.getValue());
			statement.execute();
			// commit
			this.database.setTransactionSuccessful();
			// deleted
			notifyEnter(geofence);
		} finally {
			if (statement != null) {
				statement.close();
			}
			this.database.endTransaction();
		}
	}
	
	/**
	 * Gets the geofence with the given key.
	 *
	 * @return The geofence, or null if there is none or the database is not
	 *      open.
	 */

	@Override
	public GeofenceData findGeofence(GeofenceKey key) {
		if (this.database == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			// query database
			cursor = this.database.query(
					"geofence",
					new String[] {
							"geofence_id",
							"latitude",
							"longitude",
							"radius",
							"event",
							"accuracy",
							"timestamp",
							"duration",
							"owner"
					},
					"geofence_id = ? and owner = ?",
					new String[] {
							key.getId(),
							key.getValue()
					},
					null,
					null,
					null
			);
			// The unique (geofence_id, owner) index allows at most one matching row, so only the
			// first row is read.
			if (cursor.moveToNext()) {
				// create geofence
				GeofenceData geofence = new GeofenceData();
				// get geofence id
				int idx = cursor.getColumnIndex("geofence_id");
				geofence.setId(cursor.isNull(idx) ? null : cursor.getString(idx));
				// get latitude
				idx = cursor.getColumnIndex("latitude");
				geofence.setLatitude((cursor.isNull(idx) ? null : cursor.getDouble(idx)).doubleValue());
				// get longitude
				idx = cursor.getColumnIndex("longitude");
				geofence.setLongitude((cursor.isNull(idx) ? null : cursor.getDouble(idx)).doubleValue());
				// get radius
				idx = cursor.getColumnIndex("radius");
				geofence.setRadius((cursor.isNull(idx) ? null : cursor.getInt(idx)).intValue());
				// get event
				idx = cursor.getColumnIndex("event");
				geofence.setEvent((cursor.isNull(idx) ? null : cursor.getInt(idx)).intValue());
				// get accuracy
				idx = cursor.getColumnIndex("accuracy");
				geofence.setAccuracy((cursor.isNull(idx) ? null : cursor.getDouble(idx)).doubleValue());
				// get timestamp
				idx = cursor.getColumnIndex("timestamp");
				geofence.setTimestamp((cursor.isNull(idx) ? null : cursor.getLong(idx)).longValue());
				// get duration
				idx = cursor.getColumnIndex("duration");
				geofence.setDuration((cursor.isNull(idx) ? null : cursor.getLong(idx)).longValue());
				// get owner
				idx = cursor.getColumnIndex("owner");
				geofence.setOwner(cursor.isNull(idx) ? null : cursor.getString(idx));
				return geofence;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Updates the stored values of the geofence.
	 */
	
	@Override
	public void updateGeofence(GeofenceData geofence) {
		Objects.toString(geofence);
		if (this.database == null) {
			return;
		}
		SQLiteStatement statement = null;
		this.database.beginTransaction();
		try {
			// The id and owner are only used in the where clause and are never changed. An update
			// with no matching row inserts nothing and still fires the updated callback.
			statement = this.database.compileStatement("update geofence set latitude = ?, longitude = ?, radius = ?, event = ?, accuracy = ?, timestamp = ?, duration = ? where geofence_id = ? and owner = ?");
			EngineUtils.bindNullableDouble(statement, 1, geofence.getLatitude());
			EngineUtils.bindNullableDouble(statement, 2, geofence.getLongitude());
			EngineUtils.bindNullableInt(statement, 3, geofence.getRadius());
			EngineUtils.bindNullableInt(statement, 4, geofence.getEvent());
			EngineUtils.bindNullableDouble(statement, 5, geofence.getAccuracy());
			EngineUtils.bindNullableLong(statement, 6, geofence.getTimestamp());
			EngineUtils.bindNullableLong(statement, 7, geofence.getDuration());
			EngineUtils.bindNullableString(statement, 8, geofence.getId());
			EngineUtils.bindNullableString(statement, 9, geofence.getOwner());
			statement.execute();
			// commit
			this.database.setTransactionSuccessful();
			// updated: listeners copy the changes into the indexed fence (onExit)
			notifyExit(geofence);
		} finally {
			if (statement != null) {
				statement.close();
			}
			this.database.endTransaction();
		}
	}
}
