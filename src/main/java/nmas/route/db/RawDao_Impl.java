/*
 * Runs a caller-supplied query on the database and returns the first column of its first row as an
 * int, or 0 when the query yields no rows; the cursor is closed whether reading succeeds or
 * throws.
 */
package nmas.route.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RawDao_Impl implements RawDao {
  private final RoomDatabase db;

  public RawDao_Impl(RoomDatabase __db) {
    this.db = __db;
  }

  @Override
  public int vacuumDb(SupportSQLiteQuery query) {
    db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(db, query, false, null);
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
    }
  }

  // Empty list, because this DAO uses no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
