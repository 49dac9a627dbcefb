/*
 * Hands out increasing int ids saved in shared preferences, so numbering continues across
 * restarts. getInstance creates one shared instance on first use.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class UniqueIdGenerator {
    private static final String INT_ID_PREFERENCE_KEY = "int id preference key";
    private static final String INT_ID_KEY = "int id key";

    private static UniqueIdGenerator singletonInstance = null;

    private final SharedPreferences intIdPreference;
    private int current;

    public static UniqueIdGenerator getInstance(Context ctx) {
        if(singletonInstance == null) {
            singletonInstance = new UniqueIdGenerator(ctx);
        }
        return singletonInstance;
    }
    public UniqueIdGenerator(Context ctx) {
        intIdPreference = ctx.getSharedPreferences(INT_ID_PREFERENCE_KEY, Context.MODE_PRIVATE);
        current = intIdPreference.getInt(INT_ID_KEY, 10);
    }

    /**
     * Increments before returning, so with nothing stored the first id is 11; the new value is
     * saved asynchronously with apply.
     */
    public int getIntId() {
        current = current + 1;
        intIdPreference.edit().putInt(INT_ID_KEY, current).apply();
        return current;
    }

}
