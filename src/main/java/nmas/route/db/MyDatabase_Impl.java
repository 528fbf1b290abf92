/*
 * Builds and opens the SQLite file behind MyDatabase. createOpenHelper wraps a RoomOpenHelper
 * whose delegate does four jobs: it creates the five tables and their unique indexes on first
 * open, drops them on destructive migration, checks each table against an expected description of
 * columns and indexes, and forwards lifecycle events to registered callbacks. The six DAO getters
 * build their implementation on first call and cache it in a volatile field, so every caller of
 * one database shares one DAO of each kind. createInvalidationTracker names the tables whose
 * changes Room tracks, and clearAllTables empties the same five tables.
 */
package nmas.route.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of MyDatabase, in the form room-compiler generates. Room.databaseBuilder
 * finds it by its name. The CREATE statements in createAllTables and the TableInfo built in
 * onValidateSchema must describe the same schema, or opening the database fails.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MyDatabase_Impl extends MyDatabase {
    // Cached DAO instances, created on first request. volatile lets the unlocked read in each
    // getter see a fully constructed object published by another thread.
    private volatile TimeSignalDao _timeSignalDao;

    private volatile TrendDao _trendDao;

    private volatile TypeDao _typeDao;

    private volatile LocationDao _locationDao;

    private volatile OwnerDao _ownerDao;

    private volatile RawDao _rawDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // The delegate's version 1 matches the @Database version. Of the two strings passed with
        // it, the first is the same identity hash that createAllTables writes to
        // room_master_table; RoomOpenHelper compares the stored row with these on open and refuses
        // a database whose hash differs.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // Columns created without NOT NULL here (rate, values, json, mac_address,
                // send_attempts) appear with notNull false in onValidateSchema; changing one side
                // without the other fails validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `timesignal_data` (`timeSignalId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timesignal_location_id` INTEGER NOT NULL, `timesignal_timestamp` INTEGER NOT NULL, `timesignal_rate` INTEGER, `timesignal_rpm` REAL NOT NULL, `timesignal_values` BLOB, `timesignal_json` TEXT, `timesignal_is_sent` INTEGER NOT NULL, `timesignal_mac_address` TEXT, `timesignal_send_attempts` INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `trend_data` (`trendDataId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trend_location_id` INTEGER NOT NULL, `trend_type_id` INTEGER NOT NULL, `trend_value` REAL NOT NULL, `trend_timestamp` INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `types` (`type_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type_name` TEXT)");
                // location_name is nullable TEXT; the unique index on the next statement, not the
                // column, enforces one name per owner.
                db.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`location_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `location_name` TEXT, `location_owner_id` INTEGER NOT NULL)");
                // Its name, uniqueness and column order must equal the TableInfo.Index built for
                // locations in onValidateSchema.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_locations_location_name_location_owner_id` ON `locations` (`location_name`, `location_owner_id`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `owners` (`owner_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner_name` TEXT)");
                // Makes owner_name unique across the whole table, with no owner scope.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_owners_owner_name` ON `owners` (`owner_name`)");
                // Room's bookkeeping table; it is absent from dropAllTables, clearAllTables and
                // the invalidation tracker, so it survives both the drop and the clear.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // OR REPLACE keeps a single row with id 42 if this runs against an existing table.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '22bf84d3957e84f15a2b26170eb84b24')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // On destructive migration the five data tables are dropped first, then every
                // registered callback is told.
                db.execSQL("DROP TABLE IF EXISTS `timesignal_data`");
                db.execSQL("DROP TABLE IF EXISTS `trend_data`");
                db.execSQL("DROP TABLE IF EXISTS `types`");
                db.execSQL("DROP TABLE IF EXISTS `locations`");
                db.execSQL("DROP TABLE IF EXISTS `owners`");
                // The field is read once into a local so the null check and the loop see the same
                // list.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        // Each callback receives the database after the five tables have been
                        // dropped.
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        // Fired when the database file is first created, after createAllTables has
                        // built the schema.
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // mDatabase is set before the tracker and callbacks run, so anything they call on
                // this RoomDatabase uses the newly opened connection.
                mDatabase = db;
                // Sets up change tracking on this connection for the tables listed in
                // createInvalidationTracker.
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase db) {
                // Removes Room's full-text content-sync triggers before migrations run; this
                // schema declares no FTS table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Nothing runs after a migration, since this schema has no FTS triggers to recreate.
            @Override
            public void onPostMigrate(final SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
                // Capacity matches the ten columns. Each Column gives name, SQLite type, notNull
                // and primary-key position, where 1 marks the key and 0 any other column; no
                // column has a default.
                final HashMap<String, TableInfo.Column> _columnsTimesignalData = new HashMap<String, TableInfo.Column>(10);
                _columnsTimesignalData.put("timeSignalId", new TableInfo.Column("timeSignalId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTimesignalData.put("timesignal_location_id", new TableInfo.Column("timesignal_location_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTimesignalData.put("timesignal_timestamp", new TableInfo.Column("timesignal_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTimesignalData.put("timesignal_rate", new TableInfo.Column("timesignal_rate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTimesignalData.put("timesignal_rpm", new TableInfo.Column("timesignal_rpm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTimesignalData.put("timesignal_values", new TableInfo.Column("timesignal_values", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTimesignalData.put("timesignal_json", new TableInfo.Column("timesignal_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTimesignalData.put("timesignal_is_sent", new TableInfo.Column("timesignal_is_sent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTimesignalData.put("timesignal_mac_address", new TableInfo.Column("timesignal_mac_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTimesignalData.put("timesignal_send_attempts", new TableInfo.Column("timesignal_send_attempts", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTimesignalData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTimesignalData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTimesignalData = new TableInfo("timesignal_data", _columnsTimesignalData, _foreignKeysTimesignalData, _indicesTimesignalData);
                // TableInfo.read builds the same kind of description from the open file, and
                // equals compares columns, foreign keys and indexes.
                final TableInfo _existingTimesignalData = TableInfo.read(db, "timesignal_data");
                // The first mismatch ends validation with a message naming table and entity and
                // printing expected beside found; RoomOpenHelper then throws, and later tables are
                // not checked.
                if (!_infoTimesignalData.equals(_existingTimesignalData)) {
                    return new RoomOpenHelper.ValidationResult(false, "timesignal_data(nmas.route.db.TimeSignalEntity).\n"
                            + " Expected:\n" + _infoTimesignalData + "\n"
                            + " Found:\n" + _existingTimesignalData);
                }
                final HashMap<String, TableInfo.Column> _columnsTrendData = new HashMap<String, TableInfo.Column>(5);
                _columnsTrendData.put("trendDataId", new TableInfo.Column("trendDataId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTrendData.put("trend_location_id", new TableInfo.Column("trend_location_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTrendData.put("trend_type_id", new TableInfo.Column("trend_type_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTrendData.put("trend_value", new TableInfo.Column("trend_value", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTrendData.put("trend_timestamp", new TableInfo.Column("trend_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTrendData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTrendData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTrendData = new TableInfo("trend_data", _columnsTrendData, _foreignKeysTrendData, _indicesTrendData);
                final TableInfo _existingTrendData = TableInfo.read(db, "trend_data");
                if (!_infoTrendData.equals(_existingTrendData)) {
                    return new RoomOpenHelper.ValidationResult(false, "trend_data(nmas.route.db.TrendDataEntity).\n"
                            + " Expected:\n" + _infoTrendData + "\n"
                            + " Found:\n" + _existingTrendData);
                }
                final HashMap<String, TableInfo.Column> _columnsTypes = new HashMap<String, TableInfo.Column>(2);
                _columnsTypes.put("type_id", new TableInfo.Column("type_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTypes.put("type_name", new TableInfo.Column("type_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTypes = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTypes = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTypes = new TableInfo("types", _columnsTypes, _foreignKeysTypes, _indicesTypes);
                final TableInfo _existingTypes = TableInfo.read(db, "types");
                if (!_infoTypes.equals(_existingTypes)) {
                    return new RoomOpenHelper.ValidationResult(false, "types(nmas.route.db.TypeEntity).\n"
                            + " Expected:\n" + _infoTypes + "\n"
                            + " Found:\n" + _existingTypes);
                }
                // locations and owners are the only tables whose expected description includes an
                // index.
                final HashMap<String, TableInfo.Column> _columnsLocations = new HashMap<String, TableInfo.Column>(3);
                _columnsLocations.put("location_id", new TableInfo.Column("location_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocations.put("location_name", new TableInfo.Column("location_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocations.put("location_owner_id", new TableInfo.Column("location_owner_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLocations = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLocations = new HashSet<TableInfo.Index>(1);
                // Arguments are index name, unique flag, columns in index order and their sort
                // orders.
                _indicesLocations.add(new TableInfo.Index("index_locations_location_name_location_owner_id", true, Arrays.asList("location_name", "location_owner_id"), Arrays.asList("ASC", "ASC")));
                final TableInfo _infoLocations = new TableInfo("locations", _columnsLocations, _foreignKeysLocations, _indicesLocations);
                final TableInfo _existingLocations = TableInfo.read(db, "locations");
                if (!_infoLocations.equals(_existingLocations)) {
                    return new RoomOpenHelper.ValidationResult(false, "locations(nmas.route.db.LocationEntity).\n"
                            + " Expected:\n" + _infoLocations + "\n"
                            + " Found:\n" + _existingLocations);
                }
                // The owners check expects the single-column unique index created in
                // createAllTables.
                final HashMap<String, TableInfo.Column> _columnsOwners = new HashMap<String, TableInfo.Column>(2);
                _columnsOwners.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOwners.put("owner_name", new TableInfo.Column("owner_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOwners = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesOwners = new HashSet<TableInfo.Index>(1);
                _indicesOwners.add(new TableInfo.Index("index_owners_owner_name", true, Arrays.asList("owner_name"), Arrays.asList("ASC")));
                final TableInfo _infoOwners = new TableInfo("owners", _columnsOwners, _foreignKeysOwners, _indicesOwners);
                final TableInfo _existingOwners = TableInfo.read(db, "owners");
                if (!_infoOwners.equals(_existingOwners)) {
                    return new RoomOpenHelper.ValidationResult(false, "owners(nmas.route.db.OwnerEntity).\n"
                            + " Expected:\n" + _infoOwners + "\n"
                            + " Found:\n" + _existingOwners);
                }
                // Reached only when all five tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "22bf84d3957e84f15a2b26170eb84b24", "1616c0b84cd14541c0806794551d43cf");
        // config.name becomes the database file name and the RoomOpenHelper above becomes the open
        // callback.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        // The factory comes from the builder configuration, so a different SQLite backend can be
        // plugged in without touching this class.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Empty maps: the schema has no FTS shadow tables and no views.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These are the tables the tracker watches for changes; room_master_table is not among
        // them.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "timesignal_data", "trend_data", "types", "locations", "owners");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        // getWritableDatabase opens the file if it is not open yet.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All five deletes share one transaction, so a failure leaves every table as it was.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `timesignal_data`");
            _db.execSQL("DELETE FROM `trend_data`");
            _db.execSQL("DELETE FROM `types`");
            _db.execSQL("DELETE FROM `locations`");
            _db.execSQL("DELETE FROM `owners`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after endTransaction in finally, even if a delete failed. The FULL checkpoint
            // copies the write-ahead log into the main file, and VACUUM, which SQLite refuses
            // inside a transaction, runs only when no caller transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes it needs, so Room can check that the
        // builder supplied them; LocationDao_Impl contributes an empty list.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(TimeSignalDao.class, TimeSignalDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(TrendDao.class, TrendDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(TypeDao.class, TypeDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(LocationDao.class, LocationDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(OwnerDao.class, OwnerDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(RawDao.class, RawDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations are declared, so both this set and the list below are empty.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public TimeSignalDao timeSignalDao() {
        // Double-checked locking: the unlocked read serves every call after the first, and the
        // re-check under the lock on this database keeps two racing threads from each building a
        // TimeSignalDao_Impl. The other five getters repeat the pattern.
        if (_timeSignalDao != null) {
            return _timeSignalDao;
        } else {
            synchronized (this) {
                if (_timeSignalDao == null) {
                    _timeSignalDao = new TimeSignalDao_Impl(this);
                }
                return _timeSignalDao;
            }
        }
    }

    @Override
    public TrendDao trendDao() {
        if (_trendDao != null) {
            return _trendDao;
        } else {
            synchronized (this) {
                if (_trendDao == null) {
                    _trendDao = new TrendDao_Impl(this);
                }
                return _trendDao;
            }
        }
    }

    @Override
    public TypeDao typeDao() {
        if (_typeDao != null) {
            return _typeDao;
        } else {
            synchronized (this) {
                if (_typeDao == null) {
                    _typeDao = new TypeDao_Impl(this);
                }
                return _typeDao;
            }
        }
    }

    @Override
    public LocationDao locationDao() {
        if (_locationDao != null) {
            return _locationDao;
        } else {
            synchronized (this) {
                if (_locationDao == null) {
                    // LocationDao_Impl receives this database and prepares its INSERT and DELETE
                    // statements in its constructor, so that work happens once per database
                    // instance.
                    _locationDao = new LocationDao_Impl(this);
                }
                return _locationDao;
            }
        }
    }

    @Override
    public OwnerDao ownerDao() {
        if (_ownerDao != null) {
            return _ownerDao;
        } else {
            synchronized (this) {
                if (_ownerDao == null) {
                    _ownerDao = new OwnerDao_Impl(this);
                }
                return _ownerDao;
            }
        }
    }

    @Override
    public RawDao rawDao() {
        if (_rawDao != null) {
            return _rawDao;
        } else {
            synchronized (this) {
                if (_rawDao == null) {
                    // Like the others, built once and then returned from the field on every later
                    // call.
                    _rawDao = new RawDao_Impl(this);
                }
                return _rawDao;
            }
        }
    }
}
