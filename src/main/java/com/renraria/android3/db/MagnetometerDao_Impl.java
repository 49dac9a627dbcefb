/*
 * Backs the MagnetometerDao operations with SQL run directly against a RoomDatabase on the calling
 * thread. The constructor builds an insert adapter and two reusable delete statements once. Every
 * write then binds a Magnetometer's fields to numbered placeholders inside a transaction. Every
 * read binds its arguments to a pooled query and resolves column positions by name. It then copies
 * each cursor row into a new Magnetometer, passing the sources column through one shared converter
 * instance. Each statement and cursor is released or closed in a finally block, so a thrown
 * exception still hands it back for reuse.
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
 * Holds no per-call state beyond the fields set in the constructor, so one instance can serve
 * repeated calls against the same database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MagnetometerDao_Impl implements MagnetometerDao {
  // The database every method queries and whose transactions the write methods begin, mark
  // successful and end.
  private final RoomDatabase __db;

  // Created once in the constructor and reused by every insert; it owns both the INSERT text and
  // the mapping from fields to placeholders.
  private final EntityInsertionAdapter<Magnetometer> __insertionAdapterOfMagnetometer;

  // One converter instance serves the insert binding and all four list reads, so encoding and
  // decoding of sources always go through the same object.
  private final SensorStampSourcesTypeConverters __sensorStampSourcesTypeConverters = new SensorStampSourcesTypeConverters();

  // Compiled once on first acquire and reused; acquire and release must be paired, or later calls
  // cannot reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteMagnetometerBeforeTime;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only stores the database and builds the adapter and statements; no SQL runs until a method is
  // called.
  public MagnetometerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMagnetometer = new EntityInsertionAdapter<Magnetometer>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes the bind indexes 1 to 15 below, so adding a field means changing
        // both in step. nullif turns an id of 0 into NULL so SQLite picks a fresh id. OR IGNORE
        // skips a conflicting row instead of throwing.
        return "INSERT OR IGNORE INTO `Magnetometer` (`id`,`x`,`y`,`z`,`date`,`timeZoneMinutes`,`networkType`,`isWifiEnabled`,`isDataEnabled`,`isLocationServicesEnabled`,`hasFinePermissions`,`hasCoarsePermissions`,`isOnPowerSaveMode`,`time`,`sources`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Magnetometer value) {
        // An id of 0 from a new object becomes NULL through nullif, and the database then assigns
        // the next id. A nonzero id is stored as given.
        stmt.bindLong(1, value.id);
        stmt.bindDouble(2, value.x);
        stmt.bindDouble(3, value.y);
        stmt.bindDouble(4, value.z);
        // A null date is stored as SQL NULL rather than failing the bind, and the read methods
        // turn NULL back into null.
        if (value.date == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.date);
        }
        // The int is widened to long for binding; negative minute offsets are stored as they are.
        stmt.bindLong(6, value.timeZoneMinutes);
        if (value.networkType == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.networkType);
        }
        final int _tmp;
        // Booleans are stored as 1 or 0; the readers treat any nonzero value as true.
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
        // This is the column that the deletes and the time-filtered reads compare against.
        stmt.bindLong(14, value.time);
        final String _tmp_6;
        // Whatever string the converter returns for the list is stored. A null result becomes SQL
        // NULL, and on read that NULL is handed back to the converter.
        _tmp_6 = __sensorStampSourcesTypeConverters.someObjectListToString(value.sources);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_6);
        }
      }
    };
    this.__preparedStmtOfDeleteMagnetometerBeforeTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Inclusive bound: with time 1000, rows at 999 and 1000 go and a row at 1001 stays.
        final String _query = "DELETE FROM magnetometer WHERE time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM magnetometer";
        return _query;
      }
    };
  }

  // Runs the insert in its own transaction and returns the new row id. When OR IGNORE skips the
  // row, SQLite reports no insert and the id returned is -1.
  @Override
  public long insertMagnetometer(final Magnetometer magnetometer) {
    // Room rejects this blocking call when it is made inside a suspending transaction, before any
    // database work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfMagnetometer.insertAndReturnId(magnetometer);
      // Marks the work as committed; without this, endTransaction below would roll the insert
      // back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs whether or not the insert threw, so the transaction is always closed; on failure the
      // insert is undone.
      __db.endTransaction();
    }
  }

  // Returns how many rows were deleted. For example, with rows at 500, 1000 and 1500, a call with
  // 1000 returns 2.
  @Override
  public int deleteMagnetometerBeforeTime(final long time) {
    __db.assertNotSuspendingTransaction();
    // Hands out the shared compiled statement, so it must be bound freshly on every call before
    // use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMagnetometerBeforeTime.acquire();
    int _argIndex = 1;
    // The time is bound on each call because the statement is reused and may still hold the
    // previous call's value.
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      // Yields the count of rows changed, which becomes the method's result, 0 when nothing
      // matched.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement goes back to the shared holder only after the transaction has ended, so the
      // next caller can reuse it.
      __preparedStmtOfDeleteMagnetometerBeforeTime.release(_stmt);
    }
  }

  // Empties the table in one transaction and returns the number of rows removed, 0 for an empty
  // table.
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

  // Loads every row into memory in whatever order SQLite scans them; no ORDER BY is applied.
  @Override
  public List<Magnetometer> findAllMagnetometers() {
    final String _sql = "SELECT * FROM magnetometer";
    // Takes a pooled query object sized for zero arguments; it is handed back in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the read outside any explicit transaction and returns a cursor that must be closed,
    // which the finally block does.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A column missing from the
      // result throws here instead of silently reading the wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final int _cursorIndexOfZ = CursorUtil.getColumnIndexOrThrow(_cursor, "z");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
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
      // Presized to the cursor's row count, so adding every row never needs to grow the list.
      final List<Magnetometer> _result = new ArrayList<Magnetometer>(_cursor.getCount());
      // Each step builds a fresh Magnetometer, so the returned objects share nothing with one
      // another.
      while(_cursor.moveToNext()) {
        final Magnetometer _item;
        _item = new Magnetometer();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.x = _cursor.getDouble(_cursorIndexOfX);
        _item.y = _cursor.getDouble(_cursorIndexOfY);
        _item.z = _cursor.getDouble(_cursorIndexOfZ);
        // Checked before reading because getString on a NULL column is not used here; the field is
        // set to null explicitly instead.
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
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWifiEnabled);
        // Any stored nonzero value reads back as true, for example 1 or 2, and only 0 gives false.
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
        // A NULL sources column is passed to the converter as null rather than skipped, so the
        // converter decides what the field holds then.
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
      // The cursor is closed before the query object is released, and both steps run even if
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns at most limit rows with the same mapping as findAllMagnetometers. There is no ORDER
  // BY, so the rows kept are the first ones SQLite yields.
  @Override
  public List<Magnetometer> findAllMagnetometersWithLimit(final int limit) {
    final String _sql = "SELECT * FROM magnetometer LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // SQLite treats a limit of 0 as no rows and a negative limit as no cap. For example, -1
    // returns the whole table, and 0 returns an empty list.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final int _cursorIndexOfZ = CursorUtil.getColumnIndexOrThrow(_cursor, "z");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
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
      // Even with a large limit, the list is sized from the rows actually returned, not from
      // limit.
      final List<Magnetometer> _result = new ArrayList<Magnetometer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Magnetometer _item;
        _item = new Magnetometer();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.x = _cursor.getDouble(_cursorIndexOfX);
        _item.y = _cursor.getDouble(_cursorIndexOfY);
        _item.z = _cursor.getDouble(_cursorIndexOfZ);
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

  // Returns rows whose time is at or after the argument, 1000 inclusive, so it overlaps
  // deleteMagnetometerBeforeTime at exactly that value.
  @Override
  public List<Magnetometer> getMagnetometersAfterTime(final long time) {
    final String _sql = "SELECT * FROM magnetometer WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A single long argument fills the one placeholder; the query object is acquired with a count
    // of 1 to match.
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final int _cursorIndexOfZ = CursorUtil.getColumnIndexOrThrow(_cursor, "z");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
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
      // An empty result gives an empty list, not null.
      final List<Magnetometer> _result = new ArrayList<Magnetometer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Magnetometer _item;
        _item = new Magnetometer();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.x = _cursor.getDouble(_cursorIndexOfX);
        _item.y = _cursor.getDouble(_cursorIndexOfY);
        _item.z = _cursor.getDouble(_cursorIndexOfZ);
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

  // Returns up to limit rows with time at or after the argument; the parameter order is the
  // reverse of the placeholder order in the SQL.
  @Override
  public List<Magnetometer> getMagnetometersAfterTimeWithLimit(final int limit, final long time) {
    final String _sql = "SELECT * FROM magnetometer WHERE time >= ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // time fills the first placeholder and limit the second, matching the SQL text rather than the
    // method signature. Swapping these would filter by the limit value and cap by the time.
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final int _cursorIndexOfZ = CursorUtil.getColumnIndexOrThrow(_cursor, "z");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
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
      // For example, with rows at 900, 1000 and 1100 and a call of (1, 1000), the cursor holds one
      // row from 1000 or 1100, since no ordering is given.
      final List<Magnetometer> _result = new ArrayList<Magnetometer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Magnetometer _item;
        _item = new Magnetometer();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.x = _cursor.getDouble(_cursorIndexOfX);
        _item.y = _cursor.getDouble(_cursorIndexOfY);
        _item.z = _cursor.getDouble(_cursorIndexOfZ);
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

  // Counts all rows. It equals the size of the list findAllMagnetometers would return at the same
  // moment.
  @Override
  public int findAllMagnetometerCount() {
    final String _sql = "SELECT COUNT(*) FROM magnetometer";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields exactly one row, even for an empty table, where the count is 0; the else
      // branch only guards against a cursor with no rows.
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

  // Counts rows with time at or after the argument. For the same time, this equals the size of
  // getMagnetometersAfterTime's list.
  @Override
  public int getMagnetometerAfterTimeCount(final long time) {
    final String _sql = "SELECT COUNT(*) FROM magnetometer WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // Column 0 is the only column, the COUNT(*) value, read as an int.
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

  // Returns an empty list because the only converter used is built directly in a field above, so
  // none has to be supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
