/*
 * Room entity mapped to the timesignal_data table, holding one captured signal record per row:
 * where and when it was taken, its sample rate and rpm, the samples as a byte array plus a JSON
 * string, a sent flag, a MAC address and a send-attempt counter. The fields are public so Room can
 * read and write them directly, and the accessors wrap those same fields. The row id has only a
 * getter because Room assigns it.
 */
package nmas.route.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "timesignal_data")
public class TimeSignalEntity {

    @PrimaryKey(autoGenerate = true)
    public int timeSignalId;

    @ColumnInfo(name = "timesignal_location_id")
    public int timeSignalLocationId;

    @ColumnInfo(name = "timesignal_timestamp")
    public long timeSignalTimeStamp;

    /**
     * Boxed so the column is nullable, which means a row may hold no rate.
     */
    @ColumnInfo(name = "timesignal_rate")
    public Integer timeSignalSampleRate;

    @ColumnInfo(name = "timesignal_rpm")
    public float timeSignalRpm;

    /**
     * Stored as a BLOB; the getter and setter pass the array reference itself, so later changes to
     * that array are visible through the entity.
     */
    @ColumnInfo(name = "timesignal_values")
    public byte[] timeSignalValues;

    @ColumnInfo(name = "timesignal_json")
    public String timeSignalJsonData;

    @ColumnInfo(name = "timesignal_is_sent")
    public int timeSignalIsSent;

    @ColumnInfo(name = "timesignal_mac_address")
    public String timeSignalMacAddress;

    @ColumnInfo(name = "timesignal_send_attempts")
    public Integer timeSignalSendAttempts;

    public int getTimeSignalLocationId() {
        return timeSignalLocationId;
    }

    public void setTimeSignalLocationId(int timeSignalLocationId) {
        this.timeSignalLocationId = timeSignalLocationId;
    }

    public long getTimeSignalTimeStamp() {
        return timeSignalTimeStamp;
    }

    public void setTimeSignalTimeStamp(long timeSignalTimeStamp) {
        this.timeSignalTimeStamp = timeSignalTimeStamp;
    }

    /**
     * Unboxes the nullable column, so a row whose rate is null throws NullPointerException here.
     */
    public int getTimeSignalSampleRate() {
        return timeSignalSampleRate;
    }

    public void setTimeSignalSampleRate(int timeSignalSampleRate) {
        this.timeSignalSampleRate = timeSignalSampleRate;
    }

    public byte[] getTimeSignalValues() {
        return timeSignalValues;
    }

    public void setTimeSignalValues(byte[] timeSignalValues) {
        this.timeSignalValues = timeSignalValues;
    }

    public String getTimeSignalJsonData() {
        return timeSignalJsonData;
    }

    public void setTimeSignalJsonData(String timeSignalJsonData) {
        this.timeSignalJsonData = timeSignalJsonData;
    }

    public int getTimeSignalIsSent() {
        return timeSignalIsSent;
    }

    public void setTimeSignalIsSent(int timeSignalIsSent) {
        this.timeSignalIsSent = timeSignalIsSent;
    }

    public String getTimeSignalMacAddress() {
        return timeSignalMacAddress;
    }

    public void setTimeSignalMacAddress(String timeSignalMacAddress) {
        this.timeSignalMacAddress = timeSignalMacAddress;
    }

    public int getTimeSignalId() {
        return timeSignalId;
    }

    public Integer getTimeSignalSendAttempts() {
        return timeSignalSendAttempts;
    }

    public void setTimeSignalSendAttempts(Integer timeSignalSendAttempts) {
        this.timeSignalSendAttempts = timeSignalSendAttempts;
    }

    public float getTimeSignalRpm() {
        return timeSignalRpm;
    }

    public void setTimeSignalRpm(float timeSignalRpm) {
        this.timeSignalRpm = timeSignalRpm;
    }
}
