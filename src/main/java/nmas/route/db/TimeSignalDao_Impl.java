/*
 * Implements TimeSignalDao over a RoomDatabase with hand-bound SQL. Each write method takes the
 * SharedSQLiteStatement built for it in the constructor and binds its arguments by 1-based
 * position. It then executes the statement inside a transaction and releases it in a finally
 * block. Each read method takes a pooled RoomSQLiteQuery, binds the id and runs it through
 * DBUtil.query, mapping the cursor into an int, a Long list, an Integer or TimeSignalEntity
 * objects. It then closes the cursor and releases the query. All methods share the one database
 * handle and assert that no suspending transaction is active before touching it.
 */
package nmas.route.db;

import android.database.Cursor;

import androidx.annotation.Nullable;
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
public final class TimeSignalDao_Impl implements TimeSignalDao {
  // Database that every statement compiles against and every transaction and query runs on.
  private final RoomDatabase db;

  // One reusable compiled statement per write query. The SQL in each createQuery fixes the
  // placeholder order that the matching method binds, so the two must be changed together.
  private final SharedSQLiteStatement insertTimeSignalDataStatement;

  private final SharedSQLiteStatement insertEmptyDataStatement;

  private final SharedSQLiteStatement setSendAttemptsStatement;

  private final SharedSQLiteStatement deleteOldestStatement;

  private final SharedSQLiteStatement deleteAllOldDataStatement;

  private final SharedSQLiteStatement setIsSentTrueStatement;

  private final SharedSQLiteStatement deleteByIdStatement;

