package com.renraria.android3.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ExpiredResponse {
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo
    public String studyId;

    @ColumnInfo
    public String surveyId;

    @ColumnInfo
    public String triggerId;     // without the index info appended after "&&"

    @ColumnInfo
    public int triggerIndex;     // if trigger has multiple instances, stores the index

    @ColumnInfo
    public int triggerInstanceIndex;  // second index of a trigger set entry, when present

    @ColumnInfo
    public int timeZoneMinutes;

    @ColumnInfo
    public long timestamp;       // creation time of the response

    @ColumnInfo
    public long expiryTimestamp; // when the trigger expires

    @ColumnInfo
    public String geofenceId;

    /**
     * A null triggerId leaves triggerId null and both indexes 0. Malformed index text makes
     * parseInt throw NumberFormatException.
     */
    public ExpiredResponse(String studyId, String triggerId) {
        this.studyId = studyId;
        this.timestamp = System.currentTimeMillis();
        if (triggerId != null) {
            if (triggerId.contains("&&")) { // there is extra information for a trigger set
                // "a&&3-1" gives triggerId "a", triggerIndex 3 and triggerInstanceIndex 1; "a&&3"
                // gives triggerIndex 3 with the instance index left at 0. Only the text after the
                // first "&&" is read.
                String[] indexInfo = triggerId.split("&&");
                this.triggerId = indexInfo[0];
                // If "&&" is the last thing in the string, split drops the empty tail and
                // indexInfo[1] throws ArrayIndexOutOfBoundsException.
                if (indexInfo[1].contains("-")) {
                    // index info holds both the trigger index and the instance index
                    String[] setInfo = indexInfo[1].split("-");
                    this.triggerIndex = Integer.parseInt(setInfo[0]);
                    this.triggerInstanceIndex = Integer.parseInt(setInfo[1]);
                } else {
                    this.triggerIndex = Integer.parseInt(indexInfo[1]);
                }
            } else {
                this.triggerId = triggerId;
            }
        }
    }
}
