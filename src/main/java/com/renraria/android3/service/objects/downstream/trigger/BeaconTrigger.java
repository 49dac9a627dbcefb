/*
 * Holds a beacon id string and a double radius, nothing else.
 */
package com.renraria.android3.service.objects.downstream.trigger;

public class BeaconTrigger {

    public String beaconid;
    public double radius;

}
