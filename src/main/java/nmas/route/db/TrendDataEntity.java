package nmas.route.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "trend_data")
public class TrendDataEntity {

    @PrimaryKey(autoGenerate = true)
    public int trendDataId;

    @ColumnInfo(name = "trend_location_id")
    public int trendLocationId;

    @ColumnInfo(name = "trend_type_id")
    public int trendTypeId;

    @ColumnInfo(name = "trend_value")
    public float trendValue;

    /**
     * Boxed so the column may be NULL; the setter takes a primitive long, so it can only store a
     * non-null value.
     */
    @ColumnInfo(name = "trend_timestamp")
    public Long trendTimeStamp;

    public float getTrendValue() {
        return trendValue;
    }

    public void setTrendValue(float trendValue) {
        this.trendValue = trendValue;
    }

    public Long getTrendTimeStamp() {
        return trendTimeStamp;
    }

    public void setTrendTimeStamp(long trendTimeStamp) {
        this.trendTimeStamp = trendTimeStamp;
    }
}
