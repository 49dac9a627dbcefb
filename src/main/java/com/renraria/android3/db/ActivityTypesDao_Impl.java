/*
 * Stores and reads ActivityTypes rows in a Room database through one insert, two deletes, four
 * list queries and two counts. Each row maps to 19 columns. Boolean fields are written as 1 or 0
 * and read back as non-zero. Nullable strings are bound as NULL when absent, and the sources list
 * passes through one converter instance that the write and read paths share. Writes run inside a
 * database transaction that commits only after the statement has run, while reads run a pooled
 * query outside a transaction and copy each cursor row into a new object. Shared statements and
 * pooled queries are released in finally blocks, so they go back to their pools even when a call
 * throws.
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
 * The sources converter is built inside this class rather than supplied by the database, which is
 * why getRequiredConverters at the bottom reports no external converters.
 */
@SuppressWarnings("unchecked")
public final class ActivityTypesDao_Impl implements ActivityTypesDao {
  /**
   * Database handle used by every method for transactions, statement compilation and queries; each
   * public method first asserts that it is not running inside a suspending (coroutine)
   * transaction, so calling one from such a transaction throws instead of blocking it.
   */
  private final RoomDatabase __db;

  /**
   * Reusable insert helper: it holds one compiled INSERT statement and fills its 19 placeholders
   * from an ActivityTypes object on every insert.
   */
  private final EntityInsertionAdapter<ActivityTypes> __insertionAdapterOfActivityTypes;

  /**
   * Single converter instance shared by the insert binding (list to string) and all four list
   * queries (string to list), so the stored text format and the parsed format come from the same
   * object.
   */
  private final SensorStampSourcesTypeConverters __sensorStampSourcesTypeConverters = new SensorStampSourcesTypeConverters();

