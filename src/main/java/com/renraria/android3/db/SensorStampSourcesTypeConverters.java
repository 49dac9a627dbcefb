/*
 * Room converters that store a list of SensorStampSource as one JSON text column through Gson and
 * parse it back.
 */
package com.renraria.android3.db;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.utilities.SensorStampSource;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class SensorStampSourcesTypeConverters {
    private final Gson gson = new Gson();

    @TypeConverter
    public List<SensorStampSource> stringToSomeObjectList(String data) {
        if (data == null) {
            return Collections.emptyList();
        }
        // The TypeToken keeps the element type that erasure would drop, so Gson builds
        // SensorStampSource objects rather than maps.
        Type listType = new TypeToken<List<SensorStampSource>>() {}.getType();
        return gson.fromJson(data, listType);
    }

    @TypeConverter
    public String someObjectListToString(List<SensorStampSource> someObjects) {
        return gson.toJson(someObjects);
    }
}
