/*
 * Room query contract for trend_data, with each call scoped to one location id and type id pair:
 * insert a point, trim the oldest, clear the pair, count, list in time order, and read the newest
 * timestamp or a single value.
 */
package nmas.route.db;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TrendDao {

    @Query("INSERT INTO trend_data (trendDataId, trend_location_id, trend_type_id, trend_value, trend_timestamp) VALUES (null, :locationId, :typeId, :value, :timestamp)")
    void insertTrendData(int locationId, int typeId, float value, Long timestamp);

    /**
     * The subquery picks one row with the smallest timestamp, so each call removes at most one
     * row; SQLite's ascending order puts null timestamps first.
     */
    @Query("DELETE FROM trend_data where trendDataId IN (SELECT trendDataId FROM trend_data where trend_location_id = :locationId and trend_type_id = :typeId order by trend_timestamp ASC limit 1)")
    void deleteOldest(int locationId, int typeId);

    @Query("DELETE FROM trend_data where trend_location_id = :locationId and trend_type_id = :typeId")
    void deleteLimit(int locationId, int typeId);

    @Query("SELECT COUNT(*) FROM trend_data where trend_location_id = :locationId and trend_type_id = :typeId")
    int count(int locationId, int typeId);

    @Query("SELECT * FROM trend_data where trend_location_id = :locationId and trend_type_id = :typeId ORDER BY trend_timestamp ASC")
    List<TrendDataEntity> selectAll(int locationId, int typeId);

    @Query("SELECT trend_timestamp FROM trend_data where trend_location_id = :locationId AND trend_type_id = :typeId order by trend_timestamp DESC limit 1")
    long findNewest(int locationId, int typeId);

    /**
     * With no ORDER BY or LIMIT, SQLite decides which row's value comes back when several rows
     * match.
     */
    @Query("SELECT trend_value FROM trend_data where trend_location_id = :locationId AND trend_type_id = :typeId")
    float findLimit(int locationId, int typeId);
}
