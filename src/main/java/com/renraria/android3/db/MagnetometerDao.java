/*
 * Declares the Room data-access operations on the Magnetometer table: one insert, two deletes,
 * four row reads and two counts. Each read or count can be filtered by the time column, and some
 * reads are also capped by a row limit.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface MagnetometerDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertMagnetometer(Magnetometer magnetometer);

    /**
     * The bound is inclusive, so a row whose time equals the argument is removed too.
     */
    @Query("DELETE FROM magnetometer WHERE time <= :time")
    int deleteMagnetometerBeforeTime(long time);

    @Query("DELETE FROM magnetometer")
    int deleteAll();

    @Query("SELECT * FROM magnetometer")
    List<Magnetometer> findAllMagnetometers();

    @Query("SELECT * FROM magnetometer LIMIT :limit")
    List<Magnetometer> findAllMagnetometersWithLimit(int limit);

    /**
     * A row exactly at time matches here, and deleteMagnetometerBeforeTime with the same value
     * would also delete it.
     */
    @Query("SELECT * FROM magnetometer WHERE time >= :time")
    List<Magnetometer> getMagnetometersAfterTime(long time);

    /**
     * limit comes first in the signature but fills the second placeholder in the SQL, so callers
     * must pass the row cap before the time.
     */
    @Query("SELECT * FROM magnetometer WHERE time >= :time LIMIT :limit")
    List<Magnetometer> getMagnetometersAfterTimeWithLimit(int limit, long time);

    @Query("SELECT COUNT(*) FROM magnetometer")
    int findAllMagnetometerCount();

    @Query("SELECT COUNT(*) FROM magnetometer WHERE time >= :time")
    int getMagnetometerAfterTimeCount(long time);
}
