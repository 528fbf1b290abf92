package nmas.route.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The app's local cache. Opened once by DatabaseApplication.
 */
@Database(entities = {TimeSignalEntity.class, TrendDataEntity.class, TypeEntity.class, LocationEntity.class, OwnerEntity.class},
        version = 1, exportSchema = false)
public abstract class MyDatabase extends RoomDatabase {

    // The trend_type_id under which each trend and each limit kind is stored in trend_data.
    public static final int VRMS = 1;
    public static final int GPEAK = 2;
    public static final int ENVELOPE = 3;
    public static final int VRMS_WARNING = 4;
    public static final int VRMS_ALARM = 5;
    public static final int GPEAK_WARNING = 6;
    public static final int GPEAK_ALARM = 7;
    public static final int ENVELOPE_WARNING = 8;
    public static final int ENVELOPE_ALARM = 9;

    public abstract TimeSignalDao timeSignalDao();

    public abstract TrendDao trendDao();

    public abstract TypeDao typeDao();

    public abstract LocationDao locationDao();

    public abstract OwnerDao ownerDao();

    public abstract RawDao rawDao();
}
