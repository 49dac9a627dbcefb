/*
 * Holds an enabled flag and a float sensitivity, with no behavior.
 */
package com.renraria.android3.service.objects.downstream.survey;

public class TimeUsePassiveTrackingInfo {
    public boolean enabled;
    public float sensitivity;
}
