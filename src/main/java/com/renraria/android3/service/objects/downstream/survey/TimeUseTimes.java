/*
 * Holds a start date and a start time as strings, plus two integer interval fields.
 */
package com.renraria.android3.service.objects.downstream.survey;

public class TimeUseTimes {
    public String startTimeDate;
    public String startTime;
    public int interval;
    public int intervalCount;
}
