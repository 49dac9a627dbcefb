/*
 * Declares the storage operations for LocationPoint rows: an insert that returns a long, deletion
 * by time or in full, full or time-filtered reads with an optional limit, and matching counts.
 */
package com.renraria.android3.db;

import java.util.List;

public interface LocationTrackingDao {
    public long insertLocationPoint(LocationPoint location);

    public int deleteLocationPointBeforeTime(long time);

    public int deleteAll();

    public List<LocationPoint> findAllLocationPoints();

    public List<LocationPoint> findAllLocationPointsWithLimit(int limit);

    public List<LocationPoint> getLocationPointsAfterTimeWithLimit(int limit, long startTime);

    public List<LocationPoint> getLocationPointsAfterTime(long startTime);

    public int findAllLocationsCount();

    public int getLocationsAfterTimeCount(long startTime);
}
