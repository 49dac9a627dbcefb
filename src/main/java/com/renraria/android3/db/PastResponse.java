/*
 * Room entity for the Past_Response table, holding one answer or skip record for a question,
 * linked to study, survey, trigger and geofence ids. Both constructors stamp the current time. The
 * two-argument constructor also splits a compound trigger id into the bare id and its indexes.
 * Three response columns hold text, a single number, or a group of integers; the group is saved as
 * comma-separated text through PastResponsesTypeConverters.
 */
package com.renraria.android3.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

@Entity(tableName = "Past_Response")
public class PastResponse {
    public PastResponse() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * For example, "abc&&2" gives triggerId "abc" and triggerIndex 2, and "abc&&2-7" also sets
     * triggerInstanceIndex to 7. Only the first two segments are read, and indexes that are not
     * parsed stay 0. A null trigger id leaves triggerId null. A non-numeric index makes
     * Integer.parseInt throw NumberFormatException.
     */
    public PastResponse(String studyId, String triggerId) {
        this.studyId = studyId;
        this.timestamp = System.currentTimeMillis();
        if (triggerId != null) {
            // The trigger id may carry indexes as "id&&index" or "id&&index-instanceIndex"
            if (triggerId.contains("&&")) {
                String[] triggerIds = triggerId.split("&&");
                this.triggerId = triggerIds[0];
                String indexes = triggerIds[1];
                if (indexes.contains("-")) {
                    String[] idAndIndexes = indexes.split("-");
                    this.triggerIndex = Integer.parseInt(idAndIndexes[0]);
                    this.triggerInstanceIndex = Integer.parseInt(idAndIndexes[1]);
                } else {
                    this.triggerIndex = Integer.parseInt(indexes);
                }
            } else {
                this.triggerId = triggerId;
            }
        }
    }

    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "timestamp")
    public long timestamp;

    @ColumnInfo(name = "timeZoneMinutes")
    public int timeZoneMinutes;

    @ColumnInfo(name = "fireTimestamp")
    public long fireTimestamp;

    @ColumnInfo(name = "questionAnswerTimestamp")
    public long questionAnswerTimestamp;

    @ColumnInfo(name = "surveyAnswerTimestamp")
    public long surveyAnswerTimestamp;

    @ColumnInfo(name = "triggerId")
    public String triggerId;

    @ColumnInfo(name = "triggerIndex")
    public int triggerIndex;

    @ColumnInfo(name = "triggerInstanceIndex")
    public int triggerInstanceIndex;

    @ColumnInfo(name = "studyId")
    public String studyId;

    @ColumnInfo(name = "surveyId")
    public String surveyId;

    @ColumnInfo(name = "questionId")
    public String questionId;

    @ColumnInfo(name = "geofenceId")
    public String geofenceId;

    @ColumnInfo(name = "stringResponse")
    public String stringResponse;

    @ColumnInfo(name = "numberResponse")
    public Double numberResponse;

    @TypeConverters(PastResponsesTypeConverters.class)
    @ColumnInfo(name = "numberGroupResponse")
    public Integer[] numberGroupResponse;

    @ColumnInfo(name = "skipped")
    public Boolean skipped;

    @ColumnInfo(name = "timeSkipped")
    public Boolean timeSkipped;

    @ColumnInfo(name = "conditionSkipped")
    public Boolean conditionSkipped;
}
