/*
 * Stores, removes and reads LocationPoint rows in an SQLite table through Room, mapping each of
 * the 24 columns to a field of the object and back. Writes use either a reusable insertion adapter
 * or one of two shared delete statements. Each write runs inside a begin, mark-successful, end
 * transaction, so a failure part way rolls the change back. Reads take a pooled query, bind
 * arguments in placeholder order, and walk the cursor into new LocationPoint objects. In finally
 * they close the cursor and return the query to its pool. The sources list is the only field that
 * goes through a converter, in both directions, so inserts and reads depend on that converter's
 * two methods agreeing on the text form.
 */
package com.renraria.android3.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements LocationTrackingDao over the single RoomDatabase passed to the constructor. The
 * converter and the three write statements are created once per instance and shared by every call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocationTrackingDao_Impl implements LocationTrackingDao {
  // Turns LocationPoint.sources into one text column when binding an insert, and turns that text
  // back into a list on every read. One instance serves all methods.
  private final SensorStampSourcesTypeConverters sensorStampSourcesTypeConverters = new SensorStampSourcesTypeConverters();

  // Database every method runs against. Its beginTransaction, setTransactionSuccessful and
  // endTransaction calls frame each write.
  private final RoomDatabase db;

  // Pairs the INSERT OR IGNORE text with the binder that fills its 24 placeholders. Reused by
  // every insertLocationPoint call.
  private final EntityInsertionAdapter<LocationPoint> insertionAdapter;

  // Reusable DELETE with one time placeholder. It is acquired and released around each call of
  // deleteLocationPointBeforeTime.
  private final SharedSQLiteStatement deleteBeforeTimeStatement;

  // Reusable DELETE with no arguments that empties the table; used by deleteAll.
  private final SharedSQLiteStatement deleteAllStatement;

  // Only builds the statement objects and keeps the database; no SQL is executed here.
  public LocationTrackingDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<LocationPoint>(db) {
      @Override
      public String createQuery() {
        // The column list and the 24 placeholders must stay in the same order as the indexes used
        // in bind. nullif(?, 0) stores a NULL id whenever the object's id is 0, while a nonzero id
        // is inserted as given. OR IGNORE makes SQLite skip a row that breaks a constraint, such
        // as a repeated key, instead of raising an error.
        return "INSERT OR IGNORE INTO `LocationPoint` (`id`,`date`,`time`,`utcTime`,`lat`,`lon`,`timeZoneMinutes`,`accuracy`,`speed`,`verticalAccuracy`,`speedAccuracy`,`bearing`,`altitude`,`bearingAccuracy`,`age`,`networkType`,`isWifiEnabled`,`isDataEnabled`,`isLocationServicesEnabled`,`hasFinePermissions`,`hasCoarsePermissions`,`isOnPowerSaveMode`,`discontinuous`,`sources`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Indexes are 1-based and follow the column list; for example, lat goes to 5 because it is
      // the fifth column. The nullable strings date and networkType get bindNull, since Android's
      // bindString does not accept a null value.
      @Override
      public void bind(SupportSQLiteStatement stmt, LocationPoint value) {
        // A value of 0 bound here becomes NULL through the nullif wrapper in the query text.
        stmt.bindLong(1, value.id);
        if (value.date == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.date);
        }
        // time and utcTime are stored unchanged as integers. Every time filter in this class
        // compares against the time column, never utcTime.
        stmt.bindLong(3, value.time);
        stmt.bindLong(4, value.utcTime);
        stmt.bindDouble(5, value.lat);
        stmt.bindDouble(6, value.lon);
        stmt.bindLong(7, value.timeZoneMinutes);
        // Float fields widen to double for binding; the readers narrow them again with getFloat.
        stmt.bindDouble(8, value.accuracy);
        stmt.bindDouble(9, value.speed);
        stmt.bindDouble(10, value.verticalAccuracy);
        stmt.bindDouble(11, value.speedAccuracy);
        stmt.bindDouble(12, value.bearing);
        stmt.bindDouble(13, value.altitude);
        stmt.bindDouble(14, value.bearingAccuracy);
        stmt.bindLong(15, value.age);
        // A null network type is stored as SQL NULL, and the readers map it back to null.
        if (value.networkType == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.networkType);
        }
        // Each boolean is stored as 1 for true and 0 for false. The readers treat any nonzero
        // value as true.
        final int _tmp;
        _tmp = value.isWifiEnabled ? 1 : 0;
        stmt.bindLong(17, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDataEnabled ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isLocationServicesEnabled ? 1 : 0;
        stmt.bindLong(19, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.hasFinePermissions ? 1 : 0;
        stmt.bindLong(20, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.hasCoarsePermissions ? 1 : 0;
        stmt.bindLong(21, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isOnPowerSaveMode ? 1 : 0;
        stmt.bindLong(22, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.discontinuous ? 1 : 0;
        stmt.bindLong(23, _tmp_6);
        // The converter's result is checked for null below, so a null string becomes SQL NULL
        // rather than being passed to bindString.
        final String _tmp_7 = sensorStampSourcesTypeConverters.someObjectListToString(value.sources);
        if (_tmp_7 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_7);
        }
      }
    };
    // Inclusive bound: with time 1000, rows at 999 and 1000 are deleted and a row at 1001 stays.
    this.deleteBeforeTimeStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM locationPoint WHERE time <= ?";
        return _query;
      }
    };
    // Removes every row; the table and its schema are left in place.
    this.deleteAllStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM locationPoint";
        return _query;
      }
    };
  }

  // Returns the row id from insertAndReturnId. Android's executeInsert reports -1 when no row was
  // inserted, which covers a row skipped by OR IGNORE.
  @Override
  public long insertLocationPoint(final LocationPoint locationPoint) {
    // Room's guard runs before any blocking work. It throws when called from a coroutine context
    // inherited from a suspending transaction on this database.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      long _result = insertionAdapter.insertAndReturnId(locationPoint);
      // Reached only if the insert did not throw. Without this mark, endTransaction rolls the
      // insert back.
      db.setTransactionSuccessful();
      return _result;
    } finally {
      // Commits when the transaction was marked successful, and otherwise rolls back. It runs in
      // finally, so the transaction is closed even on an exception.
      db.endTransaction();
    }
  }

  // Returns how many rows were deleted, or 0 if none had time at or below the argument.
  @Override
  public int deleteLocationPointBeforeTime(final long time) {
    db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement. It must be handed back with release, which the finally
    // block does after the transaction ends.
    final SupportSQLiteStatement _stmt = deleteBeforeTimeStatement.acquire();
    int _argIndex = 1;
    // Binding happens once per call, before the transaction opens, so the shared statement holds
    // the current argument when executed.
    _stmt.bindLong(_argIndex, time);
    db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the DELETE affected.
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
      // Released after endTransaction, so the statement goes back to the shared slot even when the
      // delete throws.
      deleteBeforeTimeStatement.release(_stmt);
    }
  }

  // Returns the number of rows removed, or 0 on an already empty table.
  @Override
  public int deleteAll() {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    db.beginTransaction();
    try {
      // Marking success only after the delete returns means a failed delete leaves every row in
      // place.
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  // Reads every row into a new list, or returns an empty list for an empty table. With no ORDER
  // BY, SQLite decides the row order, so callers cannot rely on it.
  @Override
  public List<LocationPoint> findAllLocationPoints() {
    final String _sql = "SELECT * FROM locationpoint";
    // The second argument is the number of placeholders, here 0. It must match the SQL text, or
    // binding fails.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // Passes no cancellation signal and asks for no copy, so rows are read straight from this
    // cursor, which the finally block closes.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before the loop, because SELECT * leaves
      // column order to the table. A missing column throws here rather than filling wrong fields.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfUtcTime = CursorUtil.getColumnIndexOrThrow(_cursor, "utcTime");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
      final int _cursorIndexOfSpeedAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "speedAccuracy");
      final int _cursorIndexOfBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "bearing");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfBearingAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "bearingAccuracy");
      final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfDiscontinuous = CursorUtil.getColumnIndexOrThrow(_cursor, "discontinuous");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      // Sized from the cursor's row count so the list does not need to grow while rows are added.
      final List<LocationPoint> _result = new ArrayList<LocationPoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocationPoint _item;
        _item = new LocationPoint();
        // Only date, networkType and sources are checked with isNull; every other column is read
        // directly with its typed getter.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // A NULL date comes back as a null field, mirroring the bindNull branch in bind.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.utcTime = _cursor.getLong(_cursorIndexOfUtcTime);
        _item.lat = _cursor.getDouble(_cursorIndexOfLat);
        _item.lon = _cursor.getDouble(_cursorIndexOfLon);
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        // REAL columns read with getFloat keep only float precision, matching the float fields
        // they were written from.
        _item.accuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        _item.speed = _cursor.getFloat(_cursorIndexOfSpeed);
        _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
        _item.speedAccuracy = _cursor.getFloat(_cursorIndexOfSpeedAccuracy);
        _item.bearing = _cursor.getFloat(_cursorIndexOfBearing);
        // altitude is read as a double, like lat and lon, so it keeps the full stored precision.
        _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
        _item.bearingAccuracy = _cursor.getFloat(_cursorIndexOfBearingAccuracy);
        _item.age = _cursor.getLong(_cursorIndexOfAge);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWifiEnabled);
        // Any nonzero integer maps to true; for example, 1 or 2 give true and 0 gives false.
        _item.isWifiEnabled = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDataEnabled);
        _item.isDataEnabled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsLocationServicesEnabled);
        _item.isLocationServicesEnabled = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHasFinePermissions);
        _item.hasFinePermissions = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfHasCoarsePermissions);
        _item.hasCoarsePermissions = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsOnPowerSaveMode);
        _item.isOnPowerSaveMode = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfDiscontinuous);
        _item.discontinuous = _tmp_6 != 0;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfSources);
        }
        // The converter receives null when the column is NULL; the list it returns then depends on
        // that converter.
        _item.sources = sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_7);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released. Both steps run even if mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Performs the same row mapping as findAllLocationPoints, but stops after limit rows. LIMIT 0
  // gives an empty list, and a negative limit sets no cap in SQLite, so -1 returns every row.
  // Without ORDER BY, SQLite decides which rows fall inside the cap.
  @Override
  public List<LocationPoint> findAllLocationPointsWithLimit(final int limit) {
    final String _sql = "SELECT * FROM locationpoint LIMIT ?";
    // One placeholder, filled with the limit below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int limit widens to long for binding; the value is unchanged.
    _statement.bindLong(_argIndex, limit);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // The column lookup and row mapping repeat those of findAllLocationPoints. A change to the
      // LocationPoint columns needs the same edit in all four list readers and in bind.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfUtcTime = CursorUtil.getColumnIndexOrThrow(_cursor, "utcTime");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
      final int _cursorIndexOfSpeedAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "speedAccuracy");
      final int _cursorIndexOfBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "bearing");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfBearingAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "bearingAccuracy");
      final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfDiscontinuous = CursorUtil.getColumnIndexOrThrow(_cursor, "discontinuous");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<LocationPoint> _result = new ArrayList<LocationPoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocationPoint _item;
        _item = new LocationPoint();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.utcTime = _cursor.getLong(_cursorIndexOfUtcTime);
        _item.lat = _cursor.getDouble(_cursorIndexOfLat);
        _item.lon = _cursor.getDouble(_cursorIndexOfLon);
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.accuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        _item.speed = _cursor.getFloat(_cursorIndexOfSpeed);
        _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
        _item.speedAccuracy = _cursor.getFloat(_cursorIndexOfSpeedAccuracy);
        _item.bearing = _cursor.getFloat(_cursorIndexOfBearing);
        _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
        _item.bearingAccuracy = _cursor.getFloat(_cursorIndexOfBearingAccuracy);
        _item.age = _cursor.getLong(_cursorIndexOfAge);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWifiEnabled);
        _item.isWifiEnabled = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDataEnabled);
        _item.isDataEnabled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsLocationServicesEnabled);
        _item.isLocationServicesEnabled = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHasFinePermissions);
        _item.hasFinePermissions = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfHasCoarsePermissions);
        _item.hasCoarsePermissions = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsOnPowerSaveMode);
        _item.isOnPowerSaveMode = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfDiscontinuous);
        _item.discontinuous = _tmp_6 != 0;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfSources);
        }
        _item.sources = sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_7);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs in finally, so an exception while mapping rows still frees the cursor and the pooled
      // query.
      _cursor.close();
      _statement.release();
    }
  }

  // Inclusive lower bound: with time 1000, rows at 1000 and 1001 are returned and 999 is not.
  // deleteLocationPointBeforeTime is also inclusive, so a row exactly at a shared boundary value
  // is both returned here and removed by that delete.
  @Override
  public List<LocationPoint> getLocationPointsAfterTime(final long time) {
    final String _sql = "SELECT * FROM locationpoint WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the single time argument to the one placeholder before the query runs.
    _statement.bindLong(_argIndex, time);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Same lookup and mapping as findAllLocationPoints; only the WHERE clause differs.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfUtcTime = CursorUtil.getColumnIndexOrThrow(_cursor, "utcTime");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
      final int _cursorIndexOfSpeedAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "speedAccuracy");
      final int _cursorIndexOfBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "bearing");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfBearingAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "bearingAccuracy");
      final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfDiscontinuous = CursorUtil.getColumnIndexOrThrow(_cursor, "discontinuous");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<LocationPoint> _result = new ArrayList<LocationPoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocationPoint _item;
        _item = new LocationPoint();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.utcTime = _cursor.getLong(_cursorIndexOfUtcTime);
        _item.lat = _cursor.getDouble(_cursorIndexOfLat);
        _item.lon = _cursor.getDouble(_cursorIndexOfLon);
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.accuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        _item.speed = _cursor.getFloat(_cursorIndexOfSpeed);
        _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
        _item.speedAccuracy = _cursor.getFloat(_cursorIndexOfSpeedAccuracy);
        _item.bearing = _cursor.getFloat(_cursorIndexOfBearing);
        _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
        _item.bearingAccuracy = _cursor.getFloat(_cursorIndexOfBearingAccuracy);
        _item.age = _cursor.getLong(_cursorIndexOfAge);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWifiEnabled);
        _item.isWifiEnabled = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDataEnabled);
        _item.isDataEnabled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsLocationServicesEnabled);
        _item.isLocationServicesEnabled = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHasFinePermissions);
        _item.hasFinePermissions = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfHasCoarsePermissions);
        _item.hasCoarsePermissions = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsOnPowerSaveMode);
        _item.isOnPowerSaveMode = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfDiscontinuous);
        _item.discontinuous = _tmp_6 != 0;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfSources);
        }
        _item.sources = sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_7);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Arguments arrive limit first but are bound time first, because indexes follow the placeholder
  // order in the SQL, not the Java parameter order. For limit 50 and time 1000, index 1 gets 1000
  // and index 2 gets 50. The limit applies after the time filter, so at most limit matching rows
  // come back.
  @Override
  public List<LocationPoint> getLocationPointsAfterTimeWithLimit(final int limit, final long time) {
    final String _sql = "SELECT * FROM locationpoint WHERE time >= ? LIMIT ?";
    // Two placeholders, matching the time and limit bindings that follow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Same lookup and mapping as findAllLocationPoints, applied to the filtered and capped rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfUtcTime = CursorUtil.getColumnIndexOrThrow(_cursor, "utcTime");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
      final int _cursorIndexOfSpeedAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "speedAccuracy");
      final int _cursorIndexOfBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "bearing");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfBearingAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "bearingAccuracy");
      final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfDiscontinuous = CursorUtil.getColumnIndexOrThrow(_cursor, "discontinuous");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<LocationPoint> _result = new ArrayList<LocationPoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocationPoint _item;
        _item = new LocationPoint();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.utcTime = _cursor.getLong(_cursorIndexOfUtcTime);
        _item.lat = _cursor.getDouble(_cursorIndexOfLat);
        _item.lon = _cursor.getDouble(_cursorIndexOfLon);
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.accuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        _item.speed = _cursor.getFloat(_cursorIndexOfSpeed);
        _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
        _item.speedAccuracy = _cursor.getFloat(_cursorIndexOfSpeedAccuracy);
        _item.bearing = _cursor.getFloat(_cursorIndexOfBearing);
        _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
        _item.bearingAccuracy = _cursor.getFloat(_cursorIndexOfBearingAccuracy);
        _item.age = _cursor.getLong(_cursorIndexOfAge);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWifiEnabled);
        _item.isWifiEnabled = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDataEnabled);
        _item.isDataEnabled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsLocationServicesEnabled);
        _item.isLocationServicesEnabled = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHasFinePermissions);
        _item.hasFinePermissions = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfHasCoarsePermissions);
        _item.hasCoarsePermissions = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsOnPowerSaveMode);
        _item.isOnPowerSaveMode = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfDiscontinuous);
        _item.discontinuous = _tmp_6 != 0;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfSources);
        }
        _item.sources = sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_7);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // COUNT(*) returns one row even for an empty table, so the result is 0 there rather than a
  // missing row.
  @Override
  public int findAllLocationsCount() {
    final String _sql = "SELECT COUNT(*) FROM locationpoint";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      // The else branch only covers a cursor with no row at all, and yields 0.
      if(_cursor.moveToFirst()) {
        // Read by position 0, because the count is the query's only column.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Uses the same inclusive time >= bound as getLocationPointsAfterTime. For the same argument, it
  // equals that method's list size as long as no rows change between the two calls.
  @Override
  public int getLocationsAfterTimeCount(final long time) {
    final String _sql = "SELECT COUNT(*) FROM locationpoint WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // The single count column is read by position, as in findAllLocationsCount.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, because the only converter this class uses is created by its own field
  // initializer, so none needs to be supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
