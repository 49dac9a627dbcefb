/*
 * Stores, deletes, counts and reads StepCounter rows through SQL on the stepCounter table of a
 * Room database. The insert and both deletes each run inside their own transaction on __db, which
 * is marked successful before returning and ended in a finally block. The reads bind their
 * arguments to a pooled RoomSQLiteQuery, open a cursor with DBUtil.query and turn each row into a
 * new StepCounter. They then close the cursor and release the query in finally. A single
 * SensorStampSourcesTypeConverters instance turns the sources list into a string when writing and
 * back into a list when reading, so both directions must agree on that text format.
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
 * The class is final, so no subclass can change the SQL or the order in which columns are bound
 * and read.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StepCounterDao_Impl implements StepCounterDao {
  // Database shared by every statement below; all transactions begin and end on it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertStep call.
  private final EntityInsertionAdapter<StepCounter> __insertionAdapterOfStepCounter;

  // The same converter serves the insert binding and all four list reads, so a string written by
  // someObjectListToString must be something stringToSomeObjectList can parse back.
  private final SensorStampSourcesTypeConverters __sensorStampSourcesTypeConverters = new SensorStampSourcesTypeConverters();

  // Reusable statement for the time-bounded delete; each acquire must be matched by a release, as
  // deleteStepsBeforeTime does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteStepsBeforeTime;

  // Reusable statement for clearing the table, with the same acquire and release pairing, done in
  // deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only creates the statement holders here; their SQL text comes from each createQuery when a
  // statement is first acquired.
  public StepCounterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStepCounter = new EntityInsertionAdapter<StepCounter>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a row that breaks a table constraint instead of throwing. nullif(?, 0)
        // binds an id of 0 as NULL, so new objects with the default id 0 leave the key to SQLite;
        // for example, id 0 is stored as NULL while id 42 stays 42.
        return "INSERT OR IGNORE INTO `StepCounter` (`id`,`stepType`,`stepTime`,`stepDate`,`sessionId`,`timeZoneMinutes`,`networkType`,`isWifiEnabled`,`isDataEnabled`,`isLocationServicesEnabled`,`hasFinePermissions`,`hasCoarsePermissions`,`isOnPowerSaveMode`,`time`,`sources`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StepCounter value) {
        // Indexes 1 to 15 must follow the column order in the INSERT text exactly; adding or
        // moving a column means renumbering every bind below.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.stepType);
        stmt.bindLong(3, value.stepTime);
        // Nullable strings are bound with bindNull, because Android's bindString rejects a null
        // value with an IllegalArgumentException.
        if (value.stepDate == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.stepDate);
        }
        if (value.sessionId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.sessionId);
        }
        stmt.bindLong(6, value.timeZoneMinutes);
        if (value.networkType == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.networkType);
        }
        // Booleans are stored as 1 or 0; the read path treats any non-zero value as true.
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
        // time, at index 14, is separate from stepTime at index 3, and it is the column the
        // deletes, counts and after-time queries filter on.
        stmt.bindLong(14, value.time);
        // The sources list is stored as a single string; a null from the converter becomes SQL
        // NULL, which the read path passes back to the converter as null.
        final String _tmp_6 = __sensorStampSourcesTypeConverters.someObjectListToString(value.sources);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_6);
        }
      }
    };
    this.__preparedStmtOfDeleteStepsBeforeTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bound is inclusive: deleteStepsBeforeTime(1000) removes a row whose time is 1000,
        // and getStepsAfterTime(1000) would also have returned that row, so the two bounds overlap
        // at equality.
        final String _query = "DELETE FROM stepCounter WHERE time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row is removed.
        final String _query = "DELETE FROM stepCounter";
        return _query;
      }
    };
  }

  @Override
  public long insertStep(final StepCounter step) {
    // Throws if called from within a suspending transaction on this database, which this blocking
    // call must not join.
    __db.assertNotSuspendingTransaction();
    // Begin, mark successful, then end in finally: if insertAndReturnId throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfStepCounter.insertAndReturnId(step);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteStepsBeforeTime(final long time) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts, and released only
    // after endTransaction, so the next caller gets a statement that is no longer in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStepsBeforeTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Release has to stay in finally; if it is skipped, this holder cannot hand the same
      // statement out again.
      __preparedStmtOfDeleteStepsBeforeTime.release(_stmt);
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // No arguments are needed, so the statement runs as acquired.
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

  @Override
  public List<StepCounter> findAllSteps() {
    final String _sql = "SELECT * FROM stepCounter";
    // Takes a pooled query object sized for 0 arguments; it must be released after use, as the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passes false, so the cursor is not copied, and null, so there is no cancellation signal; the
    // rows are read straight from the live cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, so SELECT * works whatever the table's column
      // order is; a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStepType = CursorUtil.getColumnIndexOrThrow(_cursor, "stepType");
      final int _cursorIndexOfStepTime = CursorUtil.getColumnIndexOrThrow(_cursor, "stepTime");
      final int _cursorIndexOfStepDate = CursorUtil.getColumnIndexOrThrow(_cursor, "stepDate");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      // Presized to the cursor's row count, so the list does not grow while rows are added.
      final List<StepCounter> _result = new ArrayList<StepCounter>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StepCounter _item;
        _item = new StepCounter();
        // id is read back as an int, although the insert binds it as a long.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.stepType = _cursor.getInt(_cursorIndexOfStepType);
        _item.stepTime = _cursor.getLong(_cursorIndexOfStepTime);
        // The three nullable text columns keep NULL as Java null, not as an empty string.
        if (_cursor.isNull(_cursorIndexOfStepDate)) {
          _item.stepDate = null;
        } else {
          _item.stepDate = _cursor.getString(_cursorIndexOfStepDate);
        }
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _item.sessionId = null;
        } else {
          _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        // Any non-zero stored value maps to true; for example, 2 reads as true and 0 as false.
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
        // A NULL sources column reaches the converter as null; what that produces is up to
        // stringToSomeObjectList.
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
      // The cursor is closed before the query goes back to the pool; _statement must not be used
      // after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StepCounter> findAllStepsWithLimit(final int limit) {
    // SQLite's LIMIT returns at most that many rows in no defined order: a limit of 10 gives up to
    // 10 rows, 0 gives an empty list, and a negative limit gives every row.
    final String _sql = "SELECT * FROM stepCounter LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The rows are mapped the same way as in findAllSteps; only the bound LIMIT differs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStepType = CursorUtil.getColumnIndexOrThrow(_cursor, "stepType");
      final int _cursorIndexOfStepTime = CursorUtil.getColumnIndexOrThrow(_cursor, "stepTime");
      final int _cursorIndexOfStepDate = CursorUtil.getColumnIndexOrThrow(_cursor, "stepDate");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<StepCounter> _result = new ArrayList<StepCounter>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StepCounter _item;
        _item = new StepCounter();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.stepType = _cursor.getInt(_cursorIndexOfStepType);
        _item.stepTime = _cursor.getLong(_cursorIndexOfStepTime);
        if (_cursor.isNull(_cursorIndexOfStepDate)) {
          _item.stepDate = null;
        } else {
          _item.stepDate = _cursor.getString(_cursorIndexOfStepDate);
        }
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _item.sessionId = null;
        } else {
          _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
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
      // Cleanup happens in finally even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StepCounter> getStepsAfterTime(final long time) {
    // Inclusive lower bound: a row whose time equals the argument is returned.
    final String _sql = "SELECT * FROM stepCounter WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    // Mapping and cleanup match findAllSteps; the only difference is the single time argument
    // bound above.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStepType = CursorUtil.getColumnIndexOrThrow(_cursor, "stepType");
      final int _cursorIndexOfStepTime = CursorUtil.getColumnIndexOrThrow(_cursor, "stepTime");
      final int _cursorIndexOfStepDate = CursorUtil.getColumnIndexOrThrow(_cursor, "stepDate");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<StepCounter> _result = new ArrayList<StepCounter>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StepCounter _item;
        _item = new StepCounter();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.stepType = _cursor.getInt(_cursorIndexOfStepType);
        _item.stepTime = _cursor.getLong(_cursorIndexOfStepTime);
        if (_cursor.isNull(_cursorIndexOfStepDate)) {
          _item.stepDate = null;
        } else {
          _item.stepDate = _cursor.getString(_cursorIndexOfStepDate);
        }
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _item.sessionId = null;
        } else {
          _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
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
      // The cursor is closed and the pooled query released in finally, just as in the other reads.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StepCounter> getStepsAfterTimeWithLimit(final int limit, final long time) {
    // The placeholders come in SQL order, so time is bound first and limit second, even though the
    // method takes limit first.
    final String _sql = "SELECT * FROM stepCounter WHERE time >= ? LIMIT ?";
    // Sized for two arguments, matching the two placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // The row mapping below matches findAllSteps; with a limit of 5 and eight rows at or after
    // time, it returns five of them in no defined order.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStepType = CursorUtil.getColumnIndexOrThrow(_cursor, "stepType");
      final int _cursorIndexOfStepTime = CursorUtil.getColumnIndexOrThrow(_cursor, "stepTime");
      final int _cursorIndexOfStepDate = CursorUtil.getColumnIndexOrThrow(_cursor, "stepDate");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<StepCounter> _result = new ArrayList<StepCounter>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StepCounter _item;
        _item = new StepCounter();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.stepType = _cursor.getInt(_cursorIndexOfStepType);
        _item.stepTime = _cursor.getLong(_cursorIndexOfStepTime);
        if (_cursor.isNull(_cursorIndexOfStepDate)) {
          _item.stepDate = null;
        } else {
          _item.stepDate = _cursor.getString(_cursorIndexOfStepDate);
        }
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _item.sessionId = null;
        } else {
          _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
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
      // The cursor is closed and the query released in finally, as in every read here.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int findAllStepsCount() {
    final String _sql = "SELECT COUNT(*) FROM stepCounter";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even for an empty table, so that row gives 0; the else branch is
      // only a fallback for a cursor with no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading the count throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getStepsAfterTimeCount(final long time) {
    final String _sql = "SELECT COUNT(*) FROM stepCounter WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // Column 0 is the only column the COUNT query returns.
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

  // Reports no converter classes that must be supplied from outside, since the sources converter
  // is created directly in this class.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
