package nmas.route.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A named type. type_id is assigned by SQLite on insert.
 */
@Entity(tableName = "types")
public class TypeEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "type_id")
    public int typeId;

    @ColumnInfo(name = "type_name")
    public String typeName;
}
