/*
 * Stores and reads ExpiredResponse rows through a RoomDatabase that is fixed at construction. The
 * insert adapter and the bulk-delete statement are built once in the constructor and reused on
 * every call. Each write runs between beginTransaction and endTransaction, so a thrown error rolls
 * it back. Each of the two queries takes a pooled RoomSQLiteQuery, maps every cursor row to an
 * ExpiredResponse by column name, and closes the cursor and releases the query in its finally
 * block.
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

public final class ExpiredResponsesDao_Impl implements ExpiredResponsesDao {
  private final RoomDatabase __db;

  /**
   * Compiles the INSERT once and rebinds it for each entity; every insertExpiredResponse call
   * shares it.
   */
  private final EntityInsertionAdapter<ExpiredResponse> __insertionAdapterOfExpiredResponse;

  /**
   * Reusable DELETE statement; each acquire must be paired with a release so it can be handed out
   * again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ExpiredResponsesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExpiredResponse = new EntityInsertionAdapter<ExpiredResponse>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id; any other id is
        // kept, e.g. id 7 is inserted as 7. OR IGNORE skips a row that breaks a constraint, such
        // as an existing id, without raising an error.
        return "INSERT OR IGNORE INTO `ExpiredResponse` (`id`,`studyId`,`surveyId`,`triggerId`,`geofenceId`,`triggerIndex`,`triggerInstanceIndex`,`timeZoneMinutes`,`expiryTimestamp`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ExpiredResponse value) {
        // Placeholder numbers follow the column order in the query above, so reordering either one
        // breaks the mapping.
        stmt.bindLong(1, value.id);
        // String fields may be null, and a null needs bindNull instead of bindString.
        if (value.studyId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.studyId);
        }
        if (value.surveyId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.surveyId);
        }
        if (value.triggerId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.triggerId);
        }
        if (value.geofenceId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.geofenceId);
        }
        stmt.bindLong(6, value.triggerIndex);
        stmt.bindLong(7, value.triggerInstanceIndex);
        stmt.bindLong(8, value.timeZoneMinutes);
        stmt.bindLong(9, value.expiryTimestamp);
        stmt.bindLong(10, value.timestamp);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ExpiredResponse";
        return _query;
      }
    };
  }

  @Override
  public void insertExpiredResponse(final ExpiredResponse expiredResponse) {
    // Fails fast when called from inside a suspending transaction, before any work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfExpiredResponse.insert(expiredResponse);
      // Only a transaction marked successful is committed by endTransaction; if insert throws,
      // this line is skipped and the insert is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction begins so the finally block can release it after
    // endTransaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row; the affected-row count it returns is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ExpiredResponse> getExpiredResponsesForTrigger(final String triggerId) {
    final String _sql = "SELECT * FROM ExpiredResponse WHERE triggerId=?";
    // Pooled query with one argument slot; it must be released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null triggerId binds NULL, and because triggerId=NULL is never true in SQL, the result is
    // then an empty list.
    if (triggerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, triggerId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once, so the column order of SELECT * does not
      // matter; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "studyId");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyId");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
      final int _cursorIndexOfTriggerIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerIndex");
      final int _cursorIndexOfTriggerInstanceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerInstanceIndex");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfExpiryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryTimestamp");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // The list is presized from the row count, so an empty table yields an empty list rather
      // than null.
      final List<ExpiredResponse> _result = new ArrayList<ExpiredResponse>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ExpiredResponse _item;
        final String _tmpStudyId;
        if (_cursor.isNull(_cursorIndexOfStudyId)) {
          _tmpStudyId = null;
        } else {
          _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
        }
        final String _tmpTriggerId;
        if (_cursor.isNull(_cursorIndexOfTriggerId)) {
          _tmpTriggerId = null;
        } else {
          _tmpTriggerId = _cursor.getString(_cursorIndexOfTriggerId);
        }
        // studyId and triggerId are passed to the constructor; the remaining fields are set on the
        // instance afterwards.
        _item = new ExpiredResponse(_tmpStudyId,_tmpTriggerId);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _item.surveyId = null;
        } else {
          _item.surveyId = _cursor.getString(_cursorIndexOfSurveyId);
        }
        if (_cursor.isNull(_cursorIndexOfGeofenceId)) {
          _item.geofenceId = null;
        } else {
          _item.geofenceId = _cursor.getString(_cursorIndexOfGeofenceId);
        }
        _item.triggerIndex = _cursor.getInt(_cursorIndexOfTriggerIndex);
        _item.triggerInstanceIndex = _cursor.getInt(_cursorIndexOfTriggerInstanceIndex);
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.expiryTimestamp = _cursor.getLong(_cursorIndexOfExpiryTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when mapping throws, closing the cursor and returning the query to its pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ExpiredResponse> findAllExpiredResponses() {
    final String _sql = "SELECT * FROM ExpiredResponse";
    // The query has no arguments, so it is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "studyId");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyId");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
      final int _cursorIndexOfTriggerIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerIndex");
      final int _cursorIndexOfTriggerInstanceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerInstanceIndex");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfExpiryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryTimestamp");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<ExpiredResponse> _result = new ArrayList<ExpiredResponse>(_cursor.getCount());
      // Each row is mapped exactly as in getExpiredResponsesForTrigger.
      while(_cursor.moveToNext()) {
        final ExpiredResponse _item;
        final String _tmpStudyId;
        if (_cursor.isNull(_cursorIndexOfStudyId)) {
          _tmpStudyId = null;
        } else {
          _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
        }
        final String _tmpTriggerId;
        if (_cursor.isNull(_cursorIndexOfTriggerId)) {
          _tmpTriggerId = null;
        } else {
          _tmpTriggerId = _cursor.getString(_cursorIndexOfTriggerId);
        }
        _item = new ExpiredResponse(_tmpStudyId,_tmpTriggerId);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _item.surveyId = null;
        } else {
          _item.surveyId = _cursor.getString(_cursorIndexOfSurveyId);
        }
        if (_cursor.isNull(_cursorIndexOfGeofenceId)) {
          _item.geofenceId = null;
        } else {
          _item.geofenceId = _cursor.getString(_cursorIndexOfGeofenceId);
        }
        _item.triggerIndex = _cursor.getInt(_cursorIndexOfTriggerIndex);
        _item.triggerInstanceIndex = _cursor.getInt(_cursorIndexOfTriggerInstanceIndex);
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.expiryTimestamp = _cursor.getLong(_cursorIndexOfExpiryTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // These queries need no type converters, so the list is empty.
    return Collections.emptyList();
  }
}