  /**
   * Compiled lazily on first acquire and then reused; each caller must acquire it, bind, execute
   * and release it, and the release lets the next caller reuse the same compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteActivityTypesBeforeTime;

  /**
   * Same acquire and release cycle as the time-based delete, but with no placeholders to bind.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only builds the adapter and the two shared statements; no SQL runs here, because each
   * createQuery is called only when its statement is first compiled.
   */
  public ActivityTypesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfActivityTypes = new EntityInsertionAdapter<ActivityTypes>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, so an object whose id was never set lets
        // SQLite assign the key, while an id such as 7 is stored as given. OR IGNORE skips a row
        // that would break a table constraint instead of raising an error. The table name differs
        // in case from the other queries, which SQLite accepts because table names are
        // case-insensitive.
        return "INSERT OR IGNORE INTO `ActivityTypes` (`id`,`stationary`,`walking`,`running`,`automotive`,`cycling`,`unknown`,`date`,`timeZoneMinutes`,`accuracy`,`networkType`,`isWifiEnabled`,`isDataEnabled`,`isLocationServicesEnabled`,`hasFinePermissions`,`hasCoarsePermissions`,`isOnPowerSaveMode`,`time`,`sources`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActivityTypes value) {
        // Placeholder indexes must follow the column order in the INSERT text exactly; moving a
        // column there without renumbering these binds would store values in the wrong columns.
        // The id is bound raw here and the SQL decides whether 0 becomes NULL.
        stmt.bindLong(1, value.id);
        // SQLite has no boolean type, so each flag is stored as an integer: true binds 1, false
        // binds 0, and the read side turns any non-zero value back into true.
        final int _tmp = value.stationary ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1 = value.walking ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2 = value.running ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final int _tmp_3 = value.automotive ? 1 : 0;
        stmt.bindLong(5, _tmp_3);
        final int _tmp_4 = value.cycling ? 1 : 0;
        stmt.bindLong(6, _tmp_4);
        final int _tmp_5 = value.unknown ? 1 : 0;
        stmt.bindLong(7, _tmp_5);
        // date may be null, and binding a null string directly is not allowed, so the null case
        // binds SQL NULL explicitly.
        if (value.date == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.date);
        }
        // timeZoneMinutes and accuracy are bound with no null check, so they are always stored as
        // numbers.
        stmt.bindLong(9, value.timeZoneMinutes);
        stmt.bindLong(10, value.accuracy);
        // networkType follows the same null rule as date: absent means SQL NULL, never an empty
        // string.
        if (value.networkType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.networkType);
        }
        // Placeholders 12 to 17 hold six device-state flags, each reduced to 1 or 0 in the same
        // way as the activity flags.
        final int _tmp_6 = value.isWifiEnabled ? 1 : 0;
        stmt.bindLong(12, _tmp_6);
        final int _tmp_7 = value.isDataEnabled ? 1 : 0;
        stmt.bindLong(13, _tmp_7);
        final int _tmp_8 = value.isLocationServicesEnabled ? 1 : 0;
        stmt.bindLong(14, _tmp_8);
        final int _tmp_9 = value.hasFinePermissions ? 1 : 0;
        stmt.bindLong(15, _tmp_9);
        final int _tmp_10 = value.hasCoarsePermissions ? 1 : 0;
        stmt.bindLong(16, _tmp_10);
        final int _tmp_11 = value.isOnPowerSaveMode ? 1 : 0;
        stmt.bindLong(17, _tmp_11);
        // time goes into placeholder 18 and is the only column that the deletes, time filters and
        // counts compare against.
        stmt.bindLong(18, value.time);
        // The list is turned into one string for storage; if the converter returns null,
        // placeholder 19 becomes SQL NULL, and the read path later hands that null back to the
        // converter.
        final String _tmp_12 = __sensorStampSourcesTypeConverters.someObjectListToString(value.sources);
        if (_tmp_12 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_12);
        }
      }
    };
    // Deletes rows at or before the bound time, inclusive: with 1000 bound, rows with time 999 and
    // 1000 are removed and a row with time 1001 stays.
    this.__preparedStmtOfDeleteActivityTypesBeforeTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM activityTypes WHERE time <= ?";
        return _query;
      }
    };
    // Deletes every row; with no WHERE clause there is nothing to bind.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM activityTypes";
        return _query;
      }
    };
  }

  /**
   * Inserts one row and returns the id reported for it.
   */
  @Override
  public long insertActivityTypes(final ActivityTypes activityTypes) {
    // The assertion comes before the transaction opens, so a misuse fails without leaving a
    // transaction open.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id. When OR IGNORE skips the row, Android's insert call reports -1
      // instead, so callers can tell a skipped insert from a stored one.
      long _result = __insertionAdapterOfActivityTypes.insertAndReturnId(activityTypes);
      // Marking the transaction successful before it ends is what makes endTransaction commit. If
      // the insert throws, this line is skipped and the finally block rolls the transaction back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns how many rows the inclusive time <= bound removed; 0 means nothing matched.
   */
  @Override
  public int deleteActivityTypesBeforeTime(final long time) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction begins, and it must be
    // released on every path, which the finally block does.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteActivityTypesBeforeTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows changed, which becomes the method result.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The release comes after endTransaction in the same finally block, so the statement returns
      // to its holder even if the delete threw.
      __preparedStmtOfDeleteActivityTypesBeforeTime.release(_stmt);
    }
  }

  /**
   * Returns the number of rows removed, which is 0 on an already empty table.
   */
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Runs in its own transaction like the other writes, so a failure part way leaves the table
      // unchanged.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Loads every row into memory at once. The query has no ORDER BY, so the list order is whatever
   * SQLite returns.
   */
  @Override
  public List<ActivityTypes> findAllActivityTypes() {
    final String _sql = "SELECT * FROM activityTypes";
    // Pooled query object with zero arguments; it must be released after use, which the finally
    // block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query runs outside a transaction, with no cancellation signal, and yields a cursor that
    // must be closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per call, before any row is read; if a column
      // is missing from the table, the lookup throws, so a schema mismatch fails at once rather
      // than filling objects with wrong fields.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStationary = CursorUtil.getColumnIndexOrThrow(_cursor, "stationary");
      final int _cursorIndexOfWalking = CursorUtil.getColumnIndexOrThrow(_cursor, "walking");
      final int _cursorIndexOfRunning = CursorUtil.getColumnIndexOrThrow(_cursor, "running");
      final int _cursorIndexOfAutomotive = CursorUtil.getColumnIndexOrThrow(_cursor, "automotive");
      final int _cursorIndexOfCycling = CursorUtil.getColumnIndexOrThrow(_cursor, "cycling");
      final int _cursorIndexOfUnknown = CursorUtil.getColumnIndexOrThrow(_cursor, "unknown");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      // The list is sized to the cursor's row count, so it does not grow while rows are added.
      final List<ActivityTypes> _result = new ArrayList<ActivityTypes>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ActivityTypes _item;
        _item = new ActivityTypes();
        // id is read with getInt, although it was bound with bindLong on insert.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStationary);
        // Any non-zero stored value means true: a stored 1 gives true and a stored 0 gives false.
        _item.stationary = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWalking);
        _item.walking = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRunning);
        _item.running = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAutomotive);
        _item.automotive = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCycling);
        _item.cycling = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfUnknown);
        _item.unknown = _tmp_5 != 0;
        // The explicit null check keeps SQL NULL as a Java null, matching how the insert path
        // wrote a missing date.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.accuracy = _cursor.getInt(_cursorIndexOfAccuracy);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsWifiEnabled);
        _item.isWifiEnabled = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsDataEnabled);
        _item.isDataEnabled = _tmp_7 != 0;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsLocationServicesEnabled);
        _item.isLocationServicesEnabled = _tmp_8 != 0;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfHasFinePermissions);
        _item.hasFinePermissions = _tmp_9 != 0;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfHasCoarsePermissions);
        _item.hasCoarsePermissions = _tmp_10 != 0;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIsOnPowerSaveMode);
        _item.isOnPowerSaveMode = _tmp_11 != 0;
        // time is read as a long, matching the bindLong on insert, so large millisecond-style
        // values keep their full range.
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        final String _tmp_12;
        // A NULL sources column is passed to the converter as null; what list comes back in that
        // case depends on the converter.
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfSources);
        }
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_12);
        // Each row becomes a new object, so callers get their own instances, unlinked to the
        // cursor.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, and both happen in finally, so a
      // parse error in the converter cannot leak either one.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same mapping as findAllActivityTypes, capped at limit rows. In SQLite, LIMIT 0 returns no rows
   * and a negative LIMIT sets no cap. With no ORDER BY, the query does not fix which rows fall
   * inside the cap.
   */
  @Override
  public List<ActivityTypes> findAllActivityTypesWithLimit(final int limit) {
    final String _sql = "SELECT * FROM activityTypes LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound as a long at the only placeholder; the query object was acquired with an
    // argument count of 1 to match.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column lookups and the row loop below repeat the full-table read exactly, so any mapping
      // change has to be made in all four list queries.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStationary = CursorUtil.getColumnIndexOrThrow(_cursor, "stationary");
      final int _cursorIndexOfWalking = CursorUtil.getColumnIndexOrThrow(_cursor, "walking");
      final int _cursorIndexOfRunning = CursorUtil.getColumnIndexOrThrow(_cursor, "running");
      final int _cursorIndexOfAutomotive = CursorUtil.getColumnIndexOrThrow(_cursor, "automotive");
      final int _cursorIndexOfCycling = CursorUtil.getColumnIndexOrThrow(_cursor, "cycling");
      final int _cursorIndexOfUnknown = CursorUtil.getColumnIndexOrThrow(_cursor, "unknown");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<ActivityTypes> _result = new ArrayList<ActivityTypes>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ActivityTypes _item;
        _item = new ActivityTypes();
        // Same field-by-field copy as the full-table read; flags compare against 0 and the
        // nullable strings keep NULL as null.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStationary);
        _item.stationary = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWalking);
        _item.walking = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRunning);
        _item.running = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAutomotive);
        _item.automotive = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCycling);
        _item.cycling = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfUnknown);
        _item.unknown = _tmp_5 != 0;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.accuracy = _cursor.getInt(_cursorIndexOfAccuracy);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsWifiEnabled);
        _item.isWifiEnabled = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsDataEnabled);
        _item.isDataEnabled = _tmp_7 != 0;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsLocationServicesEnabled);
        _item.isLocationServicesEnabled = _tmp_8 != 0;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfHasFinePermissions);
        _item.hasFinePermissions = _tmp_9 != 0;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfHasCoarsePermissions);
        _item.hasCoarsePermissions = _tmp_10 != 0;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIsOnPowerSaveMode);
        _item.isOnPowerSaveMode = _tmp_11 != 0;
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfSources);
        }
        // The same shared converter instance rebuilds the sources list for this query.
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_12);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Released in finally, as in every read, so an early throw still returns the pooled query.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows whose time is at or after the bound value, inclusive: with 1000 bound, rows with
   * time 1000 and 1001 are returned and 999 is not.
   */
  @Override
  public List<ActivityTypes> getActivityTypesAfterTime(final long time) {
    final String _sql = "SELECT * FROM activityTypes WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The only placeholder gets the time bound; rows with equal time are included because of the
    // >= comparison.
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column mapping is the same as the other list queries; only the WHERE filter differs.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStationary = CursorUtil.getColumnIndexOrThrow(_cursor, "stationary");
      final int _cursorIndexOfWalking = CursorUtil.getColumnIndexOrThrow(_cursor, "walking");
      final int _cursorIndexOfRunning = CursorUtil.getColumnIndexOrThrow(_cursor, "running");
      final int _cursorIndexOfAutomotive = CursorUtil.getColumnIndexOrThrow(_cursor, "automotive");
      final int _cursorIndexOfCycling = CursorUtil.getColumnIndexOrThrow(_cursor, "cycling");
      final int _cursorIndexOfUnknown = CursorUtil.getColumnIndexOrThrow(_cursor, "unknown");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<ActivityTypes> _result = new ArrayList<ActivityTypes>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ActivityTypes _item;
        _item = new ActivityTypes();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStationary);
        _item.stationary = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWalking);
        _item.walking = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRunning);
        _item.running = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAutomotive);
        _item.automotive = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCycling);
        _item.cycling = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfUnknown);
        _item.unknown = _tmp_5 != 0;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.accuracy = _cursor.getInt(_cursorIndexOfAccuracy);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsWifiEnabled);
        _item.isWifiEnabled = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsDataEnabled);
        _item.isDataEnabled = _tmp_7 != 0;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsLocationServicesEnabled);
        _item.isLocationServicesEnabled = _tmp_8 != 0;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfHasFinePermissions);
        _item.hasFinePermissions = _tmp_9 != 0;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfHasCoarsePermissions);
        _item.hasCoarsePermissions = _tmp_10 != 0;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIsOnPowerSaveMode);
        _item.isOnPowerSaveMode = _tmp_11 != 0;
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfSources);
        }
        // The converter runs once per matching row, so its cost grows with the number of rows the
        // filter keeps.
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_12);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Combines the inclusive time filter with a row cap; the parameter order differs from the
   * placeholder order in the SQL.
   */
  @Override
  public List<ActivityTypes> getActivityTypesAfterTimeWithLimit(final int limit, final long time) {
    final String _sql = "SELECT * FROM activityTypes WHERE time >= ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Binding follows the SQL text, not the Java parameter order. The time goes to placeholder 1
    // and the limit to 2, so a call with limit 10 and time 5000 runs time >= 5000 LIMIT 10.
    // Swapping these indexes would filter by the limit value instead.
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // From here on, the row mapping is the same as in the other list queries.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStationary = CursorUtil.getColumnIndexOrThrow(_cursor, "stationary");
      final int _cursorIndexOfWalking = CursorUtil.getColumnIndexOrThrow(_cursor, "walking");
      final int _cursorIndexOfRunning = CursorUtil.getColumnIndexOrThrow(_cursor, "running");
      final int _cursorIndexOfAutomotive = CursorUtil.getColumnIndexOrThrow(_cursor, "automotive");
      final int _cursorIndexOfCycling = CursorUtil.getColumnIndexOrThrow(_cursor, "cycling");
      final int _cursorIndexOfUnknown = CursorUtil.getColumnIndexOrThrow(_cursor, "unknown");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfIsWifiEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isWifiEnabled");
      final int _cursorIndexOfIsDataEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDataEnabled");
      final int _cursorIndexOfIsLocationServicesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocationServicesEnabled");
      final int _cursorIndexOfHasFinePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFinePermissions");
      final int _cursorIndexOfHasCoarsePermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCoarsePermissions");
      final int _cursorIndexOfIsOnPowerSaveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnPowerSaveMode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSources = CursorUtil.getColumnIndexOrThrow(_cursor, "sources");
      final List<ActivityTypes> _result = new ArrayList<ActivityTypes>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ActivityTypes _item;
        _item = new ActivityTypes();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStationary);
        _item.stationary = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWalking);
        _item.walking = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRunning);
        _item.running = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAutomotive);
        _item.automotive = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCycling);
        _item.cycling = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfUnknown);
        _item.unknown = _tmp_5 != 0;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.accuracy = _cursor.getInt(_cursorIndexOfAccuracy);
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _item.networkType = null;
        } else {
          _item.networkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsWifiEnabled);
        _item.isWifiEnabled = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsDataEnabled);
        _item.isDataEnabled = _tmp_7 != 0;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsLocationServicesEnabled);
        _item.isLocationServicesEnabled = _tmp_8 != 0;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfHasFinePermissions);
        _item.hasFinePermissions = _tmp_9 != 0;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfHasCoarsePermissions);
        _item.hasCoarsePermissions = _tmp_10 != 0;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIsOnPowerSaveMode);
        _item.isOnPowerSaveMode = _tmp_11 != 0;
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfSources)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfSources);
        }
        // Each kept row's sources string is converted back into a list with the shared converter.
        _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_12);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts all rows without loading them, which is cheaper than taking the size of
   * findAllActivityTypes.
   */
  @Override
  public int findAllActivityTypesCount() {
    final String _sql = "SELECT COUNT(*) FROM activityTypes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even on an empty table (value 0). The else branch returning 0
      // covers a cursor with no rows at all.
      if(_cursor.moveToFirst()) {
        // Column 0 is read by position because the COUNT(*) result has no mapped column name.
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
   * Counts rows with time at or after the bound value, using the same inclusive >= as
   * getActivityTypesAfterTime, so with no writes in between the two agree: the count equals that
   * list's size.
   */
  @Override
  public int getActivityTypesAfterTimeCount(final long time) {
    final String _sql = "SELECT COUNT(*) FROM activityTypes WHERE time >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The time is bound as a long at the single placeholder, matching the argument count given at
    // acquire.
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // Falls back to 0 if the cursor has no first row, as in the full count.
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

  /**
   * Returns an empty list because this class creates its own converter and needs none supplied
   * from outside.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
