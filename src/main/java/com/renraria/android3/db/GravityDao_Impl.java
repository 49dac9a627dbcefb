/*
 * Implements GravityDao on top of a RoomDatabase, turning each Gravity record into a row of the
 * gravity table and back. Writes go through a reusable insert adapter or one of two shared delete
 * statements, each inside its own transaction that commits only after the statement succeeds.
 * Reads take a pooled query, bind any time or limit arguments, and copy each cursor row field by
 * field into a new Gravity. Booleans are stored as 1/0, and the sources list is stored as one
 * string through SensorStampSourcesTypeConverters. A single converter instance serves both insert
 * binding and every read, so both directions use the same encoding.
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
public final class GravityDao_Impl implements GravityDao {
  // The database every statement and query here runs against; it also owns the transactions opened
  // by the write methods.
  private final RoomDatabase __db;

  // Holds the insert statement and binds a Gravity's fifteen fields into it; it is built once in
  // the constructor and reused by every insertGravity call.
  private final EntityInsertionAdapter<Gravity> __insertionAdapterOfGravity;

  // One converter instance, shared by insert binding and all readers, that turns the sources list
  // into the string stored in the sources column and back.
  private final SensorStampSourcesTypeConverters __sensorStampSourcesTypeConverters = new SensorStampSourcesTypeConverters();

  // Reusable delete statement for the time-bounded purge; it must be acquired before use and
  // released after, as deleteGravityBeforeTime does.
  private final SharedSQLiteStatement __preparedStmtOfDeleteGravityBeforeTime;

  // Reusable statement that empties the whole table, acquired and released the same way by
  // deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Builds the insert adapter and both delete statements against the given database; no query is
  // run here.
  public GravityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGravity = new EntityInsertionAdapter<Gravity>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a row that breaks a uniqueness constraint instead of raising an error.
        // nullif(?, 0) sends an id of 0 as NULL, so a Gravity whose id was never set does not
        // store a literal 0 key. The order of this column list fixes the placeholder indexes used
        // in bind.
        return "INSERT OR IGNORE INTO `Gravity` (`id`,`x`,`y`,`z`,`date`,`timeZoneMinutes`,`networkType`,`isWifiEnabled`,`isDataEnabled`,`isLocationServicesEnabled`,`hasFinePermissions`,`hasCoarsePermissions`,`isOnPowerSaveMode`,`time`,`sources`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Gravity value) {
        stmt.bindLong(1, value.id);
        stmt.bindDouble(2, value.x);
        stmt.bindDouble(3, value.y);
        stmt.bindDouble(4, value.z);
        // A null string has to go through bindNull; only the non-null branch binds text.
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
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false; the
        // readers turn any non-zero value back into true.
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
        // The shared converter flattens the sources list into one string; if it returns null, the
        // column is stored as NULL.
        final String _tmp_6 = __sensorStampSourcesTypeConverters.someObjectListToString(value.sources);
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_6);
        }
      }
    };
    this.__preparedStmtOfDeleteGravityBeforeTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bound is inclusive, so a row whose time equals the argument is deleted too: deleting
        // with 1000 removes rows at 999 and 1000 and keeps 1001.
        final String _query = "DELETE FROM gravity WHERE time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row in the table is removed.
        final String _query = "DELETE FROM gravity";
        return _query;
      }
    };
  }

  @Override
  public long insertGravity(final Gravity gravity) {
    // Room check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfGravity.insertAndReturnId(gravity);
      // Marking success before endTransaction is what commits; if the insert throws, this line is
      // skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteGravityBeforeTime(final long time) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared statement; it must go back through release, which the finally block does
    // after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGravityBeforeTime.acquire();
    int _argIndex = 1;
    // Binding index 1 on every call replaces whatever value the previous caller left on the shared
    // statement.
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Release runs even when the delete throws, so later calls can reuse the statement.
      __preparedStmtOfDeleteGravityBeforeTime.release(_stmt);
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

  @Override
  public List<Gravity> findAllGravitys() {
    final String _sql = "SELECT * FROM gravity";
    // Takes a pooled query object with zero arguments; the finally block hands it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied first, and null means the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looks up each column's position by name once, before the row loop; a missing column throws
      // instead of reading the wrong data.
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
      // Sizes the list to the row count up front so it does not grow while filling.
      final List<Gravity> _result = new ArrayList<Gravity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Gravity _item;
        _item = new Gravity();
        // id is read as an int to match the int field, while insert binds it as a long.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.x = _cursor.getDouble(_cursorIndexOfX);
        _item.y = _cursor.getDouble(_cursorIndexOfY);
        _item.z = _cursor.getDouble(_cursorIndexOfZ);
        // Nullable text columns are checked with isNull and left null when the stored value is
        // NULL.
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
        // Any non-zero stored value reads back as true, the inverse of the 1/0 mapping used on
        // insert.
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
        // The converter rebuilds the sources list from its stored string and receives null when
        // the column is NULL.
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_6);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Gravity> findAllGravitysWithLimit(final int limit) {
    final String _sql = "SELECT * FROM gravity LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int limit is widened to a long for binding.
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
      final List<Gravity> _result = new ArrayList<Gravity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Gravity _item;
        _item = new Gravity();
        // Row mapping from here on mirrors findAllGravitys field for field, so a column change has
        // to be made in every read method.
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

  @Override
  public List<Gravity> getGravitysAfterTime(final long time) {
    final String _sql = "SELECT * FROM gravity WHERE time >= ?";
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
      final List<Gravity> _result = new ArrayList<Gravity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Gravity _item;
        _item = new Gravity();
        // Same field-by-field mapping as the other list queries.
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

  @Override
  public List<Gravity> getGravitysAfterTimeWithLimit(final int limit, final long time) {
    final String _sql = "SELECT * FROM gravity WHERE time >= ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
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
      final List<Gravity> _result = new ArrayList<Gravity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Gravity _item;
        _item = new Gravity();
        // Same field-by-field mapping as the other list queries.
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

  @Override
  public int findAllGravityCount() {
    final String _sql = "SELECT COUNT(*) FROM gravity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even for an empty table, reading 0 there; the else branch covers
      // only a cursor with no rows at all.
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

  @Override
  public int getGravityAfterTimeCount(final long time) {
    final String _sql = "SELECT COUNT(*) FROM gravity WHERE time >= ?";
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

  // Returns an empty list, so no converter instances have to be supplied from outside for this
  // class; the sources converter is constructed by the field above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
