package nmas.route.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LocationDao {

    /**
     * Plain insert: a name the owner already has throws SQLiteConstraintException.
     */
    @Insert
    void insertLocation(LocationEntity location);

    @Query("SELECT COUNT(*) FROM locations WHERE location_name = :name AND location_owner_id = :ownerId")
    int checkIfExists(String name, int ownerId);

    /**
     * Matches the name whatever its case (names are stored lowercased). Returns 0 when the owner
     * has no location with that name.
     */
    @Query("SELECT location_id FROM locations WHERE location_name = :name COLLATE NOCASE AND location_owner_id = :ownerId")
    int findIdByName(String name, int ownerId);

    @Query("SELECT location_name FROM locations WHERE location_owner_id = :ownerId")
    List<String> getAllLocationsByID(int ownerId);

    @Query("DELETE FROM locations WHERE location_id = :id")
    void deleteLocation(int id);
}
