/*
 * Stores, prunes, lists and counts rows of the ambient table as Ambient objects on top of a
 * RoomDatabase. Inserts go through an insertion adapter that binds each Ambient field to one of
 * fifteen placeholders. Reads run a SELECT and map each cursor row back field by field, so the
 * insert binder and every read mapper must agree on the same columns. The insert and both deletes
 * run inside a database transaction that is marked successful only after the statement returns;
 * the reads open none. Booleans travel as 1 or 0, and the sources list travels as one string
 * through a single SensorStampSourcesTypeConverters instance that works in both directions.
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
 * Every method first checks that it is not being called inside a suspending transaction, then
 * either writes through a cached statement or reads through a pooled query.
 */
public final class AmbientDao_Impl implements AmbientDao {
  /**
   * The database that every statement and query runs against; its beginTransaction and
   * endTransaction calls bracket each write.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT used by insertAmbient; the compiled statement behind it is reused
   * across calls.
   */
  private final EntityInsertionAdapter<Ambient> __insertionAdapterOfAmbient;

  /**
   * One converter instance is shared by the insert binder and all four list queries, so the string
   * written for sources is parsed back by the same object.
   */
  private final SensorStampSourcesTypeConverters __sensorStampSourcesTypeConverters = new SensorStampSourcesTypeConverters();

