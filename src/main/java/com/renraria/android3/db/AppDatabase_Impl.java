/*
 * Implements AppDatabase for Room. createOpenHelper wires a RoomOpenHelper delegate that creates,
 * drops, opens and validates the twelve tables, and RoomDatabase drives those callbacks when the
 * file is opened. The CREATE TABLE statements, the column lists in TABLE_COLUMNS, and the table
 * names given to dropAllTables, clearAllTables and the invalidation tracker all describe one
 * schema and must change together. Each DAO getter builds its *_Impl once, passing this database,
 * and returns that same object afterwards. getRequiredTypeConverters tells Room which converters
 * those DAOs need.
 */
package com.renraria.android3.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room-style implementation of AppDatabase, kept by hand in the shape of the generated code like
 * the *_Impl DAOs: each table is named after its entity class and has the columns of its DAO's
 * INSERT statement.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // The twelve DAO fields start null and are set once by their getters; volatile lets a getter's
  // unlocked first read see a fully constructed DAO.
  private volatile AccelerometerDao _accelerometerDao;

  private volatile ActivityTypesDao _activityTypesDao;

  private volatile AmbientDao _ambientDao;

  private volatile ExpiredResponsesDao _expiredResponsesDao;

  private volatile GravityDao _gravityDao;

  private volatile GyroscopeDao _gyroscopeDao;

  private volatile LinearAccelerometerDao _linearAccelerometerDao;

  private volatile LocationTrackingDao _locationTrackingDao;

  private volatile MagnetometerDao _magnetometerDao;

  private volatile MobileEventDao _mobileEventDao;

  private volatile PastResponsesDao _pastResponsesDao;

  private volatile StepCounterDao _stepCounterDao;

  // RoomDatabase calls this during init with the builder's configuration; every later query and
  // transaction opens the file through the helper returned here.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 goes to the delegate. The two strings passed after it are the identity hash
    // and the legacy hash that RoomOpenHelper compares with the hash stored in room_master_table
    // on open, so the first must stay equal to the value inserted in createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only when the file has no schema yet. The is/has flag columns are INTEGER NOT NULL,
        // so a row always holds a number for them; only the TEXT columns of these sensor tables
        // accept null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Accelerometer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, `z` REAL NOT NULL, `date` TEXT, `timeZoneMinutes` INTEGER NOT NULL, `networkType` TEXT, `isWifiEnabled` INTEGER NOT NULL, `isDataEnabled` INTEGER NOT NULL, `isLocationServicesEnabled` INTEGER NOT NULL, `hasFinePermissions` INTEGER NOT NULL, `hasCoarsePermissions` INTEGER NOT NULL, `isOnPowerSaveMode` INTEGER NOT NULL, `time` INTEGER NOT NULL, `sources` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ActivityTypes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stationary` INTEGER NOT NULL, `walking` INTEGER NOT NULL, `running` INTEGER NOT NULL, `automotive` INTEGER NOT NULL, `cycling` INTEGER NOT NULL, `unknown` INTEGER NOT NULL, `date` TEXT, `timeZoneMinutes` INTEGER NOT NULL, `accuracy` INTEGER NOT NULL, `networkType` TEXT, `isWifiEnabled` INTEGER NOT NULL, `isDataEnabled` INTEGER NOT NULL, `isLocationServicesEnabled` INTEGER NOT NULL, `hasFinePermissions` INTEGER NOT NULL, `hasCoarsePermissions` INTEGER NOT NULL, `isOnPowerSaveMode` INTEGER NOT NULL, `time` INTEGER NOT NULL, `sources` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Ambient` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `temperature` REAL NOT NULL, `light` REAL NOT NULL, `date` TEXT, `timeZoneMinutes` INTEGER NOT NULL, `networkType` TEXT, `accuracy` INTEGER NOT NULL, `isWifiEnabled` INTEGER NOT NULL, `isDataEnabled` INTEGER NOT NULL, `isLocationServicesEnabled` INTEGER NOT NULL, `hasFinePermissions` INTEGER NOT NULL, `hasCoarsePermissions` INTEGER NOT NULL, `isOnPowerSaveMode` INTEGER NOT NULL, `time` INTEGER NOT NULL, `sources` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ExpiredResponse` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `studyId` TEXT, `surveyId` TEXT, `triggerId` TEXT, `geofenceId` TEXT, `triggerIndex` INTEGER NOT NULL, `triggerInstanceIndex` INTEGER NOT NULL, `timeZoneMinutes` INTEGER NOT NULL, `expiryTimestamp` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Gravity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, `z` REAL NOT NULL, `date` TEXT, `timeZoneMinutes` INTEGER NOT NULL, `networkType` TEXT, `isWifiEnabled` INTEGER NOT NULL, `isDataEnabled` INTEGER NOT NULL, `isLocationServicesEnabled` INTEGER NOT NULL, `hasFinePermissions` INTEGER NOT NULL, `hasCoarsePermissions` INTEGER NOT NULL, `isOnPowerSaveMode` INTEGER NOT NULL, `time` INTEGER NOT NULL, `sources` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Gyroscope` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, `z` REAL NOT NULL, `date` TEXT, `timeZoneMinutes` INTEGER NOT NULL, `networkType` TEXT, `isWifiEnabled` INTEGER NOT NULL, `isDataEnabled` INTEGER NOT NULL, `isLocationServicesEnabled` INTEGER NOT NULL, `hasFinePermissions` INTEGER NOT NULL, `hasCoarsePermissions` INTEGER NOT NULL, `isOnPowerSaveMode` INTEGER NOT NULL, `time` INTEGER NOT NULL, `sources` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LinearAccelerometer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, `z` REAL NOT NULL, `date` TEXT, `timeZoneMinutes` INTEGER NOT NULL, `networkType` TEXT, `isWifiEnabled` INTEGER NOT NULL, `isDataEnabled` INTEGER NOT NULL, `isLocationServicesEnabled` INTEGER NOT NULL, `hasFinePermissions` INTEGER NOT NULL, `hasCoarsePermissions` INTEGER NOT NULL, `isOnPowerSaveMode` INTEGER NOT NULL, `time` INTEGER NOT NULL, `sources` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LocationPoint` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT, `time` INTEGER NOT NULL, `utcTime` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `timeZoneMinutes` INTEGER NOT NULL, `accuracy` REAL NOT NULL, `speed` REAL NOT NULL, `verticalAccuracy` REAL NOT NULL, `speedAccuracy` REAL NOT NULL, `bearing` REAL NOT NULL, `altitude` REAL NOT NULL, `bearingAccuracy` REAL NOT NULL, `age` INTEGER NOT NULL, `networkType` TEXT, `isWifiEnabled` INTEGER NOT NULL, `isDataEnabled` INTEGER NOT NULL, `isLocationServicesEnabled` INTEGER NOT NULL, `hasFinePermissions` INTEGER NOT NULL, `hasCoarsePermissions` INTEGER NOT NULL, `isOnPowerSaveMode` INTEGER NOT NULL, `discontinuous` INTEGER NOT NULL, `sources` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Magnetometer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, `z` REAL NOT NULL, `date` TEXT, `timeZoneMinutes` INTEGER NOT NULL, `networkType` TEXT, `isWifiEnabled` INTEGER NOT NULL, `isDataEnabled` INTEGER NOT NULL, `isLocationServicesEnabled` INTEGER NOT NULL, `hasFinePermissions` INTEGER NOT NULL, `hasCoarsePermissions` INTEGER NOT NULL, `isOnPowerSaveMode` INTEGER NOT NULL, `time` INTEGER NOT NULL, `sources` TEXT)");
        // In MobileEvent the INTEGER columns without NOT NULL, such as stepCountingAvailable or
        // charging, may hold null as well as a number. timezoneMinutes is spelled with a
        // lower-case z here, unlike the timeZoneMinutes of the other tables, so queries must use
        // that spelling.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MobileEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `action` TEXT, `geofenceId` TEXT, `triggerId` TEXT, `surveyId` TEXT, `studyId` TEXT, `atTime` INTEGER NOT NULL, `forTime` INTEGER NOT NULL, `timezoneMinutes` INTEGER NOT NULL, `usedMemoryinRaw` REAL NOT NULL, `usedMemoryinPercent` REAL NOT NULL, `usedDiskSpaceinRaw` REAL NOT NULL, `usedDiskSpaceinPercent` REAL NOT NULL, `totalMemory` REAL NOT NULL, `systemVersion` TEXT, `systemsUptime` TEXT, `systemName` TEXT, `stepCountingAvailable` INTEGER, `screenWidth` INTEGER NOT NULL, `screenHeight` INTEGER NOT NULL, `screenBrightness` REAL NOT NULL, `proximitySensorEnabled` INTEGER, `passiveLocationTrackingEnabled` INTEGER, `passiveLocationTrackingAllowed` INTEGER, `numberProcessors` INTEGER NOT NULL, `numberActiveProcessors` INTEGER NOT NULL, `multitaskingEnabled` INTEGER, `language` TEXT, `fullyCharged` INTEGER, `freeMemoryinRaw` REAL NOT NULL, `freeMemoryinPercent` REAL NOT NULL, `freeDiskSpaceinPercent` TEXT, `floorCountingAvailable` INTEGER, `distanceAvailable` INTEGER, `diskSpace` TEXT, `deviceName` TEXT, `deviceModel` TEXT, `debuggerAttached` INTEGER, `country` TEXT, `connectedToWiFi` INTEGER, `connectedToCellNetwork` INTEGER, `headphonesAttached` INTEGER, `accessoriesAttached` INTEGER, `pluggedIn` INTEGER, `charging` INTEGER, `carrierName` TEXT, `carrierMobileCountryCode` TEXT, `carrierISOCountryCode` TEXT, `carrierCountry` TEXT, `currency` TEXT, `applicationCPUUsage` REAL NOT NULL, `batteryLevel` REAL NOT NULL, `nameAttachedAccessories` TEXT, `numberAttachedAccessories` INTEGER NOT NULL, `notificationAuthorizationStatus` INTEGER NOT NULL, `isLowPowerModeOn` INTEGER, `canScheduleExactAlarms` INTEGER)");
        // numberResponse, skipped, timeSkipped and conditionSkipped accept null, so a row can
        // leave any of them unset.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PastResponse` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `studyId` TEXT, `surveyId` TEXT, `triggerId` TEXT, `geofenceId` TEXT, `questionId` TEXT, `stringResponse` TEXT, `numberResponse` REAL, `skipped` INTEGER, `timeSkipped` INTEGER, `conditionSkipped` INTEGER, `triggerIndex` INTEGER NOT NULL, `triggerInstanceIndex` INTEGER NOT NULL, `timeZoneMinutes` INTEGER NOT NULL, `fireTimestamp` INTEGER NOT NULL, `surveyAnswerTimestamp` INTEGER NOT NULL, `questionAnswerTimestamp` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `numberGroupResponse` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `StepCounter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stepType` INTEGER NOT NULL, `stepTime` INTEGER NOT NULL, `stepDate` TEXT, `sessionId` TEXT, `timeZoneMinutes` INTEGER NOT NULL, `networkType` TEXT, `isWifiEnabled` INTEGER NOT NULL, `isDataEnabled` INTEGER NOT NULL, `isLocationServicesEnabled` INTEGER NOT NULL, `hasFinePermissions` INTEGER NOT NULL, `hasCoarsePermissions` INTEGER NOT NULL, `isOnPowerSaveMode` INTEGER NOT NULL, `time` INTEGER NOT NULL, `sources` TEXT)");
        // Room's bookkeeping table; its single row carries the identity hash that later opens
        // compare against.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps that table at one row even if this statement runs
        // again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '78a22fe543c0da40b34868984087bd2c')");
      }

      // Runs when RoomOpenHelper falls back to a destructive migration: every table is dropped,
      // each registered callback is told, and createAllTables then builds the schema again.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Accelerometer`");
        _db.execSQL("DROP TABLE IF EXISTS `ActivityTypes`");
        _db.execSQL("DROP TABLE IF EXISTS `Ambient`");
        _db.execSQL("DROP TABLE IF EXISTS `ExpiredResponse`");
        _db.execSQL("DROP TABLE IF EXISTS `Gravity`");
        _db.execSQL("DROP TABLE IF EXISTS `Gyroscope`");
        _db.execSQL("DROP TABLE IF EXISTS `LinearAccelerometer`");
        _db.execSQL("DROP TABLE IF EXISTS `LocationPoint`");
        _db.execSQL("DROP TABLE IF EXISTS `Magnetometer`");
        _db.execSQL("DROP TABLE IF EXISTS `MobileEvent`");
        _db.execSQL("DROP TABLE IF EXISTS `PastResponse`");
        _db.execSQL("DROP TABLE IF EXISTS `StepCounter`");
        // mCallbacks holds the callbacks added on the builder and is null when none were added,
        // hence the check here and in the methods below.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called once, right after createAllTables on a new file; it only forwards to the builder
      // callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after creation or migration; mDatabase is set first because the steps
      // after it use the open database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // Sets up the tracking RoomDatabase uses to tell observers which of the tables named in
        // createInvalidationTracker changed; it runs before the callbacks, so their writes are
        // already tracked.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes Room's FTS content-sync triggers before migrations run; no table created here is
      // an FTS table.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Has nothing to do after migrations, as no table here has triggers to restore.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Each table must hold exactly the columns its DAO writes and reads.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Only column names are compared, not types, nullability or keys, and order does not
        // matter since both sides become sets. Example: if Ambient on disk lacked light, its 14
        // names differ from the 15 listed and the result is false. A missing table reads as having
        // no columns and fails the same way. HashMap order decides which table is reported when
        // several differ.
        for (Map.Entry<String, List<String>> _table : TABLE_COLUMNS.entrySet()) {
          final TableInfo _existing = TableInfo.read(_db, _table.getKey());
          if (!_existing.columns.keySet().equals(new HashSet<String>(_table.getValue()))) {
            // The message names the first mismatching table, then again as a class of this
            // package, and lists both column sets, e.g. Ambient(com.renraria.android3.db.Ambient)
            // with Expected and Found lines; RoomOpenHelper puts it into the exception it throws
            // for an invalid schema.
            return new RoomOpenHelper.ValidationResult(false, _table.getKey() + "(com.renraria.android3.db." + _table.getKey() + ").\n"
                    + " Expected:\n" + _table.getValue() + "\n"
                    + " Found:\n" + _existing.columns.keySet());
          }
        }
        // A true result needs no message, so null is passed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "78a22fe543c0da40b34868984087bd2c", "c10cd1417eb5e2d55a78313d60ba888f");
    // The file name comes from the configuration, which Room.databaseBuilder filled with
    // DATABASE_NAME; the RoomOpenHelper built above receives every create, upgrade and open event.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory is the builder's; with none set, Room uses the framework SQLite helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Maps each table name to the column names onValidateSchema expects; it is filled once in the
  // static block below and only read afterwards.
  private static final Map<String, List<String>> TABLE_COLUMNS = new HashMap<String, List<String>>();

  static {
    // Each list must name the same columns as the matching CREATE TABLE; a name present in one and
    // not the other makes every schema check fail for that table. Duplicates and order do not
    // matter, as the check compares sets.
    TABLE_COLUMNS.put("Accelerometer", Arrays.asList("id", "x", "y", "z", "date", "timeZoneMinutes", "networkType", "isWifiEnabled", "isDataEnabled", "isLocationServicesEnabled", "hasFinePermissions", "hasCoarsePermissions", "isOnPowerSaveMode", "time", "sources"));
    TABLE_COLUMNS.put("ActivityTypes", Arrays.asList("id", "stationary", "walking", "running", "automotive", "cycling", "unknown", "date", "timeZoneMinutes", "accuracy", "networkType", "isWifiEnabled", "isDataEnabled", "isLocationServicesEnabled", "hasFinePermissions", "hasCoarsePermissions", "isOnPowerSaveMode", "time", "sources"));
    TABLE_COLUMNS.put("Ambient", Arrays.asList("id", "temperature", "light", "date", "timeZoneMinutes", "networkType", "accuracy", "isWifiEnabled", "isDataEnabled", "isLocationServicesEnabled", "hasFinePermissions", "hasCoarsePermissions", "isOnPowerSaveMode", "time", "sources"));
    TABLE_COLUMNS.put("ExpiredResponse", Arrays.asList("id", "studyId", "surveyId", "triggerId", "geofenceId", "triggerIndex", "triggerInstanceIndex", "timeZoneMinutes", "expiryTimestamp", "timestamp"));
    TABLE_COLUMNS.put("Gravity", Arrays.asList("id", "x", "y", "z", "date", "timeZoneMinutes", "networkType", "isWifiEnabled", "isDataEnabled", "isLocationServicesEnabled", "hasFinePermissions", "hasCoarsePermissions", "isOnPowerSaveMode", "time", "sources"));
    TABLE_COLUMNS.put("Gyroscope", Arrays.asList("id", "x", "y", "z", "date", "timeZoneMinutes", "networkType", "isWifiEnabled", "isDataEnabled", "isLocationServicesEnabled", "hasFinePermissions", "hasCoarsePermissions", "isOnPowerSaveMode", "time", "sources"));
    TABLE_COLUMNS.put("LinearAccelerometer", Arrays.asList("id", "x", "y", "z", "date", "timeZoneMinutes", "networkType", "isWifiEnabled", "isDataEnabled", "isLocationServicesEnabled", "hasFinePermissions", "hasCoarsePermissions", "isOnPowerSaveMode", "time", "sources"));
    TABLE_COLUMNS.put("LocationPoint", Arrays.asList("id", "date", "time", "utcTime", "lat", "lon", "timeZoneMinutes", "accuracy", "speed", "verticalAccuracy", "speedAccuracy", "bearing", "altitude", "bearingAccuracy", "age", "networkType", "isWifiEnabled", "isDataEnabled", "isLocationServicesEnabled", "hasFinePermissions", "hasCoarsePermissions", "isOnPowerSaveMode", "discontinuous", "sources"));
    TABLE_COLUMNS.put("Magnetometer", Arrays.asList("id", "x", "y", "z", "date", "timeZoneMinutes", "networkType", "isWifiEnabled", "isDataEnabled", "isLocationServicesEnabled", "hasFinePermissions", "hasCoarsePermissions", "isOnPowerSaveMode", "time", "sources"));
    TABLE_COLUMNS.put("MobileEvent", Arrays.asList("id", "action", "geofenceId", "triggerId", "surveyId", "studyId", "atTime", "forTime", "timezoneMinutes", "usedMemoryinRaw", "usedMemoryinPercent", "usedDiskSpaceinRaw", "usedDiskSpaceinPercent", "totalMemory", "systemVersion", "systemsUptime", "systemName", "stepCountingAvailable", "screenWidth", "screenHeight", "screenBrightness", "proximitySensorEnabled", "passiveLocationTrackingEnabled", "passiveLocationTrackingAllowed", "numberProcessors", "numberActiveProcessors", "multitaskingEnabled", "language", "fullyCharged", "freeMemoryinRaw", "freeMemoryinPercent", "freeDiskSpaceinPercent", "floorCountingAvailable", "distanceAvailable", "diskSpace", "deviceName", "deviceModel", "debuggerAttached", "country", "connectedToWiFi", "connectedToCellNetwork", "headphonesAttached", "accessoriesAttached", "pluggedIn", "charging", "carrierName", "carrierMobileCountryCode", "carrierISOCountryCode", "carrierCountry", "currency", "applicationCPUUsage", "batteryLevel", "nameAttachedAccessories", "numberAttachedAccessories", "notificationAuthorizationStatus", "isLowPowerModeOn", "canScheduleExactAlarms"));
    TABLE_COLUMNS.put("PastResponse", Arrays.asList("id", "studyId", "surveyId", "triggerId", "geofenceId", "questionId", "stringResponse", "numberResponse", "skipped", "timeSkipped", "conditionSkipped", "triggerIndex", "triggerInstanceIndex", "timeZoneMinutes", "fireTimestamp", "surveyAnswerTimestamp", "questionAnswerTimestamp", "timestamp", "numberGroupResponse"));
    TABLE_COLUMNS.put("StepCounter", Arrays.asList("id", "stepType", "stepTime", "stepDate", "sessionId", "timeZoneMinutes", "networkType", "isWifiEnabled", "isDataEnabled", "isLocationServicesEnabled", "hasFinePermissions", "hasCoarsePermissions", "isOnPowerSaveMode", "time", "sources"));
  }

  // Lists every table whose changes Room's observers can learn of; a table left out here is
  // written to without any notification.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Accelerometer", "ActivityTypes", "Ambient", "ExpiredResponse", "Gravity", "Gyroscope", "LinearAccelerometer", "LocationPoint", "Magnetometer", "MobileEvent", "PastResponse", "StepCounter");
  }

  // Empties every table but keeps the schema. The builder in getDatabase does not allow
  // main-thread queries, so calling this from the main thread throws.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction: either all twelve tables are emptied or, if a DELETE throws, none is.
      // DELETE leaves SQLite's AUTOINCREMENT counters as they were, so new ids continue after the
      // highest one ever used.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Accelerometer`");
      _db.execSQL("DELETE FROM `ActivityTypes`");
      _db.execSQL("DELETE FROM `Ambient`");
      _db.execSQL("DELETE FROM `ExpiredResponse`");
      _db.execSQL("DELETE FROM `Gravity`");
      _db.execSQL("DELETE FROM `Gyroscope`");
      _db.execSQL("DELETE FROM `LinearAccelerometer`");
      _db.execSQL("DELETE FROM `LocationPoint`");
      _db.execSQL("DELETE FROM `Magnetometer`");
      _db.execSQL("DELETE FROM `MobileEvent`");
      _db.execSQL("DELETE FROM `PastResponse`");
      _db.execSQL("DELETE FROM `StepCounter`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs even after a failed DELETE: the transaction is ended, rolled back
      // unless marked successful, then the WAL is checkpointed into the main file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction; if the caller had an outer transaction open,
      // endTransaction above closed only the inner level, so the file is not compacted this time.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Room checks at build time that each converter class these DAOs need was supplied on the
  // builder; the list for each DAO comes from a static method of its *_Impl.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AccelerometerDao.class, AccelerometerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ActivityTypesDao.class, ActivityTypesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AmbientDao.class, AmbientDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ExpiredResponsesDao.class, ExpiredResponsesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GravityDao.class, GravityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GyroscopeDao.class, GyroscopeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LinearAccelerometerDao.class, LinearAccelerometerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocationTrackingDao.class, LocationTrackingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MagnetometerDao.class, MagnetometerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MobileEventDao.class, MobileEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PastResponsesDao.class, PastResponsesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StepCounterDao.class, StepCounterDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // All twelve getters follow this pattern: an unlocked read for the common case, then a second
  // check under the database's monitor so only one DAO is ever built per database.
  @Override
  public AccelerometerDao accelerometerModel() {
    if (_accelerometerDao != null) {
      return _accelerometerDao;
    } else {
      // The lock is this database object, shared by all twelve getters and by any other code that
      // synchronizes on it.
      synchronized(this) {
        if(_accelerometerDao == null) {
          _accelerometerDao = new AccelerometerDao_Impl(this);
        }
        return _accelerometerDao;
      }
    }
  }

  // Returns the same ActivityTypesDao_Impl on every call once built; the DAO is bound to this
  // database instance, which it receives in its constructor.
  @Override
  public ActivityTypesDao activityTypesModel() {
    if (_activityTypesDao != null) {
      return _activityTypesDao;
    } else {
      synchronized(this) {
        if(_activityTypesDao == null) {
          _activityTypesDao = new ActivityTypesDao_Impl(this);
        }
        return _activityTypesDao;
      }
    }
  }

  @Override
  public AmbientDao ambientModel() {
    if (_ambientDao != null) {
      return _ambientDao;
    } else {
      synchronized(this) {
        if(_ambientDao == null) {
          _ambientDao = new AmbientDao_Impl(this);
        }
        return _ambientDao;
      }
    }
  }

  // The getter is named expiredResponseModel while the type and field use ExpiredResponses;
  // callers go by the getter name declared in AppDatabase.
  @Override
  public ExpiredResponsesDao expiredResponseModel() {
    if (_expiredResponsesDao != null) {
      return _expiredResponsesDao;
    } else {
      synchronized(this) {
        if(_expiredResponsesDao == null) {
          _expiredResponsesDao = new ExpiredResponsesDao_Impl(this);
        }
        return _expiredResponsesDao;
      }
    }
  }

  @Override
  public GravityDao gravityModel() {
    if (_gravityDao != null) {
      return _gravityDao;
    } else {
      synchronized(this) {
        if(_gravityDao == null) {
          _gravityDao = new GravityDao_Impl(this);
        }
        return _gravityDao;
      }
    }
  }

  @Override
  public GyroscopeDao gyroscopeModel() {
    if (_gyroscopeDao != null) {
      return _gyroscopeDao;
    } else {
      synchronized(this) {
        if(_gyroscopeDao == null) {
          _gyroscopeDao = new GyroscopeDao_Impl(this);
        }
        return _gyroscopeDao;
      }
    }
  }

  @Override
  public LinearAccelerometerDao linearAccelerometerModel() {
    if (_linearAccelerometerDao != null) {
      return _linearAccelerometerDao;
    } else {
      synchronized(this) {
        if(_linearAccelerometerDao == null) {
          _linearAccelerometerDao = new LinearAccelerometerDao_Impl(this);
        }
        return _linearAccelerometerDao;
      }
    }
  }

  // Builds a LocationTrackingDao_Impl over this database; its converters are registered under
  // LocationTrackingDao in getRequiredTypeConverters.
  @Override
  public LocationTrackingDao locationTrackingModel() {
    if (_locationTrackingDao != null) {
      return _locationTrackingDao;
    } else {
      synchronized(this) {
        if(_locationTrackingDao == null) {
          _locationTrackingDao = new LocationTrackingDao_Impl(this);
        }
        return _locationTrackingDao;
      }
    }
  }

  @Override
  public MagnetometerDao magnetometerModel() {
    if (_magnetometerDao != null) {
      return _magnetometerDao;
    } else {
      synchronized(this) {
        if(_magnetometerDao == null) {
          _magnetometerDao = new MagnetometerDao_Impl(this);
        }
        return _magnetometerDao;
      }
    }
  }

  // As with the others, the first caller pays for constructing the DAO, and callers on other
  // threads wait on the lock only for that moment.
  @Override
  public MobileEventDao mobileEventModel() {
    if (_mobileEventDao != null) {
      return _mobileEventDao;
    } else {
      synchronized(this) {
        if(_mobileEventDao == null) {
          _mobileEventDao = new MobileEventDao_Impl(this);
        }
        return _mobileEventDao;
      }
    }
  }

  @Override
  public PastResponsesDao pastResponsesModel() {
    if (_pastResponsesDao != null) {
      return _pastResponsesDao;
    } else {
      synchronized(this) {
        if(_pastResponsesDao == null) {
          _pastResponsesDao = new PastResponsesDao_Impl(this);
        }
        return _pastResponsesDao;
      }
    }
  }

  // Last of the lazy getters; a new DAO added to AppDatabase needs a field, a getter like this, an
  // entry in getRequiredTypeConverters, its table in createAllTables, dropAllTables,
  // clearAllTables and TABLE_COLUMNS, and its name in the invalidation tracker.
  @Override
  public StepCounterDao stepCounterModel() {
    if (_stepCounterDao != null) {
      return _stepCounterDao;
    } else {
      synchronized(this) {
        if(_stepCounterDao == null) {
          _stepCounterDao = new StepCounterDao_Impl(this);
        }
        return _stepCounterDao;
      }
    }
  }
}
