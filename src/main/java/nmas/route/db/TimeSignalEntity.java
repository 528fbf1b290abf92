package nmas.route.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "time_signals")
public class TimeSignalEntity {

    @PrimaryKey(autoGenerate = true)
    public int timeSignalId;

    @ColumnInfo(name = "time_signal_location_id")
    public int timeSignalLocationId;

    @ColumnInfo(name = "time_signal_timestamp")
    public long timeSignalTimeStamp;

    /**
     * Boxed, so the column is nullable and a row may hold no sample rate.
     */
    @ColumnInfo(name = "time_signal_samplerate")
    public Integer timeSignalSampleRate;

    @ColumnInfo(name = "time_signal_rpm")
    public float timeSignalRpm;

    /**
     * Stored as a BLOB exactly as given; this class never reads or checks the bytes.
     */
    @ColumnInfo(name = "time_signal_values")
    public byte[] timeSignalValues;

    @ColumnInfo(name = "time_signal_json_data")
    public String timeSignalJsonData;

    /**
     * Stored as an integer column, and the setter accepts any int value.
     */
    @ColumnInfo(name = "time_signal_is_sent")
    public int timeSignalIsSent;

    @ColumnInfo(name = "time_signal_macaddress")
    public String timeSignalMacAddress;

    /**
     * Boxed, so null stays distinct from zero attempts.
     */
    @ColumnInfo(name = "time_signal_send_attempts")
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

    /**
     * There is no setter. Room writes this public field directly on insert and read.
     */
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
