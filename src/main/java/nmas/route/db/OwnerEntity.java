package nmas.route.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * An owner who has logged in on this device. Names are unique.
 */
@Entity(tableName = "owners",
        indices = {@Index(value = {"owner_name"}, unique = true)})
public class OwnerEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "owner_id")
    public int ownerId;

    @ColumnInfo(name = "owner_name")
    public String ownerName;

    public OwnerEntity(String ownerName) {
        this.ownerName = ownerName;
    }
}
