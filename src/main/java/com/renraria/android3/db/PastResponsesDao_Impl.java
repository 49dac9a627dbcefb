/*
 * Stores and reads PastResponse rows in a SQLite table through Room, offering one insert, two
 * deletes and six queries, all run against the RoomDatabase given to the constructor. Writes reuse
 * statements whose SQL is defined once in the constructor, and each write runs in its own
 * transaction that rolls back if execution throws. Reads take a pooled RoomSQLiteQuery, bind their
 * arguments, walk the cursor row by row into new PastResponse objects, and close the cursor and
 * release the query in a finally block. Flag columns travel as 1/0 integers, and
 * numberGroupResponse travels as text through one shared PastResponsesTypeConverters instance.
 */
package com.renraria.android3.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements PastResponsesDao with synchronous calls that block the caller until the SQL finishes;
 * each method first calls assertNotSuspendingTransaction, so none may be used while a suspending
 * Room transaction is in progress on that path.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PastResponsesDao_Impl implements PastResponsesDao {
  // Database that every statement and query runs against; the write methods also use it to begin,
  // mark and end their transactions.
  private final RoomDatabase __db;

  // Holds the INSERT statement and copies a PastResponse's fields into it; only insertPastResponse
  // uses it.
  private final EntityInsertionAdapter<PastResponse> __insertionAdapterOfPastResponse;

  // Reusable DELETE of every row, acquired and released around each deleteAll call so one
  // statement object serves all calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable DELETE filtered by study, with one placeholder that deletePastResponsesFromStudy
  // binds on each call.
  private final SharedSQLiteStatement __preparedStmtOfDeletePastResponsesFromStudy;

  // Single converter instance shared by the insert binding and every query, turning
  // numberGroupResponse between the in-memory field and the text kept in its column.
  private final PastResponsesTypeConverters __pastResponsesTypeConverters = new PastResponsesTypeConverters();

  // Defines the SQL of the insertion adapter and of both delete statements, each tied to the given
  // database; no statement runs here.
  public PastResponsesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPastResponse = new EntityInsertionAdapter<PastResponse>(__db) {
      @Override
      public String createQuery() {
        // The 19 listed columns must stay in the same order as bind indices 1 to 19 below, so
        // adding or moving a column means changing both together. OR IGNORE makes a row that
        // breaks a uniqueness constraint be skipped with no error, and nullif(?, 0) writes NULL
        // instead of an id of 0.
        return "INSERT OR IGNORE INTO `PastResponse` (`id`,`studyId`,`surveyId`,`triggerId`,`geofenceId`,`questionId`,`stringResponse`,`numberResponse`,`skipped`,`timeSkipped`,`conditionSkipped`,`triggerIndex`,`triggerInstanceIndex`,`timeZoneMinutes`,`fireTimestamp`,`surveyAnswerTimestamp`,`questionAnswerTimestamp`,`timestamp`,`numberGroupResponse`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 19 placeholders from one PastResponse; index 1 is the id, 2 to 7 the strings, 8
      // the number, 9 to 11 the flags, 12 to 18 the indices and timestamps, and 19 the converted
      // group response.
      @Override
      public void bind(SupportSQLiteStatement stmt, PastResponse value) {
        // The id is always bound as a number; the SQL's nullif then turns 0 into NULL, so an id of
        // 0 stores NULL while an id of 7 is written as 7.
        stmt.bindLong(1, value.id);
        // Nullable string fields at indices 2 to 7 each choose bindNull or bindString, so a null
        // field becomes a NULL column rather than text.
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
        if (value.questionId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.questionId);
        }
        if (value.stringResponse == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.stringResponse);
        }
        // numberResponse is a boxed value: null goes in as NULL, anything else as a floating-point
        // value through bindDouble.
        if (value.numberResponse == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.numberResponse);
        }
        // Three-state flag: a null Boolean stays NULL, true becomes 1 and false 0, and every query
        // below maps these back the same way.
        final Integer _tmp;
        if (value.skipped == null) {
          _tmp = null;
        } else {
          _tmp = value.skipped ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp);
        }
        // Same three-state mapping for timeSkipped, written to index 10.
        final Integer _tmp_1;
        if (value.timeSkipped == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.timeSkipped ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_1);
        }
        // Same three-state mapping for conditionSkipped, written to index 11.
        final Integer _tmp_2;
        if (value.conditionSkipped == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.conditionSkipped ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_2);
        }
        // Indices 12 to 18 are bound straight from the fields with bindLong and have no null
        // branch, so each inserted row gets a number in all seven of these columns.
        stmt.bindLong(12, value.triggerIndex);
        stmt.bindLong(13, value.triggerInstanceIndex);
        stmt.bindLong(14, value.timeZoneMinutes);
        stmt.bindLong(15, value.fireTimestamp);
        stmt.bindLong(16, value.surveyAnswerTimestamp);
        stmt.bindLong(17, value.questionAnswerTimestamp);
        stmt.bindLong(18, value.timestamp);
        // The converter's string is stored as text; if the converter returns null, the column is
        // written as NULL.
        final String _tmp_3;
        _tmp_3 = __pastResponsesTypeConverters.integerArrayToString(value.numberGroupResponse);
        if (_tmp_3 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_3);
        }
      }
    };
    // With no WHERE clause this removes every row of the table in one statement.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PastResponse";
        return _query;
      }
    };
    // Matches rows by exact studyId; the placeholder is filled in by deletePastResponsesFromStudy
    // before execution.
    this.__preparedStmtOfDeletePastResponsesFromStudy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PastResponse WHERE studyId=?";
        return _query;
      }
    };
  }

  // Inserts one row in its own transaction; because of INSERT OR IGNORE, a row that conflicts is
  // dropped silently and nothing here reports it to the caller.
  @Override
  public void insertPastResponse(final PastResponse pastResponse) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds the object into its INSERT statement and executes it; the generated row
      // id it may produce is not returned by this method.
      __insertionAdapterOfPastResponse.insert(pastResponse);
      // Success is marked only after insert returns; if insert throws, this line is skipped and
      // endTransaction rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs whether or not the insert succeeded, so the transaction is never left open.
      __db.endTransaction();
    }
  }

  // Empties the table inside a transaction; the statement is acquired before the transaction
  // starts and released only after it ends.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of deleted rows, which this method discards; an already empty table
      // deletes 0 rows without error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in the finally block hands the statement back for reuse even when the delete
      // throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Deletes the rows of one study. A null studyId is bound as NULL, and because studyId=NULL is
  // never true in SQL, such a call deletes nothing, including rows whose studyId is null.
  @Override
  public void deletePastResponsesFromStudy(final String studyId) {
    __db.assertNotSuspendingTransaction();
    // The argument is bound on the acquired shared statement before the transaction begins.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePastResponsesFromStudy.acquire();
    int _argIndex = 1;
    if (studyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, studyId);
    }
    __db.beginTransaction();
    try {
      // Runs the filtered delete; an unknown studyId simply deletes 0 rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the shared statement is available to the next call even
      // if the delete failed.
      __preparedStmtOfDeletePastResponsesFromStudy.release(_stmt);
    }
  }

  // Reads every row in whatever order SQLite returns them, as there is no ORDER BY, into a new
  // list; an empty table yields an empty list, never null.
  @Override
  public List<PastResponse> findAllPastResponses() {
    final String _sql = "SELECT * FROM PastResponse";
    // Takes a query object with room for 0 arguments from Room's shared pool; it must be handed
    // back with release, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and with no cancellation signal; the cursor stays
    // open until the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, so a missing column throws
      // here rather than partway through the rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "studyId");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyId");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
      final int _cursorIndexOfStringResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "stringResponse");
      final int _cursorIndexOfNumberResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberResponse");
      final int _cursorIndexOfSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "skipped");
      final int _cursorIndexOfTimeSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSkipped");
      final int _cursorIndexOfConditionSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionSkipped");
      final int _cursorIndexOfTriggerIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerIndex");
      final int _cursorIndexOfTriggerInstanceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerInstanceIndex");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfFireTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fireTimestamp");
      final int _cursorIndexOfSurveyAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyAnswerTimestamp");
      final int _cursorIndexOfQuestionAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "questionAnswerTimestamp");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfNumberGroupResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberGroupResponse");
      // Sized from the cursor's row count so the list does not need to grow while rows are added.
      final List<PastResponse> _result = new ArrayList<PastResponse>(_cursor.getCount());
      // One PastResponse is built per row, in cursor order.
      while(_cursor.moveToNext()) {
        final PastResponse _item;
        // studyId and triggerId are read first because the PastResponse constructor takes them;
        // every other column is assigned to a field after construction.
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
        _item = new PastResponse(_tmpStudyId,_tmpTriggerId);
        // The id is read as an int; rows inserted with id 0 hold whatever id the table gave them
        // in place of the NULL.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // Each nullable text column maps NULL to null and otherwise to its string, mirroring the
        // bindNull and bindString choice in the insert.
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
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _item.questionId = null;
        } else {
          _item.questionId = _cursor.getString(_cursorIndexOfQuestionId);
        }
        if (_cursor.isNull(_cursorIndexOfStringResponse)) {
          _item.stringResponse = null;
        } else {
          _item.stringResponse = _cursor.getString(_cursorIndexOfStringResponse);
        }
        // A NULL numberResponse stays null; otherwise the stored value is read back as a double.
        if (_cursor.isNull(_cursorIndexOfNumberResponse)) {
          _item.numberResponse = null;
        } else {
          _item.numberResponse = _cursor.getDouble(_cursorIndexOfNumberResponse);
        }
        // Flags reverse the insert mapping: NULL gives null, 0 gives false and any other integer
        // gives true, so a stored 2 would also read as true.
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSkipped)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSkipped);
        }
        _item.skipped = _tmp == null ? null : _tmp != 0;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTimeSkipped)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfTimeSkipped);
        }
        _item.timeSkipped = _tmp_1 == null ? null : _tmp_1 != 0;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfConditionSkipped)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfConditionSkipped);
        }
        _item.conditionSkipped = _tmp_2 == null ? null : _tmp_2 != 0;
        // These seven columns have no null check: the indices and timeZoneMinutes are read as int,
        // the four timestamps as long.
        _item.triggerIndex = _cursor.getInt(_cursorIndexOfTriggerIndex);
        _item.triggerInstanceIndex = _cursor.getInt(_cursorIndexOfTriggerInstanceIndex);
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.fireTimestamp = _cursor.getLong(_cursorIndexOfFireTimestamp);
        _item.surveyAnswerTimestamp = _cursor.getLong(_cursorIndexOfSurveyAnswerTimestamp);
        _item.questionAnswerTimestamp = _cursor.getLong(_cursorIndexOfQuestionAnswerTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        // The text of numberGroupResponse, or null for a NULL column, is passed to the converter,
        // and its result is stored in the field as returned.
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfNumberGroupResponse)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfNumberGroupResponse);
        }
        _item.numberGroupResponse = __pastResponsesTypeConverters.stringToSomeIntegerArray(_tmp_3);
        _result.add(_item);
      }
      // Returned before the finally block runs, so the caller gets a fully built list and the
      // cursor is already closed.
      return _result;
    } finally {
      // Closing the cursor and then releasing the pooled query frees both even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows whose triggerId equals the argument, mapped to objects the same way as in
  // findAllPastResponses. A null argument binds NULL, and triggerId=NULL matches no row, so it
  // returns an empty list.
  @Override
  public List<PastResponse> getPastResponsesForTrigger(final String triggerId) {
    final String _sql = "SELECT * FROM PastResponse WHERE triggerId=?";
    // Pooled query sized for one argument, matching the single placeholder in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding at position 1 fills the only placeholder; the text is compared as an exact match.
    if (triggerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, triggerId);
    }
    // The transaction check runs after binding but before the query executes, so a failed check
    // still leaves the pooled query unreleased at this point.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same per-name column lookup as in findAllPastResponses; all 19 columns must be present in
      // the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "studyId");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyId");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
      final int _cursorIndexOfStringResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "stringResponse");
      final int _cursorIndexOfNumberResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberResponse");
      final int _cursorIndexOfSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "skipped");
      final int _cursorIndexOfTimeSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSkipped");
      final int _cursorIndexOfConditionSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionSkipped");
      final int _cursorIndexOfTriggerIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerIndex");
      final int _cursorIndexOfTriggerInstanceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerInstanceIndex");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfFireTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fireTimestamp");
      final int _cursorIndexOfSurveyAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyAnswerTimestamp");
      final int _cursorIndexOfQuestionAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "questionAnswerTimestamp");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfNumberGroupResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberGroupResponse");
      // The list is created even when no row matches, so an unknown triggerId gives an empty list.
      final List<PastResponse> _result = new ArrayList<PastResponse>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PastResponse _item;
        final String _tmpStudyId;
        if (_cursor.isNull(_cursorIndexOfStudyId)) {
          _tmpStudyId = null;
        } else {
          _tmpStudyId = _cursor.getString(_cursorIndexOfStudyId);
        }
        // triggerId is read from the row although every returned row matched the argument, because
        // the constructor needs it.
        final String _tmpTriggerId;
        if (_cursor.isNull(_cursorIndexOfTriggerId)) {
          _tmpTriggerId = null;
        } else {
          _tmpTriggerId = _cursor.getString(_cursorIndexOfTriggerId);
        }
        _item = new PastResponse(_tmpStudyId,_tmpTriggerId);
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
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _item.questionId = null;
        } else {
          _item.questionId = _cursor.getString(_cursorIndexOfQuestionId);
        }
        if (_cursor.isNull(_cursorIndexOfStringResponse)) {
          _item.stringResponse = null;
        } else {
          _item.stringResponse = _cursor.getString(_cursorIndexOfStringResponse);
        }
        if (_cursor.isNull(_cursorIndexOfNumberResponse)) {
          _item.numberResponse = null;
        } else {
          _item.numberResponse = _cursor.getDouble(_cursorIndexOfNumberResponse);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSkipped)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSkipped);
        }
        // NULL, 0 and nonzero map to null, false and true, as in the insert mapping reversed.
        _item.skipped = _tmp == null ? null : _tmp != 0;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTimeSkipped)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfTimeSkipped);
        }
        _item.timeSkipped = _tmp_1 == null ? null : _tmp_1 != 0;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfConditionSkipped)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfConditionSkipped);
        }
        _item.conditionSkipped = _tmp_2 == null ? null : _tmp_2 != 0;
        // Primitive columns are copied without a null check, as elsewhere in this class.
        _item.triggerIndex = _cursor.getInt(_cursorIndexOfTriggerIndex);
        _item.triggerInstanceIndex = _cursor.getInt(_cursorIndexOfTriggerInstanceIndex);
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.fireTimestamp = _cursor.getLong(_cursorIndexOfFireTimestamp);
        _item.surveyAnswerTimestamp = _cursor.getLong(_cursorIndexOfSurveyAnswerTimestamp);
        _item.questionAnswerTimestamp = _cursor.getLong(_cursorIndexOfQuestionAnswerTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfNumberGroupResponse)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfNumberGroupResponse);
        }
        // The group response goes through the same shared converter instance as in the other
        // queries.
        _item.numberGroupResponse = __pastResponsesTypeConverters.stringToSomeIntegerArray(_tmp_3);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor closed and pooled query released whatever happened while reading rows.
      _cursor.close();
      _statement.release();
    }
  }

  // Builds the IN list at call time: for example three ids give studyId IN (?,?,?), an argument
  // count of 3 and bindings at positions 1, 2 and 3 in list order. An empty list ends the SQL in
  // IN (), which SQLite accepts and which matches nothing.
  @Override
  public List<PastResponse> getPastResponsesForStudies(final List<String> studyIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM PastResponse WHERE studyId IN (");
    // studyIds must not be null, because size() is called on it directly; the size fixes how many
    // placeholders are written.
    final int _inputSize = studyIds.size();
    // Appends one question mark per id, separated by commas, between the opening and closing
    // parentheses.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Argument count equals the list size, since the IN list holds the only placeholders in the
    // statement.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Positions follow the list's iteration order; a null element is bound as NULL, which IN never
    // matches, and a duplicate id does not make a row appear twice.
    for (String _item : studyIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      // Advances to the next placeholder; after the loop _argIndex is one past the last bound
      // position.
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    // Runs the assembled statement only after every placeholder has been bound.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "studyId");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyId");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
      final int _cursorIndexOfStringResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "stringResponse");
      final int _cursorIndexOfNumberResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberResponse");
      final int _cursorIndexOfSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "skipped");
      final int _cursorIndexOfTimeSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSkipped");
      final int _cursorIndexOfConditionSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionSkipped");
      final int _cursorIndexOfTriggerIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerIndex");
      final int _cursorIndexOfTriggerInstanceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerInstanceIndex");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfFireTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fireTimestamp");
      final int _cursorIndexOfSurveyAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyAnswerTimestamp");
      final int _cursorIndexOfQuestionAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "questionAnswerTimestamp");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfNumberGroupResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberGroupResponse");
      // Rows come back in SQLite's order, not in the order of studyIds.
      final List<PastResponse> _result = new ArrayList<PastResponse>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Each matched row becomes a new PastResponse built from studyId and triggerId, with the
        // remaining columns set afterwards.
        final PastResponse _item_1;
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
        _item_1 = new PastResponse(_tmpStudyId,_tmpTriggerId);
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _item_1.surveyId = null;
        } else {
          _item_1.surveyId = _cursor.getString(_cursorIndexOfSurveyId);
        }
        if (_cursor.isNull(_cursorIndexOfGeofenceId)) {
          _item_1.geofenceId = null;
        } else {
          _item_1.geofenceId = _cursor.getString(_cursorIndexOfGeofenceId);
        }
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _item_1.questionId = null;
        } else {
          _item_1.questionId = _cursor.getString(_cursorIndexOfQuestionId);
        }
        if (_cursor.isNull(_cursorIndexOfStringResponse)) {
          _item_1.stringResponse = null;
        } else {
          _item_1.stringResponse = _cursor.getString(_cursorIndexOfStringResponse);
        }
        if (_cursor.isNull(_cursorIndexOfNumberResponse)) {
          _item_1.numberResponse = null;
        } else {
          _item_1.numberResponse = _cursor.getDouble(_cursorIndexOfNumberResponse);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSkipped)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSkipped);
        }
        // A skipped value of NULL stays null, keeping it apart from an explicit false.
        _item_1.skipped = _tmp == null ? null : _tmp != 0;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTimeSkipped)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfTimeSkipped);
        }
        _item_1.timeSkipped = _tmp_1 == null ? null : _tmp_1 != 0;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfConditionSkipped)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfConditionSkipped);
        }
        _item_1.conditionSkipped = _tmp_2 == null ? null : _tmp_2 != 0;
        // Indices and timestamps are copied straight into the primitive fields.
        _item_1.triggerIndex = _cursor.getInt(_cursorIndexOfTriggerIndex);
        _item_1.triggerInstanceIndex = _cursor.getInt(_cursorIndexOfTriggerInstanceIndex);
        _item_1.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item_1.fireTimestamp = _cursor.getLong(_cursorIndexOfFireTimestamp);
        _item_1.surveyAnswerTimestamp = _cursor.getLong(_cursorIndexOfSurveyAnswerTimestamp);
        _item_1.questionAnswerTimestamp = _cursor.getLong(_cursorIndexOfQuestionAnswerTimestamp);
        _item_1.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfNumberGroupResponse)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfNumberGroupResponse);
        }
        // Converter result becomes the group response field unchanged.
        _item_1.numberGroupResponse = __pastResponsesTypeConverters.stringToSomeIntegerArray(_tmp_3);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The pooled query is released here, so it must not be used after this method returns.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows whose surveyId is in the given list, building and binding the IN list exactly as
  // getPastResponsesForStudies does; an empty list matches nothing and a null list throws on
  // size().
  @Override
  public List<PastResponse> getPastResponsesForSurveys(final List<String> surveyIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM PastResponse WHERE surveyId IN (");
    // The list size sets both the number of placeholders and the argument count of the pooled
    // query.
    final int _inputSize = surveyIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Each id fills the next placeholder, starting at position 1; null elements bind NULL and
    // match no row.
    for (String _item : surveyIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    // The query runs once with all ids bound, so one call returns rows for every listed survey
    // together.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "studyId");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyId");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
      final int _cursorIndexOfStringResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "stringResponse");
      final int _cursorIndexOfNumberResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberResponse");
      final int _cursorIndexOfSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "skipped");
      final int _cursorIndexOfTimeSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSkipped");
      final int _cursorIndexOfConditionSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionSkipped");
      final int _cursorIndexOfTriggerIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerIndex");
      final int _cursorIndexOfTriggerInstanceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerInstanceIndex");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfFireTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fireTimestamp");
      final int _cursorIndexOfSurveyAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyAnswerTimestamp");
      final int _cursorIndexOfQuestionAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "questionAnswerTimestamp");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfNumberGroupResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberGroupResponse");
      // Presized from the cursor count; rows for different surveys are mixed in whatever order
      // SQLite returns them.
      final List<PastResponse> _result = new ArrayList<PastResponse>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PastResponse _item_1;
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
        // Construction needs studyId and triggerId; surveyId is filled from the column like the
        // other fields.
        _item_1 = new PastResponse(_tmpStudyId,_tmpTriggerId);
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _item_1.surveyId = null;
        } else {
          _item_1.surveyId = _cursor.getString(_cursorIndexOfSurveyId);
        }
        if (_cursor.isNull(_cursorIndexOfGeofenceId)) {
          _item_1.geofenceId = null;
        } else {
          _item_1.geofenceId = _cursor.getString(_cursorIndexOfGeofenceId);
        }
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _item_1.questionId = null;
        } else {
          _item_1.questionId = _cursor.getString(_cursorIndexOfQuestionId);
        }
        if (_cursor.isNull(_cursorIndexOfStringResponse)) {
          _item_1.stringResponse = null;
        } else {
          _item_1.stringResponse = _cursor.getString(_cursorIndexOfStringResponse);
        }
        if (_cursor.isNull(_cursorIndexOfNumberResponse)) {
          _item_1.numberResponse = null;
        } else {
          _item_1.numberResponse = _cursor.getDouble(_cursorIndexOfNumberResponse);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSkipped)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSkipped);
        }
        // Three-state skipped flag read back as null, false or true.
        _item_1.skipped = _tmp == null ? null : _tmp != 0;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTimeSkipped)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfTimeSkipped);
        }
        _item_1.timeSkipped = _tmp_1 == null ? null : _tmp_1 != 0;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfConditionSkipped)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfConditionSkipped);
        }
        // conditionSkipped follows the same NULL, zero and nonzero mapping.
        _item_1.conditionSkipped = _tmp_2 == null ? null : _tmp_2 != 0;
        _item_1.triggerIndex = _cursor.getInt(_cursorIndexOfTriggerIndex);
        _item_1.triggerInstanceIndex = _cursor.getInt(_cursorIndexOfTriggerInstanceIndex);
        _item_1.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item_1.fireTimestamp = _cursor.getLong(_cursorIndexOfFireTimestamp);
        _item_1.surveyAnswerTimestamp = _cursor.getLong(_cursorIndexOfSurveyAnswerTimestamp);
        _item_1.questionAnswerTimestamp = _cursor.getLong(_cursorIndexOfQuestionAnswerTimestamp);
        _item_1.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfNumberGroupResponse)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfNumberGroupResponse);
        }
        // Decodes the stored group response text with the shared converter.
        _item_1.numberGroupResponse = __pastResponsesTypeConverters.stringToSomeIntegerArray(_tmp_3);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Cleanup runs whether or not row mapping succeeded.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows whose questionId is in the given list, with the same IN list building, binding
  // and row mapping as the study and survey queries; an empty list gives an empty result.
  @Override
  public List<PastResponse> getPastResponsesForQuestions(final List<String> questionIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM PastResponse WHERE questionId IN (");
    // questionIds must not be null; its size decides how many placeholders the SQL gets.
    final int _inputSize = questionIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds ids in list order from position 1; a null element never matches a row.
    for (String _item : questionIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "studyId");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyId");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
      final int _cursorIndexOfStringResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "stringResponse");
      final int _cursorIndexOfNumberResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberResponse");
      final int _cursorIndexOfSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "skipped");
      final int _cursorIndexOfTimeSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSkipped");
      final int _cursorIndexOfConditionSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionSkipped");
      final int _cursorIndexOfTriggerIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerIndex");
      final int _cursorIndexOfTriggerInstanceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerInstanceIndex");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfFireTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fireTimestamp");
      final int _cursorIndexOfSurveyAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyAnswerTimestamp");
      final int _cursorIndexOfQuestionAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "questionAnswerTimestamp");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfNumberGroupResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberGroupResponse");
      // An empty match still returns a new, empty list.
      final List<PastResponse> _result = new ArrayList<PastResponse>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PastResponse _item_1;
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
        // Each row becomes a new object; nothing is cached between calls.
        _item_1 = new PastResponse(_tmpStudyId,_tmpTriggerId);
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _item_1.surveyId = null;
        } else {
          _item_1.surveyId = _cursor.getString(_cursorIndexOfSurveyId);
        }
        if (_cursor.isNull(_cursorIndexOfGeofenceId)) {
          _item_1.geofenceId = null;
        } else {
          _item_1.geofenceId = _cursor.getString(_cursorIndexOfGeofenceId);
        }
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _item_1.questionId = null;
        } else {
          _item_1.questionId = _cursor.getString(_cursorIndexOfQuestionId);
        }
        if (_cursor.isNull(_cursorIndexOfStringResponse)) {
          _item_1.stringResponse = null;
        } else {
          _item_1.stringResponse = _cursor.getString(_cursorIndexOfStringResponse);
        }
        if (_cursor.isNull(_cursorIndexOfNumberResponse)) {
          _item_1.numberResponse = null;
        } else {
          _item_1.numberResponse = _cursor.getDouble(_cursorIndexOfNumberResponse);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSkipped)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSkipped);
        }
        // NULL skipped stays null; 0 gives false and any other stored integer gives true.
        _item_1.skipped = _tmp == null ? null : _tmp != 0;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTimeSkipped)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfTimeSkipped);
        }
        _item_1.timeSkipped = _tmp_1 == null ? null : _tmp_1 != 0;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfConditionSkipped)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfConditionSkipped);
        }
        _item_1.conditionSkipped = _tmp_2 == null ? null : _tmp_2 != 0;
        _item_1.triggerIndex = _cursor.getInt(_cursorIndexOfTriggerIndex);
        _item_1.triggerInstanceIndex = _cursor.getInt(_cursorIndexOfTriggerInstanceIndex);
        _item_1.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item_1.fireTimestamp = _cursor.getLong(_cursorIndexOfFireTimestamp);
        _item_1.surveyAnswerTimestamp = _cursor.getLong(_cursorIndexOfSurveyAnswerTimestamp);
        _item_1.questionAnswerTimestamp = _cursor.getLong(_cursorIndexOfQuestionAnswerTimestamp);
        _item_1.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfNumberGroupResponse)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfNumberGroupResponse);
        }
        // Same converter call as every other query, so the text format written on insert is the
        // one read back here.
        _item_1.numberGroupResponse = __pastResponsesTypeConverters.stringToSomeIntegerArray(_tmp_3);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query object to the pool before the method ends.
      _cursor.close();
      _statement.release();
    }
  }

  // Exact match on surveyAnswerTimestamp: passing 1000 returns only rows storing exactly 1000, not
  // rows near that value. The long is bound directly, so there is no null case to handle.
  @Override
  public List<PastResponse> getPastResponsesForTimestamp(final long surveyAnswerTimestamp) {
    final String _sql = "SELECT * FROM PastResponse WHERE surveyAnswerTimestamp =?";
    // Pooled query with one argument for the timestamp placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound as a 64-bit integer, the same form bindLong used when the row was inserted.
    _statement.bindLong(_argIndex, surveyAnswerTimestamp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "studyId");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyId");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "questionId");
      final int _cursorIndexOfStringResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "stringResponse");
      final int _cursorIndexOfNumberResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberResponse");
      final int _cursorIndexOfSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "skipped");
      final int _cursorIndexOfTimeSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSkipped");
      final int _cursorIndexOfConditionSkipped = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionSkipped");
      final int _cursorIndexOfTriggerIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerIndex");
      final int _cursorIndexOfTriggerInstanceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerInstanceIndex");
      final int _cursorIndexOfTimeZoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZoneMinutes");
      final int _cursorIndexOfFireTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "fireTimestamp");
      final int _cursorIndexOfSurveyAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyAnswerTimestamp");
      final int _cursorIndexOfQuestionAnswerTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "questionAnswerTimestamp");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfNumberGroupResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "numberGroupResponse");
      // Rows sharing one survey answer timestamp are all returned, in SQLite's order.
      final List<PastResponse> _result = new ArrayList<PastResponse>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PastResponse _item;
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
        // Built from studyId and triggerId, then filled field by field as in the other queries.
        _item = new PastResponse(_tmpStudyId,_tmpTriggerId);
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
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _item.questionId = null;
        } else {
          _item.questionId = _cursor.getString(_cursorIndexOfQuestionId);
        }
        if (_cursor.isNull(_cursorIndexOfStringResponse)) {
          _item.stringResponse = null;
        } else {
          _item.stringResponse = _cursor.getString(_cursorIndexOfStringResponse);
        }
        if (_cursor.isNull(_cursorIndexOfNumberResponse)) {
          _item.numberResponse = null;
        } else {
          _item.numberResponse = _cursor.getDouble(_cursorIndexOfNumberResponse);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSkipped)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSkipped);
        }
        // Flags come back as null, false or true from NULL, zero or any nonzero integer.
        _item.skipped = _tmp == null ? null : _tmp != 0;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTimeSkipped)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfTimeSkipped);
        }
        _item.timeSkipped = _tmp_1 == null ? null : _tmp_1 != 0;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfConditionSkipped)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfConditionSkipped);
        }
        _item.conditionSkipped = _tmp_2 == null ? null : _tmp_2 != 0;
        _item.triggerIndex = _cursor.getInt(_cursorIndexOfTriggerIndex);
        _item.triggerInstanceIndex = _cursor.getInt(_cursorIndexOfTriggerInstanceIndex);
        _item.timeZoneMinutes = _cursor.getInt(_cursorIndexOfTimeZoneMinutes);
        _item.fireTimestamp = _cursor.getLong(_cursorIndexOfFireTimestamp);
        // Every returned row holds the same value here as the argument passed in.
        _item.surveyAnswerTimestamp = _cursor.getLong(_cursorIndexOfSurveyAnswerTimestamp);
        _item.questionAnswerTimestamp = _cursor.getLong(_cursorIndexOfQuestionAnswerTimestamp);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfNumberGroupResponse)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfNumberGroupResponse);
        }
        // The shared converter turns the stored text back into the group response field.
        _item.numberGroupResponse = __pastResponsesTypeConverters.stringToSomeIntegerArray(_tmp_3);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled query are freed even if a row fails to map.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list; the only converter this class uses is the one it creates itself in its
  // own field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
