/*
 * Room queries over Step_Counter. They read all steps, or those with time at or after a cutoff,
 * optionally capped by a row limit, and count either set. They insert one step and return its new
 * row id. They delete all rows, or only older rows, and return how many were removed.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StepCounterDao {
    @Query("select * from Step_Counter")
    List<StepCounter> findAllSteps();

    @Query("select * from Step_Counter LIMIT :limit")
    List<StepCounter> findAllStepsWithLimit(int limit);

    @Insert
    long insertStep(StepCounter step);

    @Query("DELETE FROM Step_Counter")
    int deleteAll();

    @Query("DELETE FROM Step_Counter WHERE Step_Counter.time < :time")
    int deleteStepsBeforeTime(long time);

    @Query("select * from Step_Counter WHERE time >= :time")
    List<StepCounter> getStepsAfterTime(long time);

    @Query("select * from Step_Counter WHERE time >= :time LIMIT :limit")
    List<StepCounter> getStepsAfterTimeWithLimit(int limit, long time);

    @Query("select COUNT(*) from Step_Counter")
    int findAllStepsCount();

    @Query("select COUNT(*) from Step_Counter WHERE time >= :time")
    int getStepsAfterTimeCount(long time);
}
