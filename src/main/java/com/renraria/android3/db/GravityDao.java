/*
 * Declares Room queries over the Gravity table: full and LIMIT-capped reads, counts, reads and
 * deletes split on the time column, and a single insert. The after-time queries use a strict time
 * > afterTime, while deleteGravityBeforeTime uses time <= its bound, so one value splits the rows
 * with no overlap.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface GravityDao {
    @Query("SELECT * FROM Gravity")
    List<Gravity> findAllGravitys();

    @Query("SELECT * FROM Gravity LIMIT :limit")
    List<Gravity> findAllGravitysWithLimit(int limit);

    @Query("SELECT COUNT(*) FROM Gravity")
    int findAllGravityCount();

    @Query("SELECT * FROM Gravity WHERE time > :afterTime")
    List<Gravity> getGravitysAfterTime(long afterTime);

    @Query("SELECT COUNT(*) FROM Gravity WHERE time > :afterTime")
    int getGravityAfterTimeCount(long afterTime);

    @Query("SELECT * FROM Gravity WHERE time > :afterTime LIMIT :limit")
    List<Gravity> getGravitysAfterTimeWithLimit(int limit, long afterTime);

    @Insert
    public long insertGravity(Gravity gravitys);

    @Query("DELETE FROM Gravity")
    int deleteAll();

    @Query("DELETE FROM Gravity WHERE time <= :upToAndIncludingTime")
    int deleteGravityBeforeTime(long upToAndIncludingTime);
}
