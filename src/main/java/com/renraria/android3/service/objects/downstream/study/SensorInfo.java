/*
 * Pairs a double frequency with a list of Trigger objects; Study keeps one of these per sensor
 * field.
 */
package com.renraria.android3.service.objects.downstream.study;

import com.renraria.android3.triggers.Trigger;

import java.util.List;

public class SensorInfo {
    public double frequency;
    public List<Trigger> triggers;
}
