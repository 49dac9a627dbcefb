/*
 * Keeps one Room database per process and hands out its DAOs: callers get the instance from
 * getDatabase, then call one of the abstract getters, which the Room implementation class fills in
 * with one lazily built DAO each.
 */
package com.renraria.android3.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's one Room database. Its tables and DAOs are the hand-kept *_Impl classes of this
 * package; Room.databaseBuilder loads AppDatabase_Impl by name.
 */
public abstract class AppDatabase extends RoomDatabase {
    /**
     * File name of the SQLite database; changing it makes the app open a new, empty file.
     */
    private static final String DATABASE_NAME = "renraria_database";

    /**
     * Volatile so a thread that reads it outside the lock sees either null or a fully built
     * database.
     */
    private static volatile AppDatabase INSTANCE;

    public abstract AccelerometerDao accelerometerModel();

    public abstract ActivityTypesDao activityTypesModel();

    public abstract AmbientDao ambientModel();

    public abstract ExpiredResponsesDao expiredResponseModel();

    public abstract GravityDao gravityModel();

    public abstract GyroscopeDao gyroscopeModel();

    public abstract LinearAccelerometerDao linearAccelerometerModel();

    public abstract LocationTrackingDao locationTrackingModel();

    public abstract MagnetometerDao magnetometerModel();

    public abstract MobileEventDao mobileEventModel();

    public abstract PastResponsesDao pastResponsesModel();

    public abstract StepCounterDao stepCounterModel();

    /**
     * The first call builds the database from the application context; every later call returns
     * that same instance. Queries must run off the main thread.
     */
    public static AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // Checked again inside the lock because two threads can both pass the first check;
                // only the first to enter builds.
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
