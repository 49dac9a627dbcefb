/*
 * Holds an enabled flag and a double earned amount, nothing more.
 */
package com.renraria.android3.service.objects.downstream.study;

public class IncentivesInfo {
    public boolean enabled;
    public double earned;
}
