/*
 * Room data access for MobileEvent rows: read every row, insert one entity, update one entity
 * matched by its primary key, or empty the table.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface MobileEventDao {
    @Query("select * from MobileEvent")
    List<MobileEvent> findAllMobileEvents();

    @Insert
    void insertMobileEvent(MobileEvent mobileEvent);

    @Update
    void updateMobileEvent(MobileEvent mobileEvent);

    @Query("DELETE FROM MobileEvent")
    void deleteAll();
}
