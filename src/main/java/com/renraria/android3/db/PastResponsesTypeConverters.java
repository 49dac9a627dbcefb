package com.renraria.android3.db;

import androidx.room.TypeConverter;

/**
 * Stores Integer arrays as comma-separated text for Room.
 */
public class PastResponsesTypeConverters {
    @TypeConverter
    public Integer[] stringToSomeIntegerArray(String data) {
        if (data == null || data.length() == 0) {
            // Null or empty column reads as an empty array rather than null.
            return new Integer[0];
        }
        String[] integerIds = data.split(",", -1);
        Integer[] responses = new Integer[integerIds.length];
        for (int i = 0; i < integerIds.length; i++) {
            // Empty segments stay null in the result, e.g. "1,,3" gives [1, null, 3]; a
            // non-numeric segment throws NumberFormatException.
            if (integerIds[i].length() > 0)
                responses[i] = Integer.parseInt(integerIds[i]);
        }
        return responses;
    }

    @TypeConverter
    public String integerArrayToString(Integer[] someObjects) {
        StringBuilder sb = new StringBuilder();
        if (someObjects != null) {
            for (int i = 0; i < someObjects.length; i++) {
                Integer someObject = someObjects[i];
                // Null elements are written as empty segments, so [1, null, 3] is written as "1,,3";
                // a null last element leaves a trailing comma, e.g.
                // [1, null] gives "1,".
                if (someObject != null) {
                    sb.append(someObject);
                }
                if (i != someObjects.length - 1) {
                    sb.append(",");
                }
            }
        }
        // A null or empty array becomes "", which reads back as an empty array.
        return sb.toString();
    }
}
