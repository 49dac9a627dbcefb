/*
 * Room data access for ambients rows, mirroring the activityTypes queries: insert, newest-first
 * reads, counts and deletes keyed on time.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AmbientDao {

    @Insert
    long insertAmbient(Ambient ambient);

    @Query("SELECT * FROM ambients ORDER BY time DESC LIMIT :items")
    List<Ambient> findAllAmbientsWithLimit(int items);

    @Query("SELECT * FROM ambients ORDER BY time DESC")
    List<Ambient> findAllAmbients();

    /**
     * Keeps rows at or after startTime, newest first, then caps them; items of 5 returns the five
     * latest.
     */
    @Query("SELECT * FROM ambients WHERE time >= :startTime ORDER BY time DESC LIMIT :items")
    List<Ambient> getAmbientsAfterTimeWithLimit(int items, long startTime);

    @Query("SELECT * FROM ambients WHERE time >= :startTime ORDER BY time DESC")
    List<Ambient> getAmbientsAfterTime(long startTime);

    @Query("SELECT count(*) FROM ambients")
    int findAllAmbientsCount();

    @Query("SELECT count(*) FROM ambients WHERE time >= :startTime")
    int getAmbientsAfterTimeCount(long startTime);

    @Query("DELETE FROM ambients")
    int deleteAll();

    /**
     * Strict less-than is the inverse of the read bound, so one value splits rows with no overlap.
     */
    @Query("DELETE FROM ambients WHERE time < :time")
    int deleteAmbientBeforeTime(long time);
}
