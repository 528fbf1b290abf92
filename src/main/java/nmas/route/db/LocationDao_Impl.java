/*
 * Runs the LocationDao operations against the RoomDatabase passed to the constructor. The insert
 * and the delete reuse statements compiled once in the constructor, and each runs inside a
 * transaction that commits only if the statement returns normally. The three queries acquire a
 * pooled RoomSQLiteQuery per call, bind arguments by 1-based position, read the cursor and release
 * cursor and query in finally. Each of the five DAO methods first asserts it is not inside a
 * suspending transaction.
 */
package nmas.route.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room-backed LocationDao.
 */
public final class LocationDao_Impl implements LocationDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<LocationEntity> __insertionAdapterOfLocationEntity;

    /**
     * One compiled DELETE shared across calls; every acquire must be matched by a release, which
     * deleteLocation does in finally.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteLocation;

    public LocationDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLocationEntity = new EntityInsertionAdapter<LocationEntity>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: a duplicate (name, owner) pair throws SQLiteConstraintException to the
                // caller. nullif turns an unset id of 0 into NULL, so SQLite assigns the id.
                return "INSERT OR ABORT INTO `locations` (`location_id`,`location_name`,`location_owner_id`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
                stmt.bindLong(1, value.locationId);
                // A null name binds NULL; SQLite treats NULLs as distinct in a unique index, so
                // several null names under one owner do not collide.
                if (value.locationName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.locationName);
                }
                stmt.bindLong(3, value.locationOwnerId);
            }
        };
        this.__preparedStmtOfDeleteLocation = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM locations WHERE location_id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertLocation(final LocationEntity location) {
        __db.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped, endTransaction rolls back and the
        // exception, such as SQLiteConstraintException, reaches the caller.
        __db.beginTransaction();
        try {
            __insertionAdapterOfLocationEntity.insert(location);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteLocation(final int id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLocation.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            // The affected-row count is discarded, so an unknown id is a silent no-op.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteLocation.release(_stmt);
        }
    }

    @Override
    public int checkIfExists(final String name, final int ownerId) {
        final String _sql = "SELECT COUNT(*) FROM locations WHERE location_name = ? AND location_owner_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // A null name binds NULL, and location_name = NULL is never true, so the count comes back
        // 0.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, ownerId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) yields exactly one row; the 0 branch covers only a cursor with no rows.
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
    public int findIdByName(final String name, final int ownerId) {
        final String _sql = "SELECT location_id FROM locations WHERE location_name = ? COLLATE NOCASE AND location_owner_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, ownerId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                // Only the first matching row is read. With NOCASE, a lookup of 'Pump A' matches a
                // stored 'pump a'.
                _result = _cursor.getInt(0);
            } else {
                // 0 means not found; AUTOINCREMENT ids start at 1, so no stored row has id 0.
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<String> getAllLocationsByID(final int ownerId) {
        final String _sql = "SELECT location_name FROM locations WHERE location_owner_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ownerId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // getCount sizes the list up front. There is no ORDER BY, so the order is whatever
            // SQLite returns, and entries may be null because location_name is nullable.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getString(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * No type converters are needed; MyDatabase_Impl collects this list per DAO.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
