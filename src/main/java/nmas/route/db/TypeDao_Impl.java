/*
 * Implements TypeDao on a RoomDatabase. addType reuses one prepared insert: it binds the name,
 * runs the insert in a transaction and releases the statement in finally. count runs a pooled
 * query with no arguments and reads its single value.
 */
package nmas.route.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class TypeDao_Impl implements TypeDao {
    private final RoomDatabase __db;

    private final SharedSQLiteStatement __preparedStmtOfAddType;

    public TypeDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__preparedStmtOfAddType = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Passing null for type_id lets SQLite assign the next id.
                final String _query = "INSERT INTO types (type_id, type_name) VALUES (null, ?)";
                return _query;
            }
        };
    }

    @Override
    public void addType(final String type) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfAddType.acquire();
        int _argIndex = 1;
        // A null name binds SQL NULL instead of going through bindString.
        if (type == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, type);
        }
        // The insert commits only if executeInsert returns; an exception skips
        // setTransactionSuccessful, so endTransaction rolls it back.
        __db.beginTransaction();
        try {
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfAddType.release(_stmt);
        }
    }

    @Override
    public int count() {
        final String _sql = "SELECT COUNT(*) FROM types";
        // There are no bind arguments, since the count covers the whole table.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) returns one row, so 0 is returned only if the cursor is empty.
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

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
