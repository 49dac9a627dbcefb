/*
 * Room interface for the linearaccelerometer table: an insert that skips conflicting rows, and
 * deletes by time or of all rows. It also offers reads of all rows or of rows from a time on, each
 * with an optional limit, plus two counts. Time bounds in both the deletes and the reads are
 * inclusive.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LinearAccelerometerDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertLinearAccelerometer(LinearAccelerometer linearAccelerometer);

    @Query("DELETE FROM linearaccelerometer WHERE time <= :time")
    int deleteLinearAccelerometerBeforeTime(long time);

    @Query("DELETE FROM linearaccelerometer")
    int deleteAll();

    @Query("SELECT * FROM linearaccelerometer")
    List<LinearAccelerometer> findAllLinearAccelerometers();

    @Query("SELECT * FROM linearaccelerometer LIMIT :limit")
    List<LinearAccelerometer> findAllLinearAccelerometersWithLimit(int limit);

    @Query("SELECT * FROM linearaccelerometer WHERE time >= :time")
    List<LinearAccelerometer> getLinearAccelerometersAfterTime(long time);

    /**
     * :time and :limit bind by name, so the (limit, time) parameter order need not follow the
     * order in the SQL.
     */
    @Query("SELECT * FROM linearaccelerometer WHERE time >= :time LIMIT :limit")
    List<LinearAccelerometer> getLinearAccelerometersAfterTimeWithLimit(int limit, long time);

    @Query("SELECT COUNT(*) FROM linearaccelerometer")
    int findAllLinearAccelerationCount();

    @Query("SELECT COUNT(*) FROM linearaccelerometer WHERE time >= :time")
    int getLinearAccelerationAfterTimeCount(long time);
}
