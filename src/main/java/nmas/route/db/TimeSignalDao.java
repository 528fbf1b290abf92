/*
 * Declares the Room queries over timesignal_data. They insert full or sample-less records and
 * update the sent flag and the send attempts of single rows. They also prune rows by timestamp
 * within a location and read rows by location, by row id or across all unsent rows.
 * Location-scoped methods take the location id as id, while row-scoped ones take timeSignalId.
 */
package nmas.route.db;

import androidx.annotation.Nullable;
import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TimeSignalDao {

    /**
     * Passes null for timeSignalId. data and json may be null, and arduinoId is stored in the
     * timesignal_mac_address column.
     */
    @Query("INSERT INTO timesignal_data (timeSignalId, timesignal_location_id, timesignal_timestamp, timesignal_rate, timesignal_values, timesignal_json, timesignal_is_sent, timesignal_send_attempts, timesignal_mac_address, timesignal_rpm) VALUES (null, :id, :timestamp, :rate, :data, :json, :isSent, :sendAttempts, :arduinoId, :rpm)")
    void insertTimeSignalData(int id, long timestamp, int rate, @Nullable byte[] data, @Nullable String json, boolean isSent, @Nullable Integer sendAttempts, String arduinoId, float rpm);

    /**
     * Same insert as above, but rate and values are written as literal nulls.
     */
    @Query("INSERT INTO timesignal_data (timeSignalId, timesignal_location_id, timesignal_timestamp, timesignal_rate, timesignal_values, timesignal_json, timesignal_is_sent, timesignal_send_attempts, timesignal_mac_address, timesignal_rpm) VALUES (null, :id, :timestamp, null, null, :json, :isSent, :sendAttempts, :arduinoId, :rpm)")
    void insertEmptyData(int id, long timestamp, @Nullable String json, boolean isSent, @Nullable Integer sendAttempts, String arduinoId, float rpm);

    @Query("UPDATE timesignal_data SET timesignal_send_attempts = :value WHERE timeSignalId = :id")
    void setSendAttempts(int value, int id);

    /**
     * Removes every row that shares the oldest timestamp of the location, so ties delete more than
     * one row; with timestamps 5, 5 and 9, both rows at 5 go.
     */
    @Query("DELETE FROM timesignal_data where timesignal_location_id = :id and timesignal_timestamp IN (SELECT timesignal_timestamp FROM timesignal_data where timesignal_location_id = :id order by timesignal_timestamp ASC limit 1)")
    void deleteOldest(int id);

    /**
     * Only sent rows are removed. Any row carrying the newest timestamp of the location is kept
     * even if it was sent, and unsent rows are never touched.
     */
    @Query("DELETE FROM timesignal_data where timesignal_location_id = :id and timesignal_is_sent = 1 and timesignal_timestamp NOT IN (SELECT timesignal_timestamp FROM timesignal_data where timesignal_location_id = :id order by timesignal_timestamp DESC LIMIT 1)")
    void deleteAllOldData(int id);


    @Query("UPDATE timesignal_data SET timesignal_is_sent = 1 WHERE timeSignalId = :id")
    void setIsSentTrue(int id);

    @Query("DELETE FROM timesignal_data where timeSignalId = :id ")
    void deleteById(int id);

    @Query("SELECT COUNT(*) FROM timesignal_data where timesignal_location_id = :id")
    int count(int id);

    @Query("SELECT timesignal_timestamp FROM timesignal_data where timesignal_location_id = :id")
    List<Long> GetAllTimeStamps(int id);

    /**
     * Returns null both when no row has this id and when its attempts column is NULL.
     */
    @Query("SELECT timesignal_send_attempts FROM timesignal_data where timeSignalId = :id")
    Integer getSendAttempts(int id);

    @Query("SELECT * FROM timesignal_data where timesignal_location_id = :id ORDER BY timesignal_timestamp ASC")
    List<TimeSignalEntity> selectAll(int id);

    /**
     * Not filtered by location; rows come back oldest first.
     */
    @Query("SELECT * FROM timesignal_data where  timesignal_is_sent = 0 ORDER BY timesignal_timestamp ASC")
    List<TimeSignalEntity> selectAllNotSent();

    /**
     * Returns null when the location has no rows.
     */
    @Query("SELECT * FROM timesignal_data where timesignal_location_id = :id order by timesignal_timestamp DESC limit 1")
    TimeSignalEntity selectNewest(int id);
}