  /**
   * Cached DELETE for deleteAmbientBeforeTime; it must be acquired before use and released
   * afterwards so the next caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAmbientBeforeTime;

  /**
   * Cached DELETE for deleteAll, with the same acquire and release rule.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only builds the three statement holders; no SQL runs here.
   */
  public AmbientDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAmbient = new EntityInsertionAdapter<Ambient>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a row that breaks a uniqueness constraint instead of raising, and
        // insertAndReturnId then reports -1. nullif(?, 0) stores NULL in id when the bound id is
        // 0, as for a fresh Ambient, and keeps any other id as given.
        return "INSERT OR IGNORE INTO `Ambient` (`id`,`temperature`,`light`,`date`,`timeZoneMinutes`,`networkType`,`accuracy`,`isWifiEnabled`,`isDataEnabled`,`isLocationServicesEnabled`,`hasFinePermissions`,`hasCoarsePermissions`,`isOnPowerSaveMode`,`time`,`sources`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ambient value) {
        // Indices 1 to 15 match the column list above one for one. Adding a column means adding it
        // to the query, adding a bind here and adding a read in every SELECT mapper below.
        stmt.bindLong(1, value.id);
        stmt.bindDouble(2, value.temperature);
        stmt.bindDouble(3, value.light);
        // Null strings take bindNull because bindString does not accept null.
        if (value.date == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.date);
        }
        stmt.bindLong(5, value.timeZoneMinutes);
        if (value.networkType == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.networkType);
        }
        stmt.bindLong(7, value.accuracy);
        // Each boolean is stored as 1 for true and 0 for false; the readers turn any nonzero value
        // back into true.
        final int _tmp;
        _tmp = value.isWifiEnabled ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDataEnabled ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isLocationServicesEnabled ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.hasFinePermissions ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.hasCoarsePermissions ? 1 : 0;
        stmt.bindLong(12, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isOnPowerSaveMode ? 1 : 0;
        stmt.bindLong(13, _tmp_5);
        // time is the column that both deletes and the time-filtered queries compare against.
        stmt.bindLong(14, value.time);
        // The sources list is flattened to one string by the shared converter, and a null result
        // is stored as SQL NULL.
        final String _tmp_6 = __sensorStampSourcesTypeConverters.someObjectListToString(value.sources);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_6);
        }
      }
    };
    this.__preparedStmtOfDeleteAmbientBeforeTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The <= makes the cutoff inclusive: with cutoff 1000, rows at 999 and 1000 are removed
        // and 1001 stays.
        final String _query = "DELETE FROM ambient WHERE time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row of the table is removed.
        final String _query = "DELETE FROM ambient";
        return _query;
      }
    };
  }

  /**
   * Wraps the single insert in a transaction. setTransactionSuccessful is reached only if the
   * insert returns, so an exception leaves endTransaction to roll it back. Returns the new row id,
   * or -1 when OR IGNORE skipped the row.
   */
  @Override
  public long insertAmbient(final Ambient ambient) {
    // Runs before any transaction opens, so a call made in the wrong context fails before the
    // database is touched.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAmbient.insertAndReturnId(ambient);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns how many rows were deleted. Because the bound is inclusive, a row at exactly time is
   * both deleted here and returned by getAmbientsAfterTime for the same value.
   */
  @Override
  public int deleteAmbientBeforeTime(final long time) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction opens. release runs in finally,
    // after endTransaction, so the statement goes back for reuse whether the delete succeeded or
    // threw.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAmbientBeforeTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the DELETE removed, which is 0 when none
      // matched.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAmbientBeforeTime.release(_stmt);
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Reads every row with no ORDER BY, so the list follows whatever order the database returns. An
   * empty table gives an empty list, not null.
   */
  @Override
  public List<Ambient> findAllAmbients() {
    final String _sql = "SELECT * FROM ambient";
    // A pooled query object with zero arguments; release in the finally block hands it back to the
    // pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied, and null means the query has no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, so the mapping does not
      // depend on the table's column order. A missing column throws here instead of filling the
      // wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfLight = CursorUtil.getColumnIndexOrThrow(_cursor, "light");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      // Sizing the list from getCount avoids growing it while rows are added.
      final List<Ambient> _result = new ArrayList<Ambient>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Ambient _item;
        _item = new Ambient();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.temperature = _cursor.getDouble(_cursorIndexOfTemperature);
        _item.light = _cursor.getDouble(_cursorIndexOfLight);
        // Nullable text columns are checked with isNull first, so SQL NULL becomes a Java null.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        _item.accuracy = _cursor.getInt(_cursorIndexOfAccuracy);
        final int _tmp;
        // Any nonzero stored value maps to true, the inverse of the 1 or 0 written by the binder.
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
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfSources);
        }
        // The raw string, or null for an SQL NULL, goes through the same converter that wrote it;
        // what a null column becomes is decided by that converter.
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_6);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the statement in finally frees both even if the
      // mapping threw.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses the same mapping as findAllAmbients but returns at most limit rows. With no ORDER BY, the
   * query does not fix which rows fall inside the cap. A limit of 0 gives an empty list, and in
   * SQLite a negative limit means no cap.
   */
  @Override
  public List<Ambient> findAllAmbientsWithLimit(final int limit) {
    final String _sql = "SELECT * FROM ambient LIMIT ?";
    // One placeholder, so the pooled query is acquired with an argument count of 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfLight = CursorUtil.getColumnIndexOrThrow(_cursor, "light");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<Ambient> _result = new ArrayList<Ambient>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Ambient _item;
        _item = new Ambient();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.temperature = _cursor.getDouble(_cursorIndexOfTemperature);
        _item.light = _cursor.getDouble(_cursorIndexOfLight);
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        _item.accuracy = _cursor.getInt(_cursorIndexOfAccuracy);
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
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfSources);
        }
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_6);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows whose time is at or after the bound, using the same mapping loop. With time 1000,
   * rows at 1000 and 1001 come back and 999 does not.
   */
  @Override
  public List<Ambient> getAmbientsAfterTime(final long time) {
    final String _sql = "SELECT * FROM ambient WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfLight = CursorUtil.getColumnIndexOrThrow(_cursor, "light");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<Ambient> _result = new ArrayList<Ambient>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Ambient _item;
        _item = new Ambient();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.temperature = _cursor.getDouble(_cursorIndexOfTemperature);
        _item.light = _cursor.getDouble(_cursorIndexOfLight);
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        _item.accuracy = _cursor.getInt(_cursorIndexOfAccuracy);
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
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfSources);
        }
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_6);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Combines the inclusive time filter with a row cap. Note that the parameters arrive as limit
   * then time, the reverse of their order in the SQL.
   */
  @Override
  public List<Ambient> getAmbientsAfterTimeWithLimit(final int limit, final long time) {
    final String _sql = "SELECT * FROM ambient WHERE time >= ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Placeholder 1 takes time and placeholder 2 takes the limit, following the SQL rather than
    // the parameter order. For limit 10 and time 5000 this runs WHERE time >= 5000 LIMIT 10.
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfLight = CursorUtil.getColumnIndexOrThrow(_cursor, "light");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<Ambient> _result = new ArrayList<Ambient>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Ambient _item;
        _item = new Ambient();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.temperature = _cursor.getDouble(_cursorIndexOfTemperature);
        _item.light = _cursor.getDouble(_cursorIndexOfLight);
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        _item.accuracy = _cursor.getInt(_cursorIndexOfAccuracy);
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
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfSources);
        }
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_6);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * COUNT(*) yields one row holding the count, which is 0 for an empty table. The else branch
   * covers a cursor with no row and also answers 0.
   */
  @Override
  public int findAllAmbientsCount() {
    final String _sql = "SELECT COUNT(*) FROM ambient";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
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

  /**
   * Counts exactly the rows getAmbientsAfterTime would return for the same time, using the same
   * inclusive >= bound.
   */
  @Override
  public int getAmbientsAfterTimeCount(final long time) {
    final String _sql = "SELECT COUNT(*) FROM ambient WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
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

  /**
   * Returns an empty list: no converter class has to be supplied from outside, because the one
   * used here is created in its own field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