  public TimeSignalDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertTimeSignalDataStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Nine placeholders, bound as positions 1 to 9: location id, timestamp, rate, values blob,
        // json, sent flag, send attempts, mac address and rpm. timeSignalId is written as a
        // literal null.
        final String _query = "INSERT INTO timesignal_data (timeSignalId, timesignal_location_id, timesignal_timestamp, timesignal_rate, timesignal_values, timesignal_json, timesignal_is_sent, timesignal_send_attempts, timesignal_mac_address, timesignal_rpm) VALUES (null, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        return _query;
      }
    };
    this.insertEmptyDataStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rate and values are literal nulls here, so only seven placeholders remain and every
        // later field sits two positions earlier than in the full insert.
        final String _query = "INSERT INTO timesignal_data (timeSignalId, timesignal_location_id, timesignal_timestamp, timesignal_rate, timesignal_values, timesignal_json, timesignal_is_sent, timesignal_send_attempts, timesignal_mac_address, timesignal_rpm) VALUES (null, ?, ?, null, null, ?, ?, ?, ?, ?)";
        return _query;
      }
    };
    this.setSendAttemptsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE timesignal_data SET timesignal_send_attempts = ? WHERE timeSignalId = ?";
        return _query;
      }
    };
    this.deleteOldestStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The location id appears twice, once in the outer filter and once in the subquery that
        // picks the oldest timestamp, so it must be bound at positions 1 and 2.
        final String _query = "DELETE FROM timesignal_data where timesignal_location_id = ? and timesignal_timestamp IN (SELECT timesignal_timestamp FROM timesignal_data where timesignal_location_id = ? order by timesignal_timestamp ASC limit 1)";
        return _query;
      }
    };
    this.deleteAllOldDataStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses the same two-position binding as the oldest-row delete; here the subquery yields
        // the newest timestamp of the location, which is excluded from the delete.
        final String _query = "DELETE FROM timesignal_data where timesignal_location_id = ? and timesignal_is_sent = 1 and timesignal_timestamp NOT IN (SELECT timesignal_timestamp FROM timesignal_data where timesignal_location_id = ? order by timesignal_timestamp DESC LIMIT 1)";
        return _query;
      }
    };
    this.setIsSentTrueStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE timesignal_data SET timesignal_is_sent = 1 WHERE timeSignalId = ?";
        return _query;
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM timesignal_data where timeSignalId = ? ";
        return _query;
      }
    };
  }

  @Override
  public void insertTimeSignalData(int id, long timestamp, int rate, @Nullable byte[] data,
      @Nullable String json, boolean isSent, @Nullable Integer sendAttempts, String arduinoId,
      float rpm) {
    // Room throws here if the calling thread is inside a suspending transaction.
    db.assertNotSuspendingTransaction();
    // Acquire hands out the shared compiled statement, or a fresh one while another caller holds
    // it; the finally block below gives it back.
    final SupportSQLiteStatement _stmt = insertTimeSignalDataStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, rate);
    _argIndex = 4;
    // A null sample array is stored as SQL NULL, which selectAll reads back as a null
    // timeSignalValues.
    if (data == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, data);
    }
    _argIndex = 5;
    if (json == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, json);
    }
    _argIndex = 6;
    // The flag is stored as 1 or 0; selectAllNotSent filters on 0 and deleteAllOldData on 1.
    _stmt.bindLong(_argIndex, isSent ? 1L : 0L);
    _argIndex = 7;
    if (sendAttempts == null) {
      _stmt.bindNull(_argIndex);
    } else {
      // sendAttempts is unboxed only after the null check, so a null never reaches bindLong.
      _stmt.bindLong(_argIndex, sendAttempts);
    }
    _argIndex = 8;
    // arduinoId carries no nullable annotation yet is still checked; its value lands in the
    // timesignal_mac_address column.
    if (arduinoId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, arduinoId);
    }
    _argIndex = 9;
    // The float rpm is widened to double for binding and is read back with getFloat.
    _stmt.bindDouble(_argIndex, rpm);
    // Binding happens before the transaction opens; only the execution runs inside it.
    db.beginTransaction();
    try {
      _stmt.executeInsert();
      // Without this mark endTransaction rolls the insert back, so an exception from executeInsert
      // leaves no row behind.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      // Runs after endTransaction and inside finally, so the statement is returned for reuse even
      // when the insert throws.
      insertTimeSignalDataStatement.release(_stmt);
    }
  }

  @Override
  public void insertEmptyData(int id, long timestamp, @Nullable String json, boolean isSent,
      @Nullable Integer sendAttempts, String arduinoId, float rpm) {
    db.assertNotSuspendingTransaction();
    // Uses the seven-placeholder statement, so json is bound at position 3 here rather than 5.
    final SupportSQLiteStatement _stmt = insertEmptyDataStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 3;
    if (json == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, json);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, isSent ? 1L : 0L);
    _argIndex = 5;
    if (sendAttempts == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, sendAttempts);
    }
    _argIndex = 6;
    if (arduinoId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, arduinoId);
    }
    _argIndex = 7;
    // rpm is position 7 here, against 9 in the full insert.
    _stmt.bindDouble(_argIndex, rpm);
    db.beginTransaction();
    try {
      _stmt.executeInsert();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      insertEmptyDataStatement.release(_stmt);
    }
  }

  @Override
  public void setSendAttempts(int value, int id) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = setSendAttemptsStatement.acquire();
    // value fills the SET placeholder and id the WHERE placeholder, in the same order as the
    // method parameters.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, value);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    db.beginTransaction();
    try {
      // The affected-row count is discarded, so an id with no row leaves the table unchanged
      // without any signal to the caller.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      setSendAttemptsStatement.release(_stmt);
    }
  }

  @Override
  public void deleteOldest(int id) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteOldestStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    // The same id is bound again for the subquery; both placeholders must carry the location id.
    _stmt.bindLong(_argIndex, id);
    db.beginTransaction();
    try {
      // Removes every row of the location whose timestamp equals the oldest one. With timestamps
      // 5, 5 and 9, two rows go and 9 stays; a location with no rows deletes nothing.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteOldestStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAllOldData(int id) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllOldDataStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    db.beginTransaction();
    try {
      // With rows at timestamps 1 (sent), 2 (unsent) and 3 (sent), only the row at 1 is removed:
      // the unsent row is kept, and 3 is the newest.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteAllOldDataStatement.release(_stmt);
    }
  }

  @Override
  public void setIsSentTrue(int id) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = setIsSentTrueStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    db.beginTransaction();
    try {
      // Sets the flag to 1 for the row with this id; a missing id changes nothing.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      setIsSentTrueStatement.release(_stmt);
    }
  }

  @Override
  public void deleteById(int id) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    db.beginTransaction();
    try {
      // Deletes by row id alone, whatever location the row belongs to.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public int count(int id) {
    final String _sql = "SELECT COUNT(*) FROM timesignal_data where timesignal_location_id = ?";
    // Takes a pooled query sized for one argument; release in the finally block returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Here the assertion comes after binding, unlike in the write methods, but still before any
    // database access.
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so a location with no rows returns 0 from the query
      // itself; the else branch only covers an empty cursor.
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
  public List<Long> GetAllTimeStamps(int id) {
    final String _sql = "SELECT timesignal_timestamp FROM timesignal_data where timesignal_location_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // The list is presized from the row count. The query has no ORDER BY, so the order is
      // whatever SQLite returns.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // A NULL timestamp becomes a null element rather than 0.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer getSendAttempts(int id) {
    final String _sql = "SELECT timesignal_send_attempts FROM timesignal_data where timeSignalId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Integer _result;
      // A missing row and a NULL column both give null, so the caller cannot tell them apart.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TimeSignalEntity> selectAll(int id) {
    final String _sql = "SELECT * FROM timesignal_data where timesignal_location_id = ? ORDER BY timesignal_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column positions are resolved by name once per call and reused for every row.
      // getColumnIndexOrThrow throws if the result lacks a column.
      final int _cursorIndexOfTimeSignalId = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSignalId");
      final int _cursorIndexOfTimeSignalLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_location_id");
      final int _cursorIndexOfTimeSignalTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_timestamp");
      final int _cursorIndexOfTimeSignalSampleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_rate");
      final int _cursorIndexOfTimeSignalValues = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_values");
      final int _cursorIndexOfTimeSignalJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_json");
      final int _cursorIndexOfTimeSignalIsSent = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_is_sent");
      final int _cursorIndexOfTimeSignalSendAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_send_attempts");
      final int _cursorIndexOfTimeSignalMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_mac_address");
      final int _cursorIndexOfTimeSignalRpm = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_rpm");
      final List<TimeSignalEntity> _result = new ArrayList<TimeSignalEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TimeSignalEntity _item;
        _item = new TimeSignalEntity();
        // Id, location id and timestamp are read without null checks.
        _item.timeSignalId = _cursor.getInt(_cursorIndexOfTimeSignalId);
        _item.timeSignalLocationId = _cursor.getInt(_cursorIndexOfTimeSignalLocationId);
        _item.timeSignalTimeStamp = _cursor.getLong(_cursorIndexOfTimeSignalTimeStamp);
        // Nullable columns are checked first so that a NULL stays null in the entity instead of
        // becoming a number, string or blob.
        if (_cursor.isNull(_cursorIndexOfTimeSignalSampleRate)) {
          _item.timeSignalSampleRate = null;
        } else {
          _item.timeSignalSampleRate = _cursor.getInt(_cursorIndexOfTimeSignalSampleRate);
        }
        if (_cursor.isNull(_cursorIndexOfTimeSignalValues)) {
          _item.timeSignalValues = null;
        } else {
          _item.timeSignalValues = _cursor.getBlob(_cursorIndexOfTimeSignalValues);
        }
        if (_cursor.isNull(_cursorIndexOfTimeSignalJsonData)) {
          _item.timeSignalJsonData = null;
        } else {
          _item.timeSignalJsonData = _cursor.getString(_cursorIndexOfTimeSignalJsonData);
        }
        // The sent flag is kept as the stored int, 1 or 0, not as a boolean.
        _item.timeSignalIsSent = _cursor.getInt(_cursorIndexOfTimeSignalIsSent);
        if (_cursor.isNull(_cursorIndexOfTimeSignalSendAttempts)) {
          _item.timeSignalSendAttempts = null;
        } else {
          _item.timeSignalSendAttempts = _cursor.getInt(_cursorIndexOfTimeSignalSendAttempts);
        }
        if (_cursor.isNull(_cursorIndexOfTimeSignalMacAddress)) {
          _item.timeSignalMacAddress = null;
        } else {
          _item.timeSignalMacAddress = _cursor.getString(_cursorIndexOfTimeSignalMacAddress);
        }
        // rpm is read without a null check, matching the float that the inserts always bind.
        _item.timeSignalRpm = _cursor.getFloat(_cursorIndexOfTimeSignalRpm);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TimeSignalEntity> selectAllNotSent() {
    final String _sql = "SELECT * FROM timesignal_data where  timesignal_is_sent = 0 ORDER BY timesignal_timestamp ASC";
    // No arguments: this query spans every location and returns rows oldest first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfTimeSignalId = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSignalId");
      final int _cursorIndexOfTimeSignalLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_location_id");
      final int _cursorIndexOfTimeSignalTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_timestamp");
      final int _cursorIndexOfTimeSignalSampleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_rate");
      final int _cursorIndexOfTimeSignalValues = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_values");
      final int _cursorIndexOfTimeSignalJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_json");
      final int _cursorIndexOfTimeSignalIsSent = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_is_sent");
      final int _cursorIndexOfTimeSignalSendAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_send_attempts");
      final int _cursorIndexOfTimeSignalMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_mac_address");
      final int _cursorIndexOfTimeSignalRpm = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_rpm");
      final List<TimeSignalEntity> _result = new ArrayList<TimeSignalEntity>(_cursor.getCount());
      // Maps each row exactly as selectAll does, with the same null handling per column.
      while (_cursor.moveToNext()) {
        final TimeSignalEntity _item;
        _item = new TimeSignalEntity();
        _item.timeSignalId = _cursor.getInt(_cursorIndexOfTimeSignalId);
        _item.timeSignalLocationId = _cursor.getInt(_cursorIndexOfTimeSignalLocationId);
        _item.timeSignalTimeStamp = _cursor.getLong(_cursorIndexOfTimeSignalTimeStamp);
        if (_cursor.isNull(_cursorIndexOfTimeSignalSampleRate)) {
          _item.timeSignalSampleRate = null;
        } else {
          _item.timeSignalSampleRate = _cursor.getInt(_cursorIndexOfTimeSignalSampleRate);
        }
        if (_cursor.isNull(_cursorIndexOfTimeSignalValues)) {
          _item.timeSignalValues = null;
        } else {
          _item.timeSignalValues = _cursor.getBlob(_cursorIndexOfTimeSignalValues);
        }
        if (_cursor.isNull(_cursorIndexOfTimeSignalJsonData)) {
          _item.timeSignalJsonData = null;
        } else {
          _item.timeSignalJsonData = _cursor.getString(_cursorIndexOfTimeSignalJsonData);
        }
        _item.timeSignalIsSent = _cursor.getInt(_cursorIndexOfTimeSignalIsSent);
        if (_cursor.isNull(_cursorIndexOfTimeSignalSendAttempts)) {
          _item.timeSignalSendAttempts = null;
        } else {
          _item.timeSignalSendAttempts = _cursor.getInt(_cursorIndexOfTimeSignalSendAttempts);
        }
        if (_cursor.isNull(_cursorIndexOfTimeSignalMacAddress)) {
          _item.timeSignalMacAddress = null;
        } else {
          _item.timeSignalMacAddress = _cursor.getString(_cursorIndexOfTimeSignalMacAddress);
        }
        _item.timeSignalRpm = _cursor.getFloat(_cursorIndexOfTimeSignalRpm);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TimeSignalEntity selectNewest(int id) {
    final String _sql = "SELECT * FROM timesignal_data where timesignal_location_id = ? order by timesignal_timestamp DESC limit 1";
    // LIMIT 1 in the SQL means at most one row comes back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfTimeSignalId = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSignalId");
      final int _cursorIndexOfTimeSignalLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_location_id");
      final int _cursorIndexOfTimeSignalTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_timestamp");
      final int _cursorIndexOfTimeSignalSampleRate = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_rate");
      final int _cursorIndexOfTimeSignalValues = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_values");
      final int _cursorIndexOfTimeSignalJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_json");
      final int _cursorIndexOfTimeSignalIsSent = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_is_sent");
      final int _cursorIndexOfTimeSignalSendAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_send_attempts");
      final int _cursorIndexOfTimeSignalMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_mac_address");
      final int _cursorIndexOfTimeSignalRpm = CursorUtil.getColumnIndexOrThrow(_cursor, "timesignal_rpm");
      final TimeSignalEntity _result;
      // When the location has no rows the method returns null. If several rows share the newest
      // timestamp, SQLite returns any one of them.
      if (_cursor.moveToFirst()) {
        _result = new TimeSignalEntity();
        _result.timeSignalId = _cursor.getInt(_cursorIndexOfTimeSignalId);
        _result.timeSignalLocationId = _cursor.getInt(_cursorIndexOfTimeSignalLocationId);
        _result.timeSignalTimeStamp = _cursor.getLong(_cursorIndexOfTimeSignalTimeStamp);
        if (_cursor.isNull(_cursorIndexOfTimeSignalSampleRate)) {
          _result.timeSignalSampleRate = null;
        } else {
          _result.timeSignalSampleRate = _cursor.getInt(_cursorIndexOfTimeSignalSampleRate);
        }
        if (_cursor.isNull(_cursorIndexOfTimeSignalValues)) {
          _result.timeSignalValues = null;
        } else {
          _result.timeSignalValues = _cursor.getBlob(_cursorIndexOfTimeSignalValues);
        }
        if (_cursor.isNull(_cursorIndexOfTimeSignalJsonData)) {
          _result.timeSignalJsonData = null;
        } else {
          _result.timeSignalJsonData = _cursor.getString(_cursorIndexOfTimeSignalJsonData);
        }
        _result.timeSignalIsSent = _cursor.getInt(_cursorIndexOfTimeSignalIsSent);
        if (_cursor.isNull(_cursorIndexOfTimeSignalSendAttempts)) {
          _result.timeSignalSendAttempts = null;
        } else {
          _result.timeSignalSendAttempts = _cursor.getInt(_cursorIndexOfTimeSignalSendAttempts);
        }
        if (_cursor.isNull(_cursorIndexOfTimeSignalMacAddress)) {
          _result.timeSignalMacAddress = null;
        } else {
          _result.timeSignalMacAddress = _cursor.getString(_cursorIndexOfTimeSignalMacAddress);
        }
        _result.timeSignalRpm = _cursor.getFloat(_cursorIndexOfTimeSignalRpm);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty list, because every column maps to a primitive, a boxed number, a String or a byte array
  // without a converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
