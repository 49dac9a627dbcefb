/*
 * Stores and loads MobileEvent records in a SQLite table through Room, mapping 57 columns between
 * the entity's public fields and SQL parameters. The constructor builds three reusable statement
 * holders over one RoomDatabase: an insert adapter, an update adapter and a delete-all statement.
 * The write methods each run one of these holders inside their own transaction.
 * findAllMobileEvents reads every row back through a pooled query and a cursor. Nullable Boolean
 * fields travel as 1, 0 or NULL and are read back with any nonzero value meaning true, so both
 * directions share one encoding; the column order in each SQL string and the parameter indices in
 * each bind method must stay in step.
 */
package com.renraria.android3.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements MobileEventDao against a single RoomDatabase. Its only state is the four final fields
 * set in the constructor, which every call reuses, so one instance can serve many calls.
 */
@SuppressWarnings("unchecked")
public final class MobileEventDao_Impl implements MobileEventDao {
  /**
   * Database that owns the connection and the transactions. Every method below checks it, then
   * begins and ends its work on it.
   */
  private final RoomDatabase __db;

  /**
   * Supplies the INSERT OR IGNORE text and the binding for one entity. insertMobileEvent hands
   * entities to it and lets Room prepare and execute the statement.
   */
  private final EntityInsertionAdapter<MobileEvent> __insertionAdapterOfMobileEvent;

  /**
   * Supplies the UPDATE OR REPLACE text and binding, matching the stored row by id.
   * updateMobileEvent drives it through handle.
   */
  private final EntityDeletionOrUpdateAdapter<MobileEvent> __updateAdapterOfMobileEvent;

