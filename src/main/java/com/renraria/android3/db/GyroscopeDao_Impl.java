/*
 * Maps Gyroscope rows to and from SQLite for the GyroscopeDao interface: one insert, two deletes,
 * four row queries and two counts. Writes use statements prepared once per instance: an insertion
 * adapter for the insert and two SharedSQLiteStatement objects for the deletes. Each write runs in
 * its own transaction. Reads acquire a pooled RoomSQLiteQuery, bind arguments, walk a Cursor and
 * release both in finally. The insert's bind order and every read loop's column-to-field mapping
 * must agree on the same fifteen columns, with booleans held as 0/1 integers and sources held as
 * text produced by SensorStampSourcesTypeConverters.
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
 * Every DAO method here is blocking and runs on the caller's thread, and each first calls
 * assertNotSuspendingTransaction to guard against being run inside a suspending transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GyroscopeDao_Impl implements GyroscopeDao {
  // Database that every statement and query runs against; it also supplies the begin,
  // mark-successful and end calls that wrap each write.
  private final RoomDatabase db;

  // Built once and reused for every insertGyroscope call; its column list fixes the positions that
  // bind must fill.
  private final EntityInsertionAdapter<Gyroscope> insertionAdapterOfGyroscope;

  // Reusable DELETE statement; each use acquires it and releases it in finally so later calls can
  // share it.
  private final SharedSQLiteStatement preparedStmtOfDeleteGyroscopeBeforeTime;

  // Reusable statement for clearing the table, shared across deleteAll calls in the same acquire
  // and release pattern.
  private final SharedSQLiteStatement preparedStmtOfDeleteAll;

  // One instance serves both directions: list to string in bind, and string to list in each read
  // loop.
  private final SensorStampSourcesTypeConverters __sensorStampSourcesTypeConverters = new SensorStampSourcesTypeConverters();

  // Creates the three write helpers, each tied to __db, with its SQL text coming from its
  // createQuery override.
  public GyroscopeDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfGyroscope = new EntityInsertionAdapter<Gyroscope>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR IGNORE makes a conflicting insert, such as one with an id already in the
        // table, skip without throwing. nullif(?, 0) turns an id of 0 into NULL so SQLite assigns
        // the next row id. A Gyroscope with id 0 gets a fresh id, while one with id 7 is stored as
        // 7, or dropped if row 7 already exists.
        return "INSERT OR IGNORE INTO `Gyroscope` (`id`,`x`,`y`,`z`,`date`,`timeZoneMinutes`,`networkType`,`isWifiEnabled`,`isDataEnabled`,`isLocationServicesEnabled`,`hasFinePermissions`,`hasCoarsePermissions`,`isOnPowerSaveMode`,`time`,`sources`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Positions 1 to 15 follow the column list in createQuery; reordering either side without
      // the other writes values into the wrong columns.
      @Override
      public void bind(SupportSQLiteStatement stmt, Gyroscope value) {
        stmt.bindLong(1, value.id);
        stmt.bindDouble(2, value.x);
        stmt.bindDouble(3, value.y);
        stmt.bindDouble(4, value.z);
        // Null strings go through bindNull, since bindString does not accept null; the read loops
        // turn SQL NULL back into Java null.
        if (value.date == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.date);
        }
        stmt.bindLong(6, value.timeZoneMinutes);
        if (value.networkType == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.networkType);
        }
        final int _tmp;
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false; the
        // read loops treat any nonzero value as true.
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
        // time is bound as a whole long; the range deletes, queries and counts all compare against
        // this stored value.
        stmt.bindLong(14, value.time);
        final String _tmp_6;
        // The list becomes a single text column; if the converter returns null, the column is
        // stored as SQL NULL.
        _tmp_6 = __sensorStampSourcesTypeConverters.someObjectListToString(value.sources);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_6);
        }
      }
    };
    this.preparedStmtOfDeleteGyroscopeBeforeTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bound is inclusive: a row whose time equals the argument is deleted too.
        final String _query = "DELETE FROM gyroscope WHERE time <= ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row is removed.
        final String _query = "DELETE FROM gyroscope";
        return _query;
      }
    };
  }

  // Returns the value from insertAndReturnId; when OR IGNORE skips a conflicting row, nothing is
  // written. The transaction commits only if setTransactionSuccessful is reached, so an exception
  // from bind or the insert is rolled back by endTransaction.
  @Override
  public long insertGyroscope(final Gyroscope gyroscope) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // insertAndReturnId acquires, binds, executes and releases the adapter's statement itself.
      long _result = insertionAdapterOfGyroscope.insertAndReturnId(gyroscope);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  // Deletes every row with time at or below the argument and returns how many were removed. With
  // rows at times 100, 200 and 300, a call with 200 removes two rows and returns 2.
  @Override
  public int deleteGyroscopeBeforeTime(final long time) {
    db.assertNotSuspendingTransaction();
    // The statement is released in finally, so it is handed back for reuse even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = preparedStmtOfDeleteGyroscopeBeforeTime.acquire();
    int _argIndex = 1;
    // SQLite placeholders are 1-based, so the only argument sits at index 1.
    _stmt.bindLong(_argIndex, time);
    db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the DELETE changed.
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
      preparedStmtOfDeleteGyroscopeBeforeTime.release(_stmt);
    }
  }

  // Follows the same pattern as the timed delete with no argument to bind; it returns the number
  // of rows removed, which is 0 on an empty table.
  @Override
  public int deleteAll() {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
    db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
      preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Loads the whole table into one list in memory. With no ORDER BY, the row order is whatever
  // SQLite returns. An empty table yields an empty list, not null.
  @Override
  public List<Gyroscope> findAllGyroscopes() {
    final String _sql = "SELECT * FROM gyroscope";
    // Acquires a pooled query object sized for zero arguments; release in finally returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // false asks for the cursor as it is rather than a copied one, and null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column indices are looked up by name once, before the loop; a missing column throws here
      // instead of yielding wrong values.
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
      // getCount presizes the list to the number of rows, so adding each row does not grow it.
      final List<Gyroscope> _result = new ArrayList<Gyroscope>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Gyroscope _item;
        _item = new Gyroscope();
        // The id column is read with getInt to match the int field.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.x = _cursor.getDouble(_cursorIndexOfX);
        _item.y = _cursor.getDouble(_cursorIndexOfY);
        _item.z = _cursor.getDouble(_cursorIndexOfZ);
        // Nullable text columns are checked with isNull first, so SQL NULL becomes Java null.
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
        // A NULL sources column passes null to the converter, so what such a row reads back as
        // depends on stringToSomeObjectList.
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
      // The cursor and the query are released even if the mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Binds the limit as the single argument. A limit of 0 returns an empty list and, in SQLite, a
  // negative limit removes the bound. Without ORDER BY, the SQL does not fix which rows the limit
  // keeps. The mapping loop repeats findAllGyroscopes column for column, so a schema change must
  // be applied to every copy.
  @Override
  public List<Gyroscope> findAllGyroscopesWithLimit(final int limit) {
    final String _sql = "SELECT * FROM gyroscope LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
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
      final List<Gyroscope> _result = new ArrayList<Gyroscope>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Gyroscope _item;
        _item = new Gyroscope();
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

  // Returns rows with time at or after the argument, inclusive: with rows at 100, 200 and 300, a
  // call with 200 returns the rows at 200 and 300. Because deleteGyroscopeBeforeTime is also
  // inclusive, a row at exactly the cut time matches both methods.
  @Override
  public List<Gyroscope> getGyroscopesAfterTime(final long time) {
    final String _sql = "SELECT * FROM gyroscope WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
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
      final List<Gyroscope> _result = new ArrayList<Gyroscope>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Gyroscope _item;
        _item = new Gyroscope();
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

  // The parameters arrive as (limit, time), but the SQL names time first, so time is bound at
  // index 1 and limit at index 2; swapping them would filter on the limit value. For example,
  // limit 2 and time 200 over rows at 100, 200, 300 and 400 yields two of the three rows at 200 or
  // later.
  @Override
  public List<Gyroscope> getGyroscopesAfterTimeWithLimit(final int limit, final long time) {
    final String _sql = "SELECT * FROM gyroscope WHERE time >= ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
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
      final List<Gyroscope> _result = new ArrayList<Gyroscope>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Gyroscope _item;
        _item = new Gyroscope();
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

  // COUNT(*) yields one row, so moveToFirst normally succeeds and getInt(0) reads the count, which
  // is 0 on an empty table; the false branch also returns 0 rather than failing.
  @Override
  public int findAllGyroscopeCount() {
    final String _sql = "SELECT COUNT(*) FROM gyroscope";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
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

  // Counts the rows getGyroscopesAfterTime would return, with the time bound inclusive; the two
  // results agree when no rows change between the calls.
  @Override
  public int getGyroscopeAfterTimeCount(final long time) {
    final String _sql = "SELECT COUNT(*) FROM gyroscope WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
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

  // Returns an empty list, so no converter has to be provided from outside; the one this class
  // uses is created in its own field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
