/*
 * Aggregates one study's screening, verification and quota flags and messages, its information,
 * settings, researcher, a SensorInfo per sensor, incentives, passive tracking and theme, plus its
 * survey blocks and time-use surveys. The two lookup methods scan their list in order and return
 * the first entry whose _id equals the given id, or null when none matches. A null id matches
 * nothing, so the result is null.
 */
package com.renraria.android3.service.objects.downstream.study;

import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;

import java.util.List;

public class Study {

    public String _id;
    public boolean screenedIn;
    public boolean screenedOut;
    public boolean verified;
    public String screenInMessage;
    public String screenOutMessage;
    public boolean quotaLimitReached;
    public String quotaLimitMessage;

    public StudyInformation information;
    public StudySettings settings;
    public ResearcherInfo researcher;
    public SensorInfo accelerometer;
    public SensorInfo gravity;
    public SensorInfo gyroscope;
    public SensorInfo linearAcceleration;
    public SensorInfo magnetometer;
    public SensorInfo ambient;
    public SensorInfo pedometer;
    public SensorInfo activityTypes;

    public IncentivesInfo incentives;
    public PassiveTrackingInfo passiveTracking;
    public StudyTheme theme;

    // returns the first survey in blocks with the given id
    public Survey getSurveyById(String id) {
        // Unlike the time-use lookup, blocks is not null-checked, so blocks must be set before
        // this is called. A survey whose _id is null throws NullPointerException when the loop
        // reaches it.
        for (Survey s : blocks) {
            if (s._id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public TimeUseSurvey getTimeUseSurveyById(String id) {
        // A null timeUseSurveys list yields null here rather than an exception.
        if (timeUseSurveys != null) {
            for (TimeUseSurvey s : timeUseSurveys) {
                if (s._id.equals(id)) {
                    return s;
                }
            }
        }
        return null;
    }

    public List<Survey> blocks;
    public List<TimeUseSurvey> timeUseSurveys;
    public ConsentForm consentForm;
    public long updated;

}
