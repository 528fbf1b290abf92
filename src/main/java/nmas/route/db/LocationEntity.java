package nmas.route.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A location of an owner. A name is unique per owner, so inserting the same name and owner again
 * fails with SQLiteConstraintException.
 */
@Entity(tableName = "locations",
        indices = {@Index(value = {"location_name", "location_owner_id"}, unique = true)})
public class LocationEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "location_id")
    public int locationId;

    @ColumnInfo(name = "location_name")
    public String locationName;

    @ColumnInfo(name = "location_owner_id")
    public int locationOwnerId;

    public LocationEntity(String locationName, int locationOwnerId) {
        this.locationName = locationName;
        this.locationOwnerId = locationOwnerId;
    }
}
