package nmas.route.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface OwnerDao {

    /**
     * Plain insert: a name already stored throws SQLiteConstraintException.
     */
    @Insert
    void insertOwner(OwnerEntity owner);

    @Query("SELECT COUNT(*) FROM owners")
    int count();

    @Query("SELECT owner_name FROM owners")
    List<String> getAllOwners();

    /**
     * The first stored owner's name, or null when there is none.
     */
    @Query("SELECT owner_name FROM owners LIMIT 1")
    String getOwner();

    /**
     * Returns 0 when no owner has that name.
     */
    @Query("SELECT owner_id FROM owners WHERE owner_name = :name")
    int getOwnerIDByName(String name);
}
