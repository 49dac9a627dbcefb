/*
 * Implements AccelerometerDao on a RoomDatabase by mapping each Accelerometer to a fifteen-column
 * row and back. The insert and both deletes run in an explicit transaction that commits only when
 * setTransactionSuccessful is reached, so an exception rolls the write back. The delete statements
 * are built once in the constructor and borrowed on each call. Each read borrows a pooled
 * RoomSQLiteQuery, binds its arguments, walks the cursor and releases both in a finally block. One
 * converter instance serves the insert binding and every read, turning the sources list into its
 * text column and back.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AccelerometerDao_Impl implements AccelerometerDao {
  // Database that every call runs against; it supplies the transactions and statement compilation
  // used by the helpers below.
  private final RoomDatabase __db;

  // Owns the INSERT OR IGNORE statement and its bind order, both set in the constructor; its
  // column list and bind indices must stay in step.
  private final EntityInsertionAdapter<Accelerometer> __insertionAdapterOfAccelerometer;

  // Reusable compiled statement for the time-bounded delete; each acquire must be paired with a
  // release so that the next caller can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAccelerometerBeforeTime;

  // Follows the same acquire and release contract as above, for the unconditional delete.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Created directly here and shared by the insertion binding and all four list reads.
  private final SensorStampSourcesTypeConverters __sensorStampSourcesTypeConverters = new SensorStampSourcesTypeConverters();

  // Only wires up statement objects against __db; their SQL text is supplied through the
  // createQuery overrides.
  public AccelerometerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter supplies both the SQL text and the way an Accelerometer fills its
    // placeholders; insertAndReturnId below uses both.
    this.__insertionAdapterOfAccelerometer = new EntityInsertionAdapter<Accelerometer>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next rowid. For example, a
        // fresh Accelerometer with id 0 gets a new key, while id 7 is stored as 7, or skipped by
        // OR IGNORE if row 7 already exists.
        return "INSERT OR IGNORE INTO `Accelerometer` (`id`,`x`,`y`,`z`,`date`,`timeZoneMinutes`,`networkType`,`isWifiEnabled`,`isDataEnabled`,`isLocationServicesEnabled`,`hasFinePermissions`,`hasCoarsePermissions`,`isOnPowerSaveMode`,`time`,`sources`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Accelerometer value) {
        // Indices 1 to 15 follow the column list in createQuery; reordering one without the other
        // stores values in the wrong columns.
        stmt.bindLong(1, value.id);
        stmt.bindDouble(2, value.x);
        stmt.bindDouble(3, value.y);
        stmt.bindDouble(4, value.z);
        // Nullable string fields are bound as SQL NULL when null; primitive fields are always
        // bound directly.
        if (value.date == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.date);
        }
        // Integer fields are bound with bindLong and the three coordinates with bindDouble,
        // matching the getInt, getLong and getDouble calls used on read.
        stmt.bindLong(6, value.timeZoneMinutes);
        if (value.networkType == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.networkType);
        }
        // Booleans are stored as the integers 1 and 0; the reads below turn any non-zero value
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
        stmt.bindLong(14, value.time);
        // The sources list is flattened to text by the shared converter; a null result leaves the
        // column NULL.
        final String _tmp_6 = __sensorStampSourcesTypeConverters.someObjectListToString(value.sources);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_6);
        }
      }
    };
    this.__preparedStmtOfDeleteAccelerometerBeforeTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The placeholder is filled with timeFrom each time deleteAccelerometerBeforeTime borrows
        // this statement.
        final String _query = "DELETE FROM accelerometer WHERE time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There are no placeholders, so this statement runs unchanged on every call and needs no
        // binding.
        final String _query = "DELETE FROM accelerometer";
        return _query;
      }
    };
  }

  // Returns the new row id, or -1 when OR IGNORE skips the row because its id is already taken;
  // the transaction wraps only this one insert.
  @Override
  public long insertAccelerometer(final Accelerometer measure) {
    // Room's check, made by every DAO method here, that the call is not running inside a
    // suspending transaction context; it throws otherwise.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAccelerometer.insertAndReturnId(measure);
      // Marking success before endTransaction is what commits the insert; if insertAndReturnId
      // throws, this step is skipped and the finally block rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes rows with time <= timeFrom and returns how many were removed; for example, stored
  // times 100, 200 and 300 with timeFrom 200 delete two rows and return 2.
  @Override
  public int deleteAccelerometerBeforeTime(final long timeFrom) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAccelerometerBeforeTime.acquire();
    // Argument indices count from 1, following SQLite's placeholder numbering.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, timeFrom);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the DELETE changed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after endTransaction so that the statement is returned even when the delete
      // throws.
      __preparedStmtOfDeleteAccelerometerBeforeTime.release(_stmt);
    }
  }

  // Empties the table and returns the number of rows removed, which is 0 when the table was
  // already empty.
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // A transaction around a single statement still gives an all-or-nothing rollback in the
    // finally block if execution throws.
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

  // Loads every row into memory in one list; an empty table yields an empty list, never null.
  @Override
  public List<Accelerometer> findAllAccelerometers() {
    final String _sql = "SELECT * FROM accelerometer";
    // Zero is the number of bind arguments; the pooled query is handed back by release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false leaves the cursor uncopied, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop; a missing column throws here rather
      // than inside the loop.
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
      // Capacity is presized from the cursor's row count.
      final List<Accelerometer> _result = new ArrayList<Accelerometer>(_cursor.getCount());
      // moveToNext starts before the first row, so the loop visits each row once and goes straight
      // to return on an empty cursor.
      while(_cursor.moveToNext()) {
        final Accelerometer _item;
        _item = new Accelerometer();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.x = _cursor.getDouble(_cursorIndexOfX);
        _item.y = _cursor.getDouble(_cursorIndexOfY);
        _item.z = _cursor.getDouble(_cursorIndexOfZ);
        // Nullable text columns are tested with isNull, while numeric and boolean columns are read
        // straight into primitives.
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
        // time is read with getLong, matching bindLong on insert, so values beyond the int range
        // survive.
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfSources);
        }
        // The converter receives null when the column is NULL, and what it returns then decides
        // whether sources ends up null.
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_6);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned even if a column lookup or conversion throws.
      _cursor.close();
      // Releasing returns the RoomSQLiteQuery to Room's shared pool, so _statement must not be
      // used afterwards.
      _statement.release();
    }
  }

  // Returns at most limit rows with no ORDER BY, so SQLite decides which rows come back; a
  // negative limit means no bound, and 0 gives an empty list.
  @Override
  public List<Accelerometer> findAllAccelerometersWithLimit(final int limit) {
    final String _sql = "SELECT * FROM accelerometer LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column lookups and row mapping repeat findAllAccelerometers exactly; any change to
      // Accelerometer's columns has to be mirrored in all four list reads and in the insert
      // binding.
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
      final List<Accelerometer> _result = new ArrayList<Accelerometer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Accelerometer _item;
        _item = new Accelerometer();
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

  // Returns rows with time >= the argument; for example, stored times 100, 200 and 300 with time
  // 200 give the rows at 200 and 300, in no guaranteed order.
  @Override
  public List<Accelerometer> getAccelerometersAfterTime(final long time) {
    final String _sql = "SELECT * FROM accelerometer WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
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
      final List<Accelerometer> _result = new ArrayList<Accelerometer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Accelerometer _item;
        _item = new Accelerometer();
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

  // Filters by time first, then caps the result at limit; with stored times 100, 200 and 300, time
  // 150 and limit 1, one of the rows at 200 or 300 comes back, since the query has no ORDER BY.
  @Override
  public List<Accelerometer> getAccelerometersAfterTimeWithLimit(final int limit, final long time) {
    final String _sql = "SELECT * FROM accelerometer WHERE time >= ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Placeholder order in the SQL is time then limit, the reverse of the parameter list, so these
    // indices follow the SQL, not the signature.
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    // For example, time 150 and limit 10 bind 150 to index 1 and 10 to index 2.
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
      final List<Accelerometer> _result = new ArrayList<Accelerometer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Accelerometer _item;
        _item = new Accelerometer();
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

  // Counts rows in SQL without loading them, and returns 0 for an empty table.
  @Override
  public int findAllAccelerometersCount() {
    final String _sql = "SELECT COUNT(*) FROM accelerometer";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields exactly one row, so the else branch is only a fallback that keeps _result
      // assigned.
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

  // Counts the rows that getAccelerometersAfterTime would return for the same time, using the same
  // inclusive >= bound.
  @Override
  public int getAccelerometersAfterTimeCount(final long time) {
    final String _sql = "SELECT COUNT(*) FROM accelerometer WHERE time >= ?";
    // There is one bind argument; with time 200 and stored times 100, 200 and 300, the count is 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // Column 0 is the single COUNT(*) value, read as an int.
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

  // Reports no converters that must be supplied from outside; the one converter used here is
  // created in the field above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
