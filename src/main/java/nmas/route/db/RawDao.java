package nmas.route.db;

import androidx.room.Dao;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

/**
 * Runs a statement given at call time; the screens use it for VACUUM when they close.
 */
@Dao
public interface RawDao {

    @RawQuery
    int vacuumDb(SupportSQLiteQuery supportSQLiteQuery);
}
