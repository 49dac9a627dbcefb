/*
 * Declares the Room operations on the accelerometer table: one insert, a time-based delete and a
 * full delete, and reads and counts over either all rows or the rows from a given time on.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AccelerometerDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertAccelerometer (Accelerometer measure);

    /**
     * Inclusive: a row whose time equals timeFrom is deleted, even though the >= reads below would
     * also match it.
     */
    @Query("DELETE FROM accelerometer WHERE time <= :timeFrom")
    int deleteAccelerometerBeforeTime(long timeFrom);

    @Query("SELECT * FROM accelerometer")
    List<Accelerometer> findAllAccelerometers();

    @Query("SELECT * FROM accelerometer LIMIT :limit")
    List<Accelerometer> findAllAccelerometersWithLimit(int limit);

    @Query("DELETE FROM accelerometer")
    int deleteAll();

    @Query("SELECT * FROM accelerometer WHERE time >= :time")
    List<Accelerometer> getAccelerometersAfterTime(long time);

    /**
     * Takes limit before time, which is the reverse of their order in the SQL.
     */
    @Query("SELECT * FROM accelerometer WHERE time >= :time LIMIT :limit")
    List<Accelerometer> getAccelerometersAfterTimeWithLimit(int limit, long time);

    @Query("SELECT COUNT(*) FROM accelerometer")
    int findAllAccelerometersCount();

    @Query("SELECT COUNT(*) FROM accelerometer WHERE time >= :time")
    int getAccelerometersAfterTimeCount(long time);
}
