/*
 * Implements TrendDao against a RoomDatabase. The three write methods reuse prepared statements
 * set up in the constructor: each call acquires its statement, binds the location and type ids
 * (plus value and timestamp for inserts), runs it inside a transaction and releases it in finally.
 * The read methods bind the same two ids into a pooled RoomSQLiteQuery, run it through
 * DBUtil.query and map the cursor, then close the cursor and release the query in finally. Scalar
 * reads fall back to 0 when the cursor has no row.
 */
package nmas.route.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrendDao_Impl implements TrendDao {
    /**
     * Database that every statement and query runs against; it is set once by the constructor.
     */
    private final RoomDatabase __db;

    /**
     * Each SharedSQLiteStatement hands out its cached compiled statement while no other caller
     * holds it, so every acquire must be paired with a release.
     */
    private final SharedSQLiteStatement __preparedStmtOfInsertTrendData;

    private final SharedSQLiteStatement __preparedStmtOfDeleteOldest;

    private final SharedSQLiteStatement __preparedStmtOfDeleteLimit;

    public TrendDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // createQuery supplies the SQL with ? placeholders, and the bind indices in each method
        // follow their order starting at 1.
        this.__preparedStmtOfInsertTrendData = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "INSERT INTO trend_data (trendDataId, trend_location_id, trend_type_id, trend_value, trend_timestamp) VALUES (null, ?, ?, ?, ?)";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM trend_data where trendDataId IN (SELECT trendDataId FROM trend_data where trend_location_id = ? and trend_type_id = ? order by trend_timestamp ASC limit 1)";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteLimit = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM trend_data where trend_location_id = ? and trend_type_id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertTrendData(final int locationId, final int typeId, final float value,
            final Long timestamp) {
        // Room check that throws IllegalStateException when this blocking call is made while a
        // suspending transaction is in progress.
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfInsertTrendData.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, locationId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, typeId);
        _argIndex = 3;
        // The float is widened to double for binding; for example 0.1f is stored as
        // 0.10000000149011612, and selectAll and findLimit narrow it back with getFloat.
        _stmt.bindDouble(_argIndex, value);
        _argIndex = 4;
        // A null timestamp binds SQL NULL, and selectAll maps it back to a null trendTimeStamp.
        if (timestamp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, timestamp);
        }
        // setTransactionSuccessful before endTransaction commits the write; if executeInsert
        // throws, that call is skipped and endTransaction rolls the insert back.
        __db.beginTransaction();
        try {
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Releasing after endTransaction returns the statement to its shared slot even when
            // the insert throws.
            __preparedStmtOfInsertTrendData.release(_stmt);
        }
    }

    @Override
    public void deleteOldest(final int locationId, final int typeId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, locationId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, typeId);
        __db.beginTransaction();
        try {
            // Removes at most one row, the earliest for the pair; when the pair has no rows,
            // nothing changes.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOldest.release(_stmt);
        }
    }

    @Override
    public void deleteLimit(final int locationId, final int typeId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLimit.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, locationId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, typeId);
        __db.beginTransaction();
        try {
            // Removes every row for the pair and leaves rows for other pairs untouched.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteLimit.release(_stmt);
        }
    }

    @Override
    public int count(final int locationId, final int typeId) {
        final String _sql = "SELECT COUNT(*) FROM trend_data where trend_location_id = ? and trend_type_id = ?";
        // Pooled query sized for two bind arguments; the release in finally returns it to the
        // pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, locationId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, typeId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) yields one row, so the value is read from column 0; 0 is the fallback if
            // the cursor is empty.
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
    public List<TrendDataEntity> selectAll(final int locationId, final int typeId) {
        final String _sql = "SELECT * FROM trend_data where trend_location_id = ? and trend_type_id = ? ORDER BY trend_timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, locationId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, typeId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up once by name before the loop, and a missing column
            // throws IllegalArgumentException.
            final int _cursorIndexOfTrendDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "trendDataId");
            final int _cursorIndexOfTrendLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "trend_location_id");
            final int _cursorIndexOfTrendTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "trend_type_id");
            final int _cursorIndexOfTrendValue = CursorUtil.getColumnIndexOrThrow(_cursor, "trend_value");
            final int _cursorIndexOfTrendTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "trend_timestamp");
            // The list is presized to the row count; rows arrive in ascending timestamp order and
            // keep that order in the list.
            final List<TrendDataEntity> _result = new ArrayList<TrendDataEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final TrendDataEntity _item;
                _item = new TrendDataEntity();
                _item.trendDataId = _cursor.getInt(_cursorIndexOfTrendDataId);
                _item.trendLocationId = _cursor.getInt(_cursorIndexOfTrendLocationId);
                _item.trendTypeId = _cursor.getInt(_cursorIndexOfTrendTypeId);
                _item.trendValue = _cursor.getFloat(_cursorIndexOfTrendValue);
                // The isNull check comes first so that a NULL timestamp stays null in the boxed
                // field rather than being read as a number.
                if (_cursor.isNull(_cursorIndexOfTrendTimeStamp)) {
                    _item.trendTimeStamp = null;
                } else {
                    _item.trendTimeStamp = _cursor.getLong(_cursorIndexOfTrendTimeStamp);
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
    public long findNewest(final int locationId, final int typeId) {
        final String _sql = "SELECT trend_timestamp FROM trend_data where trend_location_id = ? AND trend_type_id = ? order by trend_timestamp DESC limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, locationId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, typeId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final long _result;
            // With DESC and LIMIT 1, the first row holds the latest timestamp; when the pair has
            // no rows the method returns 0, which callers cannot tell apart from a stored 0.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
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
    public float findLimit(final int locationId, final int typeId) {
        final String _sql = "SELECT trend_value FROM trend_data where trend_location_id = ? AND trend_type_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, locationId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, typeId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final float _result;
            // Takes the first row the query returns, or 0F when no row matches.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getFloat(0);
            } else {
                _result = 0F;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * No type converters are needed because every bound or read column is a plain int, long, float
     * or nullable long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
