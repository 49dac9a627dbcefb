/*
 * Room data access for activityTypes rows: insert, newest-first reads by time with optional row
 * cap or lower bound, matching counts, and deletes.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ActivityTypesDao {

    /**
     * Returns the row id Room assigned.
     */
    @Insert
    long insertActivityTypes(ActivityTypes activityTypes);

    @Query("SELECT * FROM activityTypes ORDER BY time DESC LIMIT :items")
    List<ActivityTypes> findAllActivityTypesWithLimit(int items);

    @Query("SELECT * FROM activityTypes ORDER BY time DESC")
    List<ActivityTypes> findAllActivityTypes();

    /**
     * startTime is inclusive, so a row stamped exactly at it is returned; items caps the sorted
     * list.
     */
    @Query("SELECT * FROM activityTypes WHERE time >= :startTime ORDER BY time DESC LIMIT :items")
    List<ActivityTypes> getActivityTypesAfterTimeWithLimit(int items, long startTime);

    @Query("SELECT * FROM activityTypes WHERE time >= :startTime ORDER BY time DESC")
    List<ActivityTypes> getActivityTypesAfterTime(long startTime);

    @Query("SELECT count(*) FROM activityTypes")
    int findAllActivityTypesCount();

    @Query("SELECT count(*) FROM activityTypes WHERE time >= :startTime")
    int getActivityTypesAfterTimeCount(long startTime);

    @Query("DELETE FROM activityTypes")
    int deleteAll();

    /**
     * Strict less-than keeps a row stamped exactly at time; returns how many rows were removed.
     */
    @Query("DELETE FROM activityTypes WHERE time < :time")
    int deleteActivityTypesBeforeTime(long time);
}
