/*
 * Implements LinearAccelerometerDao on a Room database with one insert, two deletes, four row
 * queries and two count queries over the linearAccelerometer table. Writes run inside an explicit
 * transaction that commits only when the statement finishes without throwing, and they reuse
 * statements whose SQL is supplied in the constructor. Reads bind their arguments into a pooled
 * query, walk the cursor column by column into fresh LinearAccelerometer objects, and close the
 * cursor and return the query to the pool in a finally block. Booleans travel as 1/0 integers, and
 * the sources list travels as one string through a single converter instance shared by the insert
 * binder and every reader.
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
public final class LinearAccelerometerDao_Impl implements LinearAccelerometerDao {
    // Database that every statement and query here runs against; its transaction calls also
    // bracket each write.
    private final RoomDatabase __db;

    // Builds and binds the INSERT for one entity; created once and reused by every
    // insertLinearAccelerometer call.
    private final EntityInsertionAdapter<LinearAccelerometer> __insertionAdapterOfLinearAccelerometer;

    // Turns the sources list into its stored string and back; the same instance serves the insert
    // binder and all four row readers, so both directions must agree on one format.
    private final SensorStampSourcesTypeConverters __sensorStampSourcesTypeConverters = new SensorStampSourcesTypeConverters();

    // Reusable DELETE with one time argument; each use must acquire, bind, execute and then
    // release it so the next call can take it again.
    private final SharedSQLiteStatement __preparedStmtOfDeleteLinearAccelerometerBeforeTime;

    // Reusable DELETE with no arguments, acquired and released the same way as the time-based one.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // Only supplies SQL text through createQuery overrides; the constructor itself runs no SQL.
    public LinearAccelerometerDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLinearAccelerometer = new EntityInsertionAdapter<LinearAccelerometer>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE skips a row that breaks a table constraint instead of raising an
                // error. nullif(?, 0) stores an id of 0 as NULL, so an entity whose id was left at
                // 0 does not write a literal 0 key; id 7 stays 7.
                return "INSERT OR IGNORE INTO `LinearAccelerometer` (`id`,`x`,`y`,`z`,`date`,`timeZoneMinutes`,`networkType`,`isWifiEnabled`,`isDataEnabled`,`isLocationServicesEnabled`,`hasFinePermissions`,`hasCoarsePermissions`,`isOnPowerSaveMode`,`time`,`sources`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LinearAccelerometer value) {
                stmt.bindLong(1, value.id);
                stmt.bindDouble(2, value.x);
                stmt.bindDouble(3, value.y);
                stmt.bindDouble(4, value.z);
                // Nullable strings go through bindNull, because Android's bindString throws on a
                // null value.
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
                // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for
                // false. The readers turn the value back with != 0.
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
                final String _tmp_6;
                // The converter flattens the list into one string, and a null result is stored as
                // SQL NULL.
                _tmp_6 = __sensorStampSourcesTypeConverters.someObjectListToString(value.sources);
                if (_tmp_6 == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, _tmp_6);
                }
            }
        };
        // The delete is inclusive: with time 1000, rows at 999 and at 1000 are removed and a row
        // at 1001 stays.
        this.__preparedStmtOfDeleteLinearAccelerometerBeforeTime = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM linearAccelerometer WHERE time <= ?";
                return _query;
            }
        };
        // Removes every row but keeps the table.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM linearAccelerometer";
                return _query;
            }
        };
    }

    @Override
    public long insertLinearAccelerometer(final LinearAccelerometer linearAccelerometer) {
        // Room's guard that throws if this blocking call is made from inside a suspending
        // transaction.
        __db.assertNotSuspendingTransaction();
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // write back.
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfLinearAccelerometer.insertAndReturnId(linearAccelerometer);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // Runs on every path so that each beginTransaction is balanced and no transaction is
            // left open.
            __db.endTransaction();
        }
    }

    @Override
    public int deleteLinearAccelerometerBeforeTime(final long time) {
        __db.assertNotSuspendingTransaction();
        // Binding happens before the transaction starts and overwrites any argument left from an
        // earlier use of the shared statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLinearAccelerometerBeforeTime.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, time);
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            // Released after endTransaction so the statement is returned for reuse even when the
            // delete threw.
            __preparedStmtOfDeleteLinearAccelerometerBeforeTime.release(_stmt);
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
    public List<LinearAccelerometer> findAllLinearAccelerometers() {
        final String _sql = "SELECT * FROM linearAccelerometer";
        // Pooled query with zero arguments; the release in finally returns it to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false takes the cursor as it is rather than a copied one, and null passes no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop. A missing column
            // throws IllegalArgumentException rather than letting the loop read a wrong index.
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
            // Presized to the row count so that adding items never grows the backing array.
            final List<LinearAccelerometer> _result = new ArrayList<LinearAccelerometer>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LinearAccelerometer _item;
                _item = new LinearAccelerometer();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.x = _cursor.getDouble(_cursorIndexOfX);
                _item.y = _cursor.getDouble(_cursorIndexOfY);
                _item.z = _cursor.getDouble(_cursorIndexOfZ);
                // Nullable text columns are checked with isNull first, so a NULL comes back as a
                // null field.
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
                // Any nonzero value reads as true, so a stored 2 also gives true and only 0 gives
                // false.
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
                // A NULL sources column passes null to the converter, and the converter decides
                // which list that becomes.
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
            // Closing the cursor frees the native cursor, and releasing the statement returns the
            // query object to the pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<LinearAccelerometer> findAllLinearAccelerometersWithLimit(final int limit) {
        final String _sql = "SELECT * FROM linearAccelerometer LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The int limit is widened to long for binding.
        _statement.bindLong(_argIndex, limit);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Index lookup and row mapping repeat the full-table reader, so a column change must
            // be made in all four readers.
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
            final List<LinearAccelerometer> _result = new ArrayList<LinearAccelerometer>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LinearAccelerometer _item;
                _item = new LinearAccelerometer();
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
                // Same != 0 rule as the other readers: 0 is false and any other value is true.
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
                // The stored string goes back through the shared converter, so it depends on the
                // format the insert binder wrote.
                _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_6);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Cleanup in finally runs even if mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<LinearAccelerometer> getLinearAccelerometersAfterTime(final long startTime) {
        final String _sql = "SELECT * FROM linearAccelerometer WHERE time >= ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The only argument goes to position 1, the WHERE placeholder.
        _statement.bindLong(_argIndex, startTime);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column lookups match the other readers; a missing column throws before any row is
            // read.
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
            final List<LinearAccelerometer> _result = new ArrayList<LinearAccelerometer>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LinearAccelerometer _item;
                _item = new LinearAccelerometer();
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
                // Converts the stored sources string back into a list, in the same way as every
                // other reader.
                _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_6);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The pooled query is returned here on both normal and exceptional exit.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<LinearAccelerometer> getLinearAccelerometersAfterTimeWithLimit(final int limit, final long startTime) {
        final String _sql = "SELECT * FROM linearAccelerometer WHERE time >= ? LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // Arguments are bound by placeholder position, not by parameter order. startTime fills the
        // first ? in WHERE and limit fills the second in LIMIT, even though the method takes limit
        // first. Swapping them would filter on the limit value and cap the result at the time
        // value.
        int _argIndex = 1;
        _statement.bindLong(_argIndex, startTime);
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
            // The list is sized from the filtered and capped cursor, so it never holds more than
            // limit rows when limit is zero or more.
            final List<LinearAccelerometer> _result = new ArrayList<LinearAccelerometer>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LinearAccelerometer _item;
                _item = new LinearAccelerometer();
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
                // Same converter call as the other readers, so the sources format stays the same
                // everywhere.
                _item.sources = __sensorStampSourcesTypeConverters.stringToSomeObjectList(_tmp_6);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Cursor and pooled query are released in the same order as in the other readers.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int findAllLinearAccelerationCount() {
        final String _sql = "SELECT COUNT(*) FROM linearAccelerometer";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) yields one row even on an empty table, but an empty cursor still falls back
            // to 0 instead of throwing.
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
    public int getLinearAccelerationAfterTimeCount(final long startTime) {
        final String _sql = "SELECT COUNT(*) FROM linearAccelerometer WHERE time >= ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, startTime);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // Reads the single count column by position 0, because the result has no named entity
            // columns.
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

    // Returns an empty list: no converter classes have to be supplied to this DAO, because it
    // creates its own converter instance in a field.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
