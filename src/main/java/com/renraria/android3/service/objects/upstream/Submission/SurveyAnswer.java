/*
 * A survey submission that bundles study and survey ids, device details, timestamps, question
 * answers, an optional time-use answer and location samples. The constructor fills in device,
 * timestamp, time zone offset and an empty location list. Other fields, questions among them, stay
 * null until assigned.
 */
package com.renraria.android3.service.objects.upstream.Submission;

import com.renraria.android3.utilities.LocationData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SurveyAnswer implements Serializable {
    public String studyId;
    public String surveyId;
    public String promptId;

    public String deviceId;

    public long studyUpdated;

    public TriggeredInfo trigger;
    public List<QuestionAnswer> questions;
    public DeviceInfo device;
    public TimeStamp timestamp;
    public TimeUseAnswer timeUse;
    public List<LocationData> locationData;

    public int timeZoneMinutes; // UTC offset of the default time zone, in minutes

    public GeoInfo loc;

    public SurveyAnswer(String stID, String suID) {
        studyId = stID;
        surveyId = suID;
        device = new DeviceInfo();
        timestamp = new TimeStamp();
        // getOffset returns milliseconds and includes daylight saving at this moment: UTC+5:30
        // gives 19800000 ms, then 19800 s, then 330 minutes.
        timeZoneMinutes = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000) / 60;
        locationData = new ArrayList<>();
    }
}
