/*
 * Declares the gyroscope storage operations: insert, time-bounded and full delete, full or limited
 * reads, reads from a given time on, and row counts.
 */
package com.renraria.android3.db;

import java.util.List;

public interface GyroscopeDao {
    long insertGyroscope(Gyroscope gyroscope);

    int deleteGyroscopeBeforeTime(long time);

    int deleteAll();

    List<Gyroscope> findAllGyroscopes();

    List<Gyroscope> findAllGyroscopesWithLimit(int limit);

    List<Gyroscope> getGyroscopesAfterTime(long time);

    List<Gyroscope> getGyroscopesAfterTimeWithLimit(int limit, long time);

    int findAllGyroscopeCount();

    int getGyroscopeAfterTimeCount(long time);
}
