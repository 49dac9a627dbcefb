/*
 * Declares Room access to expiredResponse rows: inserting one row, reading or deleting the whole
 * table, and a LIKE lookup.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ExpiredResponsesDao {
    @Insert
    void insertExpiredResponse(ExpiredResponse expiredResponse);

    @Query("SELECT * FROM expiredResponse")
    List<ExpiredResponse> findAllExpiredResponses();

    @Query("DELETE FROM expiredResponse")
    void deleteAll();

    /**
     * Filters on the geofenceId column; with LIKE, any % or _ in the argument acts as a wildcard.
     */
    @Query("SELECT * FROM expiredResponse WHERE geofenceId LIKE :triggerId")
    List<ExpiredResponse> getExpiredResponsesForTrigger(String triggerId);
}