  /**
   * Holds the parameterless DELETE statement. deleteAll acquires it and releases it on every call,
   * so each call reuses one compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only wires the three holders to the given database. No SQL runs here; the adapters just
   * provide query text and binding logic for later calls.
   */
  public MobileEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMobileEvent = new EntityInsertionAdapter<MobileEvent>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR IGNORE makes SQLite skip, without an error, a row that would break a uniqueness or
        // primary-key rule, so inserting an event whose id is already stored leaves the old row as
        // it was. nullif(?, 0) sends an id of 0 to SQLite as NULL instead of the number 0, while
        // any other id, such as 7, goes in as given.
        return "INSERT OR IGNORE INTO `MobileEvent` (`id`,`action`,`geofenceId`,`triggerId`,`surveyId`,`studyId`,`atTime`,`forTime`,`timezoneMinutes`,`usedMemoryinRaw`,`usedMemoryinPercent`,`usedDiskSpaceinRaw`,`usedDiskSpaceinPercent`,`totalMemory`,`systemVersion`,`systemsUptime`,`systemName`,`stepCountingAvailable`,`screenWidth`,`screenHeight`,`screenBrightness`,`proximitySensorEnabled`,`passiveLocationTrackingEnabled`,`passiveLocationTrackingAllowed`,`numberProcessors`,`numberActiveProcessors`,`multitaskingEnabled`,`language`,`fullyCharged`,`freeMemoryinRaw`,`freeMemoryinPercent`,`freeDiskSpaceinPercent`,`floorCountingAvailable`,`distanceAvailable`,`diskSpace`,`deviceName`,`deviceModel`,`debuggerAttached`,`country`,`connectedToWiFi`,`connectedToCellNetwork`,`headphonesAttached`,`accessoriesAttached`,`pluggedIn`,`charging`,`carrierName`,`carrierMobileCountryCode`,`carrierISOCountryCode`,`carrierCountry`,`currency`,`applicationCPUUsage`,`batteryLevel`,`nameAttachedAccessories`,`numberAttachedAccessories`,`notificationAuthorizationStatus`,`isLowPowerModeOn`,`canScheduleExactAlarms`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Parameter indices here follow the column list in createQuery one for one, starting at 1,
      // so adding, removing or reordering a column means editing both places together. Primitive
      // fields are bound directly. String fields are bound as text or as NULL. Boolean fields pass
      // through an Integer step first.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          final MobileEvent value) {
        // Bound as a plain number even when it is 0. The nullif in the SQL, not this code, turns 0
        // into NULL.
        stmt.bindLong(1, value.id);
        // Each nullable String gets an explicit bindNull branch, so a missing value is stored as
        // SQL NULL rather than as text.
        if (value.action == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.action);
        }
        if (value.geofenceId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.geofenceId);
        }
        if (value.triggerId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.triggerId);
        }
        if (value.surveyId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.surveyId);
        }
        if (value.studyId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.studyId);
        }
        // The two timestamps and the timezone offset are primitives. They are always bound as
        // numbers, so these columns are never NULL after an insert from here.
        stmt.bindLong(7, value.atTime);
        stmt.bindLong(8, value.forTime);
        stmt.bindLong(9, value.timezoneMinutes);
        // The memory and disk figures from here through totalMemory go in as floating-point
        // values.
        stmt.bindDouble(10, value.usedMemoryinRaw);
        stmt.bindDouble(11, value.usedMemoryinPercent);
        stmt.bindDouble(12, value.usedDiskSpaceinRaw);
        stmt.bindDouble(13, value.usedDiskSpaceinPercent);
        stmt.bindDouble(14, value.totalMemory);
        if (value.systemVersion == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.systemVersion);
        }
        if (value.systemsUptime == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.systemsUptime);
        }
        if (value.systemName == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.systemName);
        }
        // Maps a Boolean to 1 for true and 0 for false, and keeps null as null. One INTEGER column
        // can therefore hold three states, which findAllMobileEvents turns back into the same
        // three.
        final Integer _tmp;
        if (value.stepCountingAvailable == null) {
          _tmp = null;
        } else {
          _tmp = value.stepCountingAvailable ? 1 : 0;
        }
        // The null test is made on the Integer, not the Boolean, so a null field reaches the
        // column as NULL and never as 0 or 1.
        if (_tmp == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp);
        }
        // Screen width and height are bound as integers and brightness as a floating-point number.
        // None of the three can be NULL.
        stmt.bindLong(19, value.screenWidth);
        stmt.bindLong(20, value.screenHeight);
        stmt.bindDouble(21, value.screenBrightness);
        // Same three-state mapping as stepCountingAvailable. For example, true binds 1 at index
        // 22, false binds 0, and null binds NULL.
        final Integer _tmp_1;
        if (value.proximitySensorEnabled == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.proximitySensorEnabled ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, _tmp_1);
        }
        final Integer _tmp_2;
        if (value.passiveLocationTrackingEnabled == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.passiveLocationTrackingEnabled ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.passiveLocationTrackingAllowed == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.passiveLocationTrackingAllowed ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindLong(24, _tmp_3);
        }
        // The two processor counts are primitive ints bound as longs, so they always carry a
        // number.
        stmt.bindLong(25, value.numberProcessors);
        stmt.bindLong(26, value.numberActiveProcessors);
        final Integer _tmp_4;
        if (value.multitaskingEnabled == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.multitaskingEnabled ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, _tmp_4);
        }
        if (value.language == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.language);
        }
        // Same three-state mapping. Index 29 must stay aligned with the fullyCharged position in
        // the column list.
        final Integer _tmp_5;
        if (value.fullyCharged == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.fullyCharged ? 1 : 0;
        }
        if (_tmp_5 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, _tmp_5);
        }
        // Free memory is bound as a raw figure and as a percentage, both floating point.
        stmt.bindDouble(30, value.freeMemoryinRaw);
        stmt.bindDouble(31, value.freeMemoryinPercent);
        // This percentage field is a String and is bound as text, or as NULL when absent.
        if (value.freeDiskSpaceinPercent == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.freeDiskSpaceinPercent);
        }
        final Integer _tmp_6;
        if (value.floorCountingAvailable == null) {
          _tmp_6 = null;
        } else {
          _tmp_6 = value.floorCountingAvailable ? 1 : 0;
        }
        if (_tmp_6 == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindLong(33, _tmp_6);
        }
        final Integer _tmp_7;
        if (value.distanceAvailable == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = value.distanceAvailable ? 1 : 0;
        }
        if (_tmp_7 == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindLong(34, _tmp_7);
        }
        if (value.diskSpace == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.diskSpace);
        }
        if (value.deviceName == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.deviceName);
        }
        if (value.deviceModel == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.deviceModel);
        }
        final Integer _tmp_8;
        if (value.debuggerAttached == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = value.debuggerAttached ? 1 : 0;
        }
        if (_tmp_8 == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindLong(38, _tmp_8);
        }
        if (value.country == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.country);
        }
        final Integer _tmp_9;
        if (value.connectedToWiFi == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = value.connectedToWiFi ? 1 : 0;
        }
        if (_tmp_9 == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindLong(40, _tmp_9);
        }
        final Integer _tmp_10;
        if (value.connectedToCellNetwork == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = value.connectedToCellNetwork ? 1 : 0;
        }
        if (_tmp_10 == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindLong(41, _tmp_10);
        }
        final Integer _tmp_11;
        if (value.headphonesAttached == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = value.headphonesAttached ? 1 : 0;
        }
        if (_tmp_11 == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindLong(42, _tmp_11);
        }
        final Integer _tmp_12;
        if (value.accessoriesAttached == null) {
          _tmp_12 = null;
        } else {
          _tmp_12 = value.accessoriesAttached ? 1 : 0;
        }
        if (_tmp_12 == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindLong(43, _tmp_12);
        }
        final Integer _tmp_13;
        if (value.pluggedIn == null) {
          _tmp_13 = null;
        } else {
          _tmp_13 = value.pluggedIn ? 1 : 0;
        }
        if (_tmp_13 == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindLong(44, _tmp_13);
        }
        final Integer _tmp_14;
        if (value.charging == null) {
          _tmp_14 = null;
        } else {
          _tmp_14 = value.charging ? 1 : 0;
        }
        if (_tmp_14 == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindLong(45, _tmp_14);
        }
        if (value.carrierName == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindString(46, value.carrierName);
        }
        if (value.carrierMobileCountryCode == null) {
          stmt.bindNull(47);
        } else {
          stmt.bindString(47, value.carrierMobileCountryCode);
        }
        if (value.carrierISOCountryCode == null) {
          stmt.bindNull(48);
        } else {
          stmt.bindString(48, value.carrierISOCountryCode);
        }
        if (value.carrierCountry == null) {
          stmt.bindNull(49);
        } else {
          stmt.bindString(49, value.carrierCountry);
        }
        if (value.currency == null) {
          stmt.bindNull(50);
        } else {
          stmt.bindString(50, value.currency);
        }
        // CPU usage and battery level are floating-point primitives, so both columns always get a
        // number.
        stmt.bindDouble(51, value.applicationCPUUsage);
        stmt.bindDouble(52, value.batteryLevel);
        if (value.nameAttachedAccessories == null) {
          stmt.bindNull(53);
        } else {
          stmt.bindString(53, value.nameAttachedAccessories);
        }
        // The attached-accessory count and the notification status are primitive ints, bound as
        // numbers and never NULL.
        stmt.bindLong(54, value.numberAttachedAccessories);
        stmt.bindLong(55, value.notificationAuthorizationStatus);
        final Integer _tmp_15;
        if (value.isLowPowerModeOn == null) {
          _tmp_15 = null;
        } else {
          _tmp_15 = value.isLowPowerModeOn ? 1 : 0;
        }
        if (_tmp_15 == null) {
          stmt.bindNull(56);
        } else {
          stmt.bindLong(56, _tmp_15);
        }
        // Index 57 is the last placeholder in the insert SQL. Any column added after this one
        // needs both a new placeholder and the next index.
        final Integer _tmp_16;
        if (value.canScheduleExactAlarms == null) {
          _tmp_16 = null;
        } else {
          _tmp_16 = value.canScheduleExactAlarms ? 1 : 0;
        }
        if (_tmp_16 == null) {
          stmt.bindNull(57);
        } else {
          stmt.bindLong(57, _tmp_16);
        }
      }
    };
    // The update adapter binds the same fields as the insert adapter, plus the key for the WHERE
    // clause.
    this.__updateAdapterOfMobileEvent = new EntityDeletionOrUpdateAdapter<MobileEvent>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means that if the new values break a uniqueness rule, SQLite deletes the
        // conflicting rows and then completes the update. Because rows are matched by WHERE id =
        // ?, an event that is not stored yet is not created; the statement just changes zero rows.
        return "UPDATE OR REPLACE `MobileEvent` SET `id` = ?,`action` = ?,`geofenceId` = ?,`triggerId` = ?,`surveyId` = ?,`studyId` = ?,`atTime` = ?,`forTime` = ?,`timezoneMinutes` = ?,`usedMemoryinRaw` = ?,`usedMemoryinPercent` = ?,`usedDiskSpaceinRaw` = ?,`usedDiskSpaceinPercent` = ?,`totalMemory` = ?,`systemVersion` = ?,`systemsUptime` = ?,`systemName` = ?,`stepCountingAvailable` = ?,`screenWidth` = ?,`screenHeight` = ?,`screenBrightness` = ?,`proximitySensorEnabled` = ?,`passiveLocationTrackingEnabled` = ?,`passiveLocationTrackingAllowed` = ?,`numberProcessors` = ?,`numberActiveProcessors` = ?,`multitaskingEnabled` = ?,`language` = ?,`fullyCharged` = ?,`freeMemoryinRaw` = ?,`freeMemoryinPercent` = ?,`freeDiskSpaceinPercent` = ?,`floorCountingAvailable` = ?,`distanceAvailable` = ?,`diskSpace` = ?,`deviceName` = ?,`deviceModel` = ?,`debuggerAttached` = ?,`country` = ?,`connectedToWiFi` = ?,`connectedToCellNetwork` = ?,`headphonesAttached` = ?,`accessoriesAttached` = ?,`pluggedIn` = ?,`charging` = ?,`carrierName` = ?,`carrierMobileCountryCode` = ?,`carrierISOCountryCode` = ?,`carrierCountry` = ?,`currency` = ?,`applicationCPUUsage` = ?,`batteryLevel` = ?,`nameAttachedAccessories` = ?,`numberAttachedAccessories` = ?,`notificationAuthorizationStatus` = ?,`isLowPowerModeOn` = ?,`canScheduleExactAlarms` = ? WHERE `id` = ?";
      }

      // Binds the same 57 values at the same indices as the insert adapter, then binds id once
      // more at index 58 for the WHERE clause. The two bind methods must be changed together.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          final MobileEvent value) {
        // The id column is set to the same value that the row is matched on, so the key never
        // moves. For id 12 the statement amounts to SET id = 12 … WHERE id = 12.
        stmt.bindLong(1, value.id);
        if (value.action == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.action);
        }
        if (value.geofenceId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.geofenceId);
        }
        if (value.triggerId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.triggerId);
        }
        if (value.surveyId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.surveyId);
        }
        if (value.studyId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.studyId);
        }
        stmt.bindLong(7, value.atTime);
        stmt.bindLong(8, value.forTime);
        stmt.bindLong(9, value.timezoneMinutes);
        stmt.bindDouble(10, value.usedMemoryinRaw);
        stmt.bindDouble(11, value.usedMemoryinPercent);
        stmt.bindDouble(12, value.usedDiskSpaceinRaw);
        stmt.bindDouble(13, value.usedDiskSpaceinPercent);
        stmt.bindDouble(14, value.totalMemory);
        if (value.systemVersion == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.systemVersion);
        }
        if (value.systemsUptime == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.systemsUptime);
        }
        if (value.systemName == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.systemName);
        }
        // Booleans are encoded here exactly as in the insert path, so a row written by either
        // statement reads back the same way.
        final Integer _tmp;
        if (value.stepCountingAvailable == null) {
          _tmp = null;
        } else {
          _tmp = value.stepCountingAvailable ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp);
        }
        stmt.bindLong(19, value.screenWidth);
        stmt.bindLong(20, value.screenHeight);
        stmt.bindDouble(21, value.screenBrightness);
        final Integer _tmp_1;
        if (value.proximitySensorEnabled == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.proximitySensorEnabled ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, _tmp_1);
        }
        final Integer _tmp_2;
        if (value.passiveLocationTrackingEnabled == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.passiveLocationTrackingEnabled ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.passiveLocationTrackingAllowed == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.passiveLocationTrackingAllowed ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindLong(24, _tmp_3);
        }
        stmt.bindLong(25, value.numberProcessors);
        stmt.bindLong(26, value.numberActiveProcessors);
        final Integer _tmp_4;
        if (value.multitaskingEnabled == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.multitaskingEnabled ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, _tmp_4);
        }
        if (value.language == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.language);
        }
        final Integer _tmp_5;
        if (value.fullyCharged == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.fullyCharged ? 1 : 0;
        }
        if (_tmp_5 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, _tmp_5);
        }
        // The free-memory pair is bound as floating point, matching the insert adapter at indices
        // 30 and 31.
        stmt.bindDouble(30, value.freeMemoryinRaw);
        stmt.bindDouble(31, value.freeMemoryinPercent);
        if (value.freeDiskSpaceinPercent == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.freeDiskSpaceinPercent);
        }
        final Integer _tmp_6;
        if (value.floorCountingAvailable == null) {
          _tmp_6 = null;
        } else {
          _tmp_6 = value.floorCountingAvailable ? 1 : 0;
        }
        if (_tmp_6 == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindLong(33, _tmp_6);
        }
        final Integer _tmp_7;
        if (value.distanceAvailable == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = value.distanceAvailable ? 1 : 0;
        }
        if (_tmp_7 == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindLong(34, _tmp_7);
        }
        if (value.diskSpace == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.diskSpace);
        }
        if (value.deviceName == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.deviceName);
        }
        if (value.deviceModel == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.deviceModel);
        }
        final Integer _tmp_8;
        if (value.debuggerAttached == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = value.debuggerAttached ? 1 : 0;
        }
        if (_tmp_8 == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindLong(38, _tmp_8);
        }
        if (value.country == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.country);
        }
        final Integer _tmp_9;
        if (value.connectedToWiFi == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = value.connectedToWiFi ? 1 : 0;
        }
        if (_tmp_9 == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindLong(40, _tmp_9);
        }
        final Integer _tmp_10;
        if (value.connectedToCellNetwork == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = value.connectedToCellNetwork ? 1 : 0;
        }
        if (_tmp_10 == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindLong(41, _tmp_10);
        }
        final Integer _tmp_11;
        if (value.headphonesAttached == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = value.headphonesAttached ? 1 : 0;
        }
        if (_tmp_11 == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindLong(42, _tmp_11);
        }
        final Integer _tmp_12;
        if (value.accessoriesAttached == null) {
          _tmp_12 = null;
        } else {
          _tmp_12 = value.accessoriesAttached ? 1 : 0;
        }
        if (_tmp_12 == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindLong(43, _tmp_12);
        }
        final Integer _tmp_13;
        if (value.pluggedIn == null) {
          _tmp_13 = null;
        } else {
          _tmp_13 = value.pluggedIn ? 1 : 0;
        }
        if (_tmp_13 == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindLong(44, _tmp_13);
        }
        final Integer _tmp_14;
        if (value.charging == null) {
          _tmp_14 = null;
        } else {
          _tmp_14 = value.charging ? 1 : 0;
        }
        if (_tmp_14 == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindLong(45, _tmp_14);
        }
        if (value.carrierName == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindString(46, value.carrierName);
        }
        if (value.carrierMobileCountryCode == null) {
          stmt.bindNull(47);
        } else {
          stmt.bindString(47, value.carrierMobileCountryCode);
        }
        if (value.carrierISOCountryCode == null) {
          stmt.bindNull(48);
        } else {
          stmt.bindString(48, value.carrierISOCountryCode);
        }
        if (value.carrierCountry == null) {
          stmt.bindNull(49);
        } else {
          stmt.bindString(49, value.carrierCountry);
        }
        if (value.currency == null) {
          stmt.bindNull(50);
        } else {
          stmt.bindString(50, value.currency);
        }
        stmt.bindDouble(51, value.applicationCPUUsage);
        stmt.bindDouble(52, value.batteryLevel);
        if (value.nameAttachedAccessories == null) {
          stmt.bindNull(53);
        } else {
          stmt.bindString(53, value.nameAttachedAccessories);
        }
        stmt.bindLong(54, value.numberAttachedAccessories);
        stmt.bindLong(55, value.notificationAuthorizationStatus);
        final Integer _tmp_15;
        if (value.isLowPowerModeOn == null) {
          _tmp_15 = null;
        } else {
          _tmp_15 = value.isLowPowerModeOn ? 1 : 0;
        }
        if (_tmp_15 == null) {
          stmt.bindNull(56);
        } else {
          stmt.bindLong(56, _tmp_15);
        }
        final Integer _tmp_16;
        if (value.canScheduleExactAlarms == null) {
          _tmp_16 = null;
        } else {
          _tmp_16 = value.canScheduleExactAlarms ? 1 : 0;
        }
        if (_tmp_16 == null) {
          stmt.bindNull(57);
        } else {
          stmt.bindLong(57, _tmp_16);
        }
        // Index 58 is the WHERE placeholder, one past the 57 SET values. Without it the statement
        // would have an unbound parameter, which SQLite treats as NULL, and no row would match.
        stmt.bindLong(58, value.id);
      }
    };
    // The delete statement has no parameters, so acquiring it needs no binding step.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite table names are case-insensitive, so mobileEvent refers to the same table that
        // the insert and update SQL name as MobileEvent. With no WHERE clause, every row is
        // removed.
        final String _query = "DELETE FROM mobileEvent";
        return _query;
      }
    };
  }

  /**
   * Runs one insert inside its own transaction. A conflict is not an error under OR IGNORE, so the
   * call returns normally even when nothing was written. Any exception from binding or executing
   * skips the success mark and rolls the transaction back.
   */
  @Override
  public void insertMobileEvent(final MobileEvent mobileEvent) {
    // Room's check that this blocking call is not being made from inside a suspending transaction
    // owned by another thread; it throws in that case before any work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMobileEvent.insert(mobileEvent);
      // Marks the transaction to commit. It must come after the write and before endTransaction,
      // or the insert is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      // Placed in finally so the transaction is always closed. It commits when marked successful
      // and rolls back otherwise.
      __db.endTransaction();
    }
  }

  /**
   * Updates the stored row whose id equals the entity's id, inside a transaction with the same
   * commit and rollback rules as the insert. handle reports how many rows changed, and this method
   * drops that count, so an id that matches no row changes nothing and raises no error.
   */
  @Override
  public void updateMobileEvent(final MobileEvent mobileEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMobileEvent.handle(mobileEvent);
      // Reached only if handle returned without throwing, so a failed update never commits.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties the table in one transaction. It uses the shared prepared statement instead of
   * building new SQL on each call.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released only in the finally
    // block after endTransaction, so it is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of deleted rows, which is ignored here. On an empty table it deletes
      // nothing and succeeds.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returning the statement lets the next deleteAll reuse the same compiled statement.
      // Skipping this step would force another statement to be built.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Reads every row into a new list. The query has no ORDER BY, so the order is whatever SQLite
   * returns. An empty table gives an empty list, never null.
   */
  @Override
  @NonNull
  public List<MobileEvent> findAllMobileEvents() {
    final String _sql = "SELECT * FROM mobileEvent";
    // Borrows a pooled query object with zero bind arguments. It is handed back in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks DBUtil not to copy the cursor into memory first, and null means no cancellation
    // signal. This read runs outside any explicit transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column position is looked up by name once, before the loop, and reused for every row.
      // getColumnIndexOrThrow throws if a name is missing, so a table lacking any of these columns
      // fails here rather than partway through a row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfGeofenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceId");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyId");
      final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "studyId");
      final int _cursorIndexOfAtTime = CursorUtil.getColumnIndexOrThrow(_cursor, "atTime");
      final int _cursorIndexOfForTime = CursorUtil.getColumnIndexOrThrow(_cursor, "forTime");
      final int _cursorIndexOfTimezoneMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "timezoneMinutes");
      final int _cursorIndexOfUsedMemoryinRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "usedMemoryinRaw");
      final int _cursorIndexOfUsedMemoryinPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "usedMemoryinPercent");
      final int _cursorIndexOfUsedDiskSpaceinRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "usedDiskSpaceinRaw");
      final int _cursorIndexOfUsedDiskSpaceinPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "usedDiskSpaceinPercent");
      final int _cursorIndexOfTotalMemory = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMemory");
      final int _cursorIndexOfSystemVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "systemVersion");
      final int _cursorIndexOfSystemsUptime = CursorUtil.getColumnIndexOrThrow(_cursor, "systemsUptime");
      final int _cursorIndexOfSystemName = CursorUtil.getColumnIndexOrThrow(_cursor, "systemName");
      final int _cursorIndexOfStepCountingAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "stepCountingAvailable");
      final int _cursorIndexOfScreenWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "screenWidth");
      final int _cursorIndexOfScreenHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "screenHeight");
      final int _cursorIndexOfScreenBrightness = CursorUtil.getColumnIndexOrThrow(_cursor, "screenBrightness");
      final int _cursorIndexOfProximitySensorEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "proximitySensorEnabled");
      final int _cursorIndexOfPassiveLocationTrackingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "passiveLocationTrackingEnabled");
      final int _cursorIndexOfPassiveLocationTrackingAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "passiveLocationTrackingAllowed");
      final int _cursorIndexOfNumberProcessors = CursorUtil.getColumnIndexOrThrow(_cursor, "numberProcessors");
      final int _cursorIndexOfNumberActiveProcessors = CursorUtil.getColumnIndexOrThrow(_cursor, "numberActiveProcessors");
      final int _cursorIndexOfMultitaskingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "multitaskingEnabled");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfFullyCharged = CursorUtil.getColumnIndexOrThrow(_cursor, "fullyCharged");
      final int _cursorIndexOfFreeMemoryinRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "freeMemoryinRaw");
      final int _cursorIndexOfFreeMemoryinPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "freeMemoryinPercent");
      final int _cursorIndexOfFreeDiskSpaceinPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "freeDiskSpaceinPercent");
      final int _cursorIndexOfFloorCountingAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "floorCountingAvailable");
      final int _cursorIndexOfDistanceAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceAvailable");
      final int _cursorIndexOfDiskSpace = CursorUtil.getColumnIndexOrThrow(_cursor, "diskSpace");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
      final int _cursorIndexOfDebuggerAttached = CursorUtil.getColumnIndexOrThrow(_cursor, "debuggerAttached");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfConnectedToWiFi = CursorUtil.getColumnIndexOrThrow(_cursor, "connectedToWiFi");
      final int _cursorIndexOfConnectedToCellNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "connectedToCellNetwork");
      final int _cursorIndexOfHeadphonesAttached = CursorUtil.getColumnIndexOrThrow(_cursor, "headphonesAttached");
      final int _cursorIndexOfAccessoriesAttached = CursorUtil.getColumnIndexOrThrow(_cursor, "accessoriesAttached");
      final int _cursorIndexOfPluggedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "pluggedIn");
      final int _cursorIndexOfCharging = CursorUtil.getColumnIndexOrThrow(_cursor, "charging");
      final int _cursorIndexOfCarrierName = CursorUtil.getColumnIndexOrThrow(_cursor, "carrierName");
      final int _cursorIndexOfCarrierMobileCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "carrierMobileCountryCode");
      final int _cursorIndexOfCarrierISOCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "carrierISOCountryCode");
      final int _cursorIndexOfCarrierCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "carrierCountry");
      final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
      final int _cursorIndexOfApplicationCPUUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "applicationCPUUsage");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryLevel");
      final int _cursorIndexOfNameAttachedAccessories = CursorUtil.getColumnIndexOrThrow(_cursor, "nameAttachedAccessories");
      final int _cursorIndexOfNumberAttachedAccessories = CursorUtil.getColumnIndexOrThrow(_cursor, "numberAttachedAccessories");
      final int _cursorIndexOfNotificationAuthorizationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationAuthorizationStatus");
      final int _cursorIndexOfIsLowPowerModeOn = CursorUtil.getColumnIndexOrThrow(_cursor, "isLowPowerModeOn");
      final int _cursorIndexOfCanScheduleExactAlarms = CursorUtil.getColumnIndexOrThrow(_cursor, "canScheduleExactAlarms");
      // Sized to the row count, so the list does not need to grow while it fills.
      final List<MobileEvent> _result = new ArrayList<MobileEvent>(_cursor.getCount());
      // The cursor starts before the first row, so this loop visits each row exactly once and does
      // not run at all when the table is empty.
      while (_cursor.moveToNext()) {
        final MobileEvent _item;
        // A new entity is built for each row and filled field by field, so no object is shared
        // between list entries.
        _item = new MobileEvent();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // String columns are checked with isNull first, so SQL NULL becomes a Java null rather
        // than a string.
        if (_cursor.isNull(_cursorIndexOfAction)) {
          _item.action = null;
        } else {
          _item.action = _cursor.getString(_cursorIndexOfAction);
        }
        if (_cursor.isNull(_cursorIndexOfGeofenceId)) {
          _item.geofenceId = null;
        } else {
          _item.geofenceId = _cursor.getString(_cursorIndexOfGeofenceId);
        }
        if (_cursor.isNull(_cursorIndexOfTriggerId)) {
          _item.triggerId = null;
        } else {
          _item.triggerId = _cursor.getString(_cursorIndexOfTriggerId);
        }
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _item.surveyId = null;
        } else {
          _item.surveyId = _cursor.getString(_cursorIndexOfSurveyId);
        }
        if (_cursor.isNull(_cursorIndexOfStudyId)) {
          _item.studyId = null;
        } else {
          _item.studyId = _cursor.getString(_cursorIndexOfStudyId);
        }
        // Primitive columns are read without any null check, because their fields cannot hold
        // null.
        _item.atTime = _cursor.getLong(_cursorIndexOfAtTime);
        _item.forTime = _cursor.getLong(_cursorIndexOfForTime);
        _item.timezoneMinutes = _cursor.getInt(_cursorIndexOfTimezoneMinutes);
        _item.usedMemoryinRaw = _cursor.getDouble(_cursorIndexOfUsedMemoryinRaw);
        _item.usedMemoryinPercent = _cursor.getDouble(_cursorIndexOfUsedMemoryinPercent);
        _item.usedDiskSpaceinRaw = _cursor.getDouble(_cursorIndexOfUsedDiskSpaceinRaw);
        _item.usedDiskSpaceinPercent = _cursor.getDouble(_cursorIndexOfUsedDiskSpaceinPercent);
        _item.totalMemory = _cursor.getDouble(_cursorIndexOfTotalMemory);
        if (_cursor.isNull(_cursorIndexOfSystemVersion)) {
          _item.systemVersion = null;
        } else {
          _item.systemVersion = _cursor.getString(_cursorIndexOfSystemVersion);
        }
        if (_cursor.isNull(_cursorIndexOfSystemsUptime)) {
          _item.systemsUptime = null;
        } else {
          _item.systemsUptime = _cursor.getString(_cursorIndexOfSystemsUptime);
        }
        if (_cursor.isNull(_cursorIndexOfSystemName)) {
          _item.systemName = null;
        } else {
          _item.systemName = _cursor.getString(_cursorIndexOfSystemName);
        }
        // Booleans come back in two steps: first the INTEGER or null, then nonzero mapped to true.
        // For example, a stored 1 gives true, 0 gives false and NULL gives null; a stored 2 would
        // also give true.
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStepCountingAvailable)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStepCountingAvailable);
        }
        final Boolean _tmp_1;
        if (_tmp == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _tmp != 0;
        }
        _item.stepCountingAvailable = _tmp_1;
        _item.screenWidth = _cursor.getInt(_cursorIndexOfScreenWidth);
        _item.screenHeight = _cursor.getInt(_cursorIndexOfScreenHeight);
        // The brightness field is a float. It was widened to a double when bound and is narrowed
        // back here, so a value written by this DAO reads back unchanged.
        _item.screenBrightness = _cursor.getFloat(_cursorIndexOfScreenBrightness);
        // Same two-step decode as stepCountingAvailable. Each Boolean column gets its own pair of
        // temporaries, so the decodes stay independent.
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfProximitySensorEnabled)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfProximitySensorEnabled);
        }
        final Boolean _tmp_3;
        if (_tmp_2 == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _tmp_2 != 0;
        }
        _item.proximitySensorEnabled = _tmp_3;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfPassiveLocationTrackingEnabled)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfPassiveLocationTrackingEnabled);
        }
        final Boolean _tmp_5;
        if (_tmp_4 == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _tmp_4 != 0;
        }
        _item.passiveLocationTrackingEnabled = _tmp_5;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfPassiveLocationTrackingAllowed)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfPassiveLocationTrackingAllowed);
        }
        final Boolean _tmp_7;
        if (_tmp_6 == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _tmp_6 != 0;
        }
        _item.passiveLocationTrackingAllowed = _tmp_7;
        _item.numberProcessors = _cursor.getInt(_cursorIndexOfNumberProcessors);
        _item.numberActiveProcessors = _cursor.getInt(_cursorIndexOfNumberActiveProcessors);
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfMultitaskingEnabled)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfMultitaskingEnabled);
        }
        final Boolean _tmp_9;
        if (_tmp_8 == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _tmp_8 != 0;
        }
        _item.multitaskingEnabled = _tmp_9;
        if (_cursor.isNull(_cursorIndexOfLanguage)) {
          _item.language = null;
        } else {
          _item.language = _cursor.getString(_cursorIndexOfLanguage);
        }
        // fullyCharged keeps its three states on the way back too: a null field written earlier
        // reads back as null, not false.
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfFullyCharged)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfFullyCharged);
        }
        final Boolean _tmp_11;
        if (_tmp_10 == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _tmp_10 != 0;
        }
        _item.fullyCharged = _tmp_11;
        // The free-memory figures are read back as doubles, matching how they were bound.
        _item.freeMemoryinRaw = _cursor.getDouble(_cursorIndexOfFreeMemoryinRaw);
        _item.freeMemoryinPercent = _cursor.getDouble(_cursorIndexOfFreeMemoryinPercent);
        if (_cursor.isNull(_cursorIndexOfFreeDiskSpaceinPercent)) {
          _item.freeDiskSpaceinPercent = null;
        } else {
          _item.freeDiskSpaceinPercent = _cursor.getString(_cursorIndexOfFreeDiskSpaceinPercent);
        }
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfFloorCountingAvailable)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfFloorCountingAvailable);
        }
        final Boolean _tmp_13;
        if (_tmp_12 == null) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _tmp_12 != 0;
        }
        _item.floorCountingAvailable = _tmp_13;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfDistanceAvailable)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfDistanceAvailable);
        }
        final Boolean _tmp_15;
        if (_tmp_14 == null) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _tmp_14 != 0;
        }
        _item.distanceAvailable = _tmp_15;
        if (_cursor.isNull(_cursorIndexOfDiskSpace)) {
          _item.diskSpace = null;
        } else {
          _item.diskSpace = _cursor.getString(_cursorIndexOfDiskSpace);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _item.deviceName = null;
        } else {
          _item.deviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
          _item.deviceModel = null;
        } else {
          _item.deviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
        }
        final Integer _tmp_16;
        if (_cursor.isNull(_cursorIndexOfDebuggerAttached)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getInt(_cursorIndexOfDebuggerAttached);
        }
        final Boolean _tmp_17;
        if (_tmp_16 == null) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _tmp_16 != 0;
        }
        _item.debuggerAttached = _tmp_17;
        if (_cursor.isNull(_cursorIndexOfCountry)) {
          _item.country = null;
        } else {
          _item.country = _cursor.getString(_cursorIndexOfCountry);
        }
        final Integer _tmp_18;
        if (_cursor.isNull(_cursorIndexOfConnectedToWiFi)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getInt(_cursorIndexOfConnectedToWiFi);
        }
        final Boolean _tmp_19;
        if (_tmp_18 == null) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _tmp_18 != 0;
        }
        _item.connectedToWiFi = _tmp_19;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfConnectedToCellNetwork)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfConnectedToCellNetwork);
        }
        final Boolean _tmp_21;
        if (_tmp_20 == null) {
          _tmp_21 = null;
        } else {
          _tmp_21 = _tmp_20 != 0;
        }
        _item.connectedToCellNetwork = _tmp_21;
        final Integer _tmp_22;
        if (_cursor.isNull(_cursorIndexOfHeadphonesAttached)) {
          _tmp_22 = null;
        } else {
          _tmp_22 = _cursor.getInt(_cursorIndexOfHeadphonesAttached);
        }
        final Boolean _tmp_23;
        if (_tmp_22 == null) {
          _tmp_23 = null;
        } else {
          _tmp_23 = _tmp_22 != 0;
        }
        _item.headphonesAttached = _tmp_23;
        final Integer _tmp_24;
        if (_cursor.isNull(_cursorIndexOfAccessoriesAttached)) {
          _tmp_24 = null;
        } else {
          _tmp_24 = _cursor.getInt(_cursorIndexOfAccessoriesAttached);
        }
        final Boolean _tmp_25;
        if (_tmp_24 == null) {
          _tmp_25 = null;
        } else {
          _tmp_25 = _tmp_24 != 0;
        }
        _item.accessoriesAttached = _tmp_25;
        final Integer _tmp_26;
        if (_cursor.isNull(_cursorIndexOfPluggedIn)) {
          _tmp_26 = null;
        } else {
          _tmp_26 = _cursor.getInt(_cursorIndexOfPluggedIn);
        }
        final Boolean _tmp_27;
        if (_tmp_26 == null) {
          _tmp_27 = null;
        } else {
          _tmp_27 = _tmp_26 != 0;
        }
        _item.pluggedIn = _tmp_27;
        final Integer _tmp_28;
        if (_cursor.isNull(_cursorIndexOfCharging)) {
          _tmp_28 = null;
        } else {
          _tmp_28 = _cursor.getInt(_cursorIndexOfCharging);
        }
        final Boolean _tmp_29;
        if (_tmp_28 == null) {
          _tmp_29 = null;
        } else {
          _tmp_29 = _tmp_28 != 0;
        }
        _item.charging = _tmp_29;
        if (_cursor.isNull(_cursorIndexOfCarrierName)) {
          _item.carrierName = null;
        } else {
          _item.carrierName = _cursor.getString(_cursorIndexOfCarrierName);
        }
        if (_cursor.isNull(_cursorIndexOfCarrierMobileCountryCode)) {
          _item.carrierMobileCountryCode = null;
        } else {
          _item.carrierMobileCountryCode = _cursor.getString(_cursorIndexOfCarrierMobileCountryCode);
        }
        if (_cursor.isNull(_cursorIndexOfCarrierISOCountryCode)) {
          _item.carrierISOCountryCode = null;
        } else {
          _item.carrierISOCountryCode = _cursor.getString(_cursorIndexOfCarrierISOCountryCode);
        }
        if (_cursor.isNull(_cursorIndexOfCarrierCountry)) {
          _item.carrierCountry = null;
        } else {
          _item.carrierCountry = _cursor.getString(_cursorIndexOfCarrierCountry);
        }
        if (_cursor.isNull(_cursorIndexOfCurrency)) {
          _item.currency = null;
        } else {
          _item.currency = _cursor.getString(_cursorIndexOfCurrency);
        }
        // CPU usage and battery level are float fields read with getFloat. As with brightness, the
        // double written from a float narrows back to the same float.
        _item.applicationCPUUsage = _cursor.getFloat(_cursorIndexOfApplicationCPUUsage);
        _item.batteryLevel = _cursor.getFloat(_cursorIndexOfBatteryLevel);
        if (_cursor.isNull(_cursorIndexOfNameAttachedAccessories)) {
          _item.nameAttachedAccessories = null;
        } else {
          _item.nameAttachedAccessories = _cursor.getString(_cursorIndexOfNameAttachedAccessories);
        }
        // These two int columns were always bound as numbers by the writers here, so reading them
        // without a null check matches what this DAO stores.
        _item.numberAttachedAccessories = _cursor.getInt(_cursorIndexOfNumberAttachedAccessories);
        _item.notificationAuthorizationStatus = _cursor.getInt(_cursorIndexOfNotificationAuthorizationStatus);
        final Integer _tmp_30;
        if (_cursor.isNull(_cursorIndexOfIsLowPowerModeOn)) {
          _tmp_30 = null;
        } else {
          _tmp_30 = _cursor.getInt(_cursorIndexOfIsLowPowerModeOn);
        }
        final Boolean _tmp_31;
        if (_tmp_30 == null) {
          _tmp_31 = null;
        } else {
          _tmp_31 = _tmp_30 != 0;
        }
        _item.isLowPowerModeOn = _tmp_31;
        // The last Boolean column decodes like the others. Its column index was resolved before
        // the loop.
        final Integer _tmp_32;
        if (_cursor.isNull(_cursorIndexOfCanScheduleExactAlarms)) {
          _tmp_32 = null;
        } else {
          _tmp_32 = _cursor.getInt(_cursorIndexOfCanScheduleExactAlarms);
        }
        final Boolean _tmp_33;
        if (_tmp_32 == null) {
          _tmp_33 = null;
        } else {
          _tmp_33 = _tmp_32 != 0;
        }
        _item.canScheduleExactAlarms = _tmp_33;
        // Rows are appended in cursor order, so the list keeps the order the query returned.
        _result.add(_item);
      }
      // The list is returned before the finally block runs, but it does not depend on the cursor,
      // which is closed next.
      return _result;
    } finally {
      // Closes the cursor and returns the pooled query even when reading a column throws, so
      // neither one is left open.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every column maps directly to a primitive, String or Boolean
   * field, so this DAO needs no type converter classes.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
