/*
 * Describes a time-use survey with id, name, description, settings, triggers, notification strings
 * and primary and secondary TimeUseColumn objects; Study.getTimeUseSurveyById finds one by
 * matching _id.
 */
package com.renraria.android3.service.objects.downstream.survey;

import com.renraria.android3.triggers.Trigger;

import java.util.List;

public class TimeUseSurvey {
    public String _id;
    public String name;
    public String surveyDescription;
    public TimeUseSettings settings;
    public List<Trigger> triggers;

    public String notificationTitle;
    public String notificationText;
    public TimeUseColumn primary;
    public TimeUseColumn secondary;

    public long updated;
    public long created;
}
