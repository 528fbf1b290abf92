/*
 * Implements OwnerDao over a RoomDatabase. Inserts go through one EntityInsertionAdapter, built in
 * the constructor, inside an explicit transaction. Each of the four queries acquires a pooled
 * RoomSQLiteQuery, runs it with DBUtil.query and reads column 0 of the cursor. Each query closes
 * its cursor and releases its statement in a finally block, so the statement returns to Room's
 * pool even when reading throws. Every DAO method first calls assertNotSuspendingTransaction.
 */
package nmas.route.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room-backed OwnerDao.
 */
public final class OwnerDao_Impl implements OwnerDao {
    /**
     * Every insert and query in this class runs against this database.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<OwnerEntity> __insertionAdapterOfOwnerEntity;

    public OwnerDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // The adapter compiles the INSERT once and calls bind for each entity it inserts.
        this.__insertionAdapterOfOwnerEntity = new EntityInsertionAdapter<OwnerEntity>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: a name already stored throws SQLiteConstraintException to the caller.
                return "INSERT OR ABORT INTO `owners` (`owner_id`,`owner_name`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OwnerEntity value) {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new id. For
                // example, new OwnerEntity("Demo") still has ownerId 0 and gets the next id. A
                // nonzero id is stored as given.
                stmt.bindLong(1, value.ownerId);
                // bindString takes no null, so a null name is bound as SQL NULL instead.
                if (value.ownerName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.ownerName);
                }
            }
        };
    }

    @Override
    public void insertOwner(final OwnerEntity owner) {
        __db.assertNotSuspendingTransaction();
        // setTransactionSuccessful is reached only if insert returns. On a constraint failure,
        // endTransaction rolls back and the exception reaches the caller.
        __db.beginTransaction();
        try {
            __insertionAdapterOfOwnerEntity.insert(owner);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int count() {
        final String _sql = "SELECT COUNT(*) FROM owners";
        // The second argument is the number of bind arguments; this query has none. The statement
        // comes from a pool and must be released.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The cursor is used as returned (false) and there is no cancellation signal (null).
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) yields one row even on an empty table. The else branch only covers a cursor
            // with no rows.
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
    public List<String> getAllOwners() {
        final String _sql = "SELECT owner_name FROM owners";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The list is presized to the row count.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                // A NULL owner_name row becomes a null entry, so the list length always equals the
                // row count.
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

    @Override
    public String getOwner() {
        final String _sql = "SELECT owner_name FROM owners LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            // With no ORDER BY, SQLite decides which row comes first. An empty table takes the
            // else branch and yields null.
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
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
    public int getOwnerIDByName(final String name) {
        final String _sql = "SELECT owner_id FROM owners WHERE owner_name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // Room bind indexes start at 1.
        int _argIndex = 1;
        // A null name is bound as NULL, which matches no row, so the result is 0.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // 0 stands for "no match". No row can carry id 0, because the insert turns 0 into
            // NULL.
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

    /**
     * OwnerDao declares no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
