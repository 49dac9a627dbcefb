/*
 * Plain holder of two long frequency fields, a notification title and text, a float sensitivity
 * and a list of Trigger objects, with no methods.
 */
package com.renraria.android3.service.objects.downstream.study;

import com.renraria.android3.triggers.Trigger;

import java.util.List;

public class PassiveTrackingInfo {
    public long minFrequency;
    public long frequency;
    public String notificationTitle;
    public String notificationText;
    public float sensitivity;
    public List<Trigger> triggers;
}
