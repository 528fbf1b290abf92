/*
 * Room query contract for the types table: add a named type with a generated id, and count the
 * stored types.
 */
package nmas.route.db;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface TypeDao {

    @Query("INSERT INTO types (type_id, type_name) VALUES (null, :type)")
    void addType(String type);

    @Query("SELECT COUNT(*) FROM types")
    int count();
}
